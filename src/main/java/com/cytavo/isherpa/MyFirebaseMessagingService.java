/*
 * Receives push data messages and turns each into either an in-app message screen or a system
 * notification, then updates the stored and launcher badge count. onMessageReceived reads and
 * URL-decodes the payload fields, picks the badge rule from the message kind, and plays a sound or
 * vibration according to the ringer mode. If one of the app's own screens is on top it starts
 * ShowMsg; otherwise showNotification builds the notification, blocking on ImageDownloader when an
 * image URL is given. The fields notifyFailed, pushId, badgeEnabled and badgeCount carry state
 * between these steps and between messages on the same service instance. onNewToken saves each new
 * token and registers it.
 */
package com.cytavo.isherpa;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.cytavo.isherpa.activity.NotificationProcessActivity;
import com.cytavo.isherpa.activity.SiboongApplication;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.BitmapLoader;
import com.alrelix.database.HttpClientWrapper;
import com.alrelix.gcm.PushManager;
import com.alrelix.gcm.PushReceiver;
import com.alrelix.gcm.PushSetup;
import com.alrelix.gcm.ShowMsg;
import com.alrelix.log.Logger;
import com.alrelix.protocol.ContentInputStream;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Reset to false at the start of each non-empty message and set to true only when
     * showNotification throws; while true, the badge is not read or raised for that message.
     */
    private boolean notifyFailed;

    /**
     * Chosen per message from Send_gubun before the message is shown, and passed along as the
     * BadgeYN extra.
     */
    private boolean badgeEnabled;
    /**
     * Loaded from BadgeStore only after a message has been shown, so the BadgeCount handed to
     * ShowMsg or the notification holds the value from the previous message on this instance, 0 at
     * first.
     */
    private int badgeCount;

    /**
     * Fetches one image URL and decodes it into a reduced Bitmap; it returns null for a non-200
     * status, a missing entity or any caught error, so callers must check for null.
     */
    public class ImageDownloader extends AsyncTask<String, Void, Bitmap> {

        /**
         * Nothing in this class reassigns the mode, so doInBackground always takes the
         * HttpClientWrapper branch and releases that client in its finally block.
         */
        private BitmapLoader.Mode _mode = BitmapLoader.Mode.CORRECT;

        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Bitmap doInBackground(String... params) {

            HttpClient client;

            String url = params[0];

            Log.e("url" , url + "");
            if (_mode == BitmapLoader.Mode.NO_ASYNC_TASK){

                client = new DefaultHttpClient();

            }else{

                client = HttpClientWrapper.create("Android");

            }

            HttpGet getRequest = new HttpGet(url);



            try {

                HttpResponse response = client.execute(getRequest);
                final int statusCode = response
                        .getStatusLine().getStatusCode();

                if (statusCode != HttpStatus.SC_OK) {
                    Log.w("ImageDownloader", "Error "
                            + statusCode
                            + " while retrieving bitmap from "
                            + url);
                    return null;
                }

                final HttpEntity entity = response.getEntity();

                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        // getting contents from the stream
                        inputStream = entity.getContent();

                        // decoding stream data back into image Bitmap that
                        // android understands

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 4 decodes a quarter of the width and height, one
                        // sixteenth of the pixels; a 1200x800 image becomes 300x200, which keeps
                        // memory low for the notification picture.
                        options.inSampleSize = 4;

                        return BitmapFactory
                                .decodeStream(new ContentInputStream(
                                        inputStream), null, options);

                    } finally {
                        // Runs after decodeStream has produced the return value, so the stream is
                        // closed and the entity drained on both success and decode failure.
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        entity.consumeContent();
                    }
                }

            } catch (IOException e) {
                // Aborting releases the request's connection before the wrapper client is released
                // in the finally block below.
                getRequest.abort();
                Log.w("MyFirebaseMessagingService", "I/O error while retrieving bitmap from " + url, e);
            } catch (IllegalStateException e) {
                getRequest.abort();
                Log.w("MyFirebaseMessagingService", "Incorrect URL: " + url);
            } catch (IllegalArgumentException e) {
                getRequest.abort();
                Log.w("MyFirebaseMessagingService", "Error while retrieving bitmap from " + url, e);
            } catch (final Exception e) {
                getRequest.abort();
                Log.w("MyFirebaseMessagingService", "Error while retrieving bitmap from " + url,
                        e);
            } catch (final OutOfMemoryError e) {
                getRequest.abort();
                Log.w("MyFirebaseMessagingService",
                        "Error OutOfMemoryError " + url, e);
            } finally {
                // Only the wrapper needs an explicit release; a DefaultHttpClient from the other
                // branch is left as it is.
                if (HttpClientWrapper.class
                        .isInstance(client)){
                    ((HttpClientWrapper) client).release();
                }
            }

            // Reached when the response had no entity or an exception was caught.
            return null;

        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {


            // onBitmapDownloaded is an empty hook; showNotification reads the result through get()
            // instead of this callback.
            onBitmapDownloaded(bitmap);
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
            reportProgress(values);
        }

        protected void reportProgress(final Void... values) {
            super.onProgressUpdate(values);
        }

        protected void onBitmapDownloaded(final Bitmap bitmap) {
        }

    }


    /**
     * Asks the package manager for every launcher activity on the device and returns the class
     * name of the first one whose package matches this app, ignoring case, or null when none
     * matches.
     */
    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        //create the intent with default start activity for your application
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : resolveInfoList) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Sends the launcher badge broadcast with the count, this package and its launcher class; with
     * no launcher activity it returns without sending anything.
     */
    public static void setBadgeCount(Context context, int count) {

        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        intent.putExtra("badge_count", count);
        // On API levels above 10, the stopped-packages flag lets receivers in apps that are
        // stopped or not yet launched get the broadcast too.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1){
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Kept between messages on this instance and replaced only when a message carries a non-empty
     * Idx; the parameter of the same name in showNotification shadows it.
     */
    private int pushId = 0;
    /**
     * Builds and posts one notification; any exception from building or posting sets notifyFailed,
     * which skips the badge update in onMessageReceived.
     */
    private void showNotification(Context context, String mainTitle, String send_cont, String pushImgUrl,String redirectUrl, String SEND_KIND, boolean badgeEnabled, int badgeCount, int pushId){

        Logger.log("setNotification() call");

        try{
            NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            // Recreating a channel that already exists with the same id does not reset it, so
            // running this on every push is harmless; the builder below posts to the same
            // "default" id.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){//AndroidOreo(버전코드 26) 이상일때 채널 생성
                Logger.log( "Oreo 이상 !!");
                String channelId = "default";
                String channelName = "기본 채널";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
                mManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");

            Intent notificationIntent = new Intent(context, NotificationProcessActivity.class);
            // Prefixing with "" turns the int id into a String extra, and turns a null message
            // into "null" text rather than a null extra.
            notificationIntent.putExtra("message_id", "" + pushId);
            notificationIntent.putExtra("message", "" + send_cont);
            notificationIntent.putExtra("BadgeYN", badgeEnabled);
            notificationIntent.putExtra("BadgeCount", badgeCount);
            notificationIntent.putExtra("redirectUrl", redirectUrl);
            notificationIntent.putExtra("SEND_KIND", SEND_KIND);
            // With SINGLE_TOP and CLEAR_TOP, an existing NotificationProcessActivity on top of its
            // task receives the new intent instead of a second copy being stacked.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The request code pushId keeps one PendingIntent per push; if two pushes share an id,
            // for example when the second has no Idx, FLAG_UPDATE_CURRENT replaces the first one's
            // extras with the second's.
            PendingIntent pIntent = PendingIntent.getActivity(context, pushId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pIntent);

            Intent pushReceiverIntent = new Intent(context, PushReceiver.class);
            pushReceiverIntent.putExtra("message_id", "" + pushId);
            pushReceiverIntent.putExtra("message", "" + send_cont);
            pushReceiverIntent.putExtra("BadgeYN", badgeEnabled);
            pushReceiverIntent.putExtra("BadgeCount", badgeCount);
            pushReceiverIntent.putExtra("redirectUrl", redirectUrl);
            pushReceiverIntent.putExtra("SEND_KIND", SEND_KIND);


            // Like the tap intent, each push gets its own delete broadcast under its pushId.
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context, pushId, pushReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setDeleteIntent(deleteIntent);
            builder.setTicker("메시지 알림이 도착하였습니다.");
            builder.setContentTitle("" + mainTitle);
            builder.setContentText("" + send_cont);
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

            builder.setSmallIcon(R.drawable.ic_launcher_54);

            Logger.log( "메시지 알림이 도착 문구.");

            // get() blocks the calling thread until the download finishes; if it fails or returns
            // null, the notification is posted as plain text without the big picture or maximum
            // priority.
            if(!TextUtils.isEmpty(pushImgUrl)){
                try{
                    Logger.log( "이미지 다운로드 시작.");

                    ImageDownloader imgDownloader = new ImageDownloader();
                    Bitmap bm = imgDownloader.execute(pushImgUrl).get();

                    if(bm != null){
                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                        style.bigPicture(bm).setBigContentTitle("" + mainTitle).setSummaryText("" + send_cont);
                        builder.setStyle(style);
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    }
                }catch(Exception e){
                    Logger.log( "푸시 이미지 다운로드에 실패하였습니다.");
                    e.printStackTrace();
                }
            }

            // The tag together with pushId identifies the notification, so a later push with the
            // same Idx replaces the one already shown.
            mManager.notify("direct_tag", pushId, builder.build());
        }catch(Exception e){
            notifyFailed = true;
            e.printStackTrace();
        }

    }


    /**
     * Any exception before the try block at the ringer step, such as a non-numeric Idx, ends the
     * handling of this message before anything is shown or reported.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.log( "onMessageReceived onMessage");

        Map<String, String> data = remoteMessage.getData();

        // Messages without a data payload are ignored entirely and leave notifyFailed as it was
        // from the previous message.
        if(data.isEmpty()) return;
        Logger.log( "data.toString(): " + data.toString());
        notifyFailed = false;

        Context ctx = MyFirebaseMessagingService.this.getApplicationContext();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            try {
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }


        // With pushes disabled in BadgeStore the message is dropped before parsing: nothing is
        // shown, no receipt is reported and the badge is untouched.
        if (!BadgeStore.getInstance().isPushEnabled(ctx)) return;

        String curActivityName = "";
        //최상위에 표시되고 있는 액티비티명
        try {

            ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first task is used, and only while this process is in the foreground: the
            // app's task stays listed in the background. Otherwise, or on any failure, the name
            // stays "", which routes the push to the system notification.
            List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(10);
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(process);
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                curActivityName = tasks.get(0).topActivity.getClassName();

        } catch(Exception e) {
            e.printStackTrace();
        }

        // Each field starts as "" and falls back to "" when its key is missing or empty, so the
        // decoding and equals checks below never receive null.
        String mainTitle = "";
        String send_cont = "";
        String send_gubun = "";
        String pushImgUrl = "";
        String redirectUrl = "";
        String SEND_KIND = "";



        try{
            if (!TextUtils.isEmpty(data.get("Send_main_title"))){
                mainTitle = data.get("Send_main_title");
            }else{
                mainTitle = "";
            }
            if (!TextUtils.isEmpty(data.get("Send_cont"))){
                send_cont =  data.get("Send_cont");
            }else{
                send_cont = "";
            }
            if (!TextUtils.isEmpty(data.get("Send_gubun"))){
                send_gubun = data.get("Send_gubun");
            }else{
                send_gubun = "";
            }
            if (!TextUtils.isEmpty(data.get("Send_image_path"))){
                pushImgUrl = data.get("Send_image_path");
            }else{
                pushImgUrl = "";
            }

            if (!TextUtils.isEmpty(data.get("Send_link_url"))){
                redirectUrl = data.get("Send_link_url");
            }else{
                redirectUrl = "";
            }
            if (!TextUtils.isEmpty(data.get("SEND_KIND"))){
                SEND_KIND = data.get("SEND_KIND");
            }else{
                SEND_KIND = "";
            }



            Logger.log( "push mainTitle : " + mainTitle);
            Logger.log( "push send_cont : " + send_cont);
            Logger.log( "push send_gubun : " + send_gubun);
            Logger.log( "push pushImgUrl : " + pushImgUrl);
            Logger.log( "push redirectUrl : " + redirectUrl);
            Logger.log( "push SEND_KIND : " + SEND_KIND);

        }catch (Exception e){
            e.printStackTrace();
        }

        // keeps the previous id when the push carries no "Idx"
        String pushIdString = data.get("Idx");

        // An Idx of "42" makes pushId 42, which then serves as the notification id, the
        // PendingIntent request code and the reported receipt id.
        if(pushIdString != null && !pushIdString.equals("")){
            pushId = Integer.parseInt(pushIdString);
        }




        try {
            // URLDecoder turns '+' into a space and %XX escapes into UTF-8 characters, so
            // "50%25+off" becomes "50% off"; a malformed escape throws, is caught, and leaves the
            // value as received.
            mainTitle = URLDecoder.decode(mainTitle, "utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            send_cont = URLDecoder.decode(send_cont, "utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            send_gubun = URLDecoder.decode(send_gubun, "utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            pushImgUrl = URLDecoder.decode(pushImgUrl, "utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            redirectUrl = URLDecoder.decode(redirectUrl, "utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            SEND_KIND = URLDecoder.decode(SEND_KIND, "utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }



        try {
            Logger.log( "pushTest :: pushId : " + pushId);
            Logger.log( "pushTest :: mainTitle : " + mainTitle);
            Logger.log( "pushTest :: send_cont : " + send_cont);
            Logger.log( "pushTest :: send_gubun : " + send_gubun);
            Logger.log( "pushTest :: pushImgUrl : " + pushImgUrl);
            Logger.log( "pushTest :: redirectUrl : " + redirectUrl);
            Logger.log( "pushTest :: SEND_KIND : " + SEND_KIND);

        } catch(NullPointerException e){
            e.printStackTrace();
        }




        // auto2, auto3 and auto6 leave the badge alone; every other kind raises it
        if (send_gubun.equals("auto1")) {
            badgeEnabled = true;
        } else if ((send_gubun.equals("auto2"))) {
            badgeEnabled = false;
        } else if ((send_gubun.equals("auto3"))) {
            badgeEnabled = false;
        } else if ((send_gubun.equals("auto4"))) {
            badgeEnabled = true;
        } else if ((send_gubun.equals("auto5"))) {
            badgeEnabled = true;
        } else if ((send_gubun.equals("auto6"))) {
            badgeEnabled = false;
        } else if ((send_gubun.equals("auto7"))) {
            badgeEnabled = true;
        } else {
            badgeEnabled = true;
        }
        // curActivityName stays "" when the app is in the background, so activeMode is true only
        // when the top activity's class name contains the app package or the ShowMsg class.
        boolean activeMode = false;
        if (curActivityName.contains("com.cytavo.isherpa") ||
                curActivityName.contains("com.alrelix.gcm.ShowMsg")){
            activeMode = true;
        }


        PushSetup.init(ctx);


        try {
            AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);

            // In normal mode the default notification sound plays and in vibrate mode the device
            // vibrates for 1000 ms, both before the message is shown; setting the ringer to the
            // mode it already has leaves it unchanged.
            switch(audioManager.getRingerMode()){
                case AudioManager.RINGER_MODE_NORMAL:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone alarmRingtone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
                    alarmRingtone.play();
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    Vibrator vibrator = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(1000);
                    break;
            }

            //띄워줄 Push Alert에 대한 UI를 구성하는 부분입니다.
            if (activeMode) {
                // The intent carries the same fields as the notification path, but under the keys
                // "title", "msg" and "id".
                Intent showIntent = new Intent(ctx, ShowMsg.class);

                Bundle bundle = new Bundle();


                bundle.putString("title", mainTitle);
                bundle.putString("msg", send_cont);
                bundle.putString("redirectUrl", redirectUrl);
                bundle.putString("SEND_KIND", SEND_KIND);
                bundle.putBoolean("BadgeYN", badgeEnabled);
                bundle.putInt("BadgeCount", badgeCount);
                bundle.putInt("id", pushId);

                showIntent.putExtras(bundle);
                // ctx is the application context, and starting an activity from a non-activity
                // context requires FLAG_ACTIVITY_NEW_TASK.
                showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                ctx.startActivity(showIntent);
            } else {
                showNotification(ctx, mainTitle, send_cont, pushImgUrl, redirectUrl, SEND_KIND, badgeEnabled, badgeCount, pushId);
            }

            // The receipt is reported on both paths, even when showNotification failed and set
            // notifyFailed.
            PushManager.getInstance().reportReceived(pushId + "");

            try {
                if (!notifyFailed) {
                    // With a stored count of 3, an auto1 message saves 4 and broadcasts it; an
                    // auto2 message only loads 3 into the field and sends nothing.
                    badgeCount = BadgeStore.getInstance().getBadgeCount(ctx);
                    if (badgeEnabled) {
                        badgeCount++;
                        BadgeStore.getInstance().setBadgeCount(ctx, badgeCount);
                        setBadgeCount(ctx,badgeCount);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Logger.log("BadgeTest :: MyFirebaseMessagingService onMessageReceived Count : " + BadgeStore.getInstance().getBadgeCount(ctx));

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override

    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.log( "new Token : " + token);
        // The cast needs the running Application to be a SiboongApplication and throws
        // ClassCastException otherwise, before the token is saved.
        SiboongApplication application = (SiboongApplication) getApplication();
        Context ctx = getApplicationContext();
        // The token is saved locally before registration, so it is stored even if registration
        // fails.
        BadgeStore.getInstance().saveToken(ctx, token);
        PushManager.getInstance().register(ctx, token, application);
    }
}
