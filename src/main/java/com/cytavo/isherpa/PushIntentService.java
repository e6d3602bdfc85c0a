/*
 * Handles GCM push messages. onMessage reads and URL-decodes the payload extras, then either opens
 * the ShowMsg activity when one of the app's screens is in front or posts a system notification
 * through showNotification. It then reports receipt and raises the launcher badge. The fields
 * carry state between these steps and across messages: notifyFailed is reset at the start of
 * onMessage and set by showNotification on failure, which skips the badge increment, while
 * badgeCount and pushId keep their values until replaced. onRegistered passes the registration id
 * to PushManager, and errors and unregistration do nothing.
 */
package com.cytavo.isherpa;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.cytavo.isherpa.activity.NotificationProcessActivity;
import com.cytavo.isherpa.activity.SiboongApplication;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.BitmapLoader;
import com.alrelix.gcm.PushManager;
import com.alrelix.gcm.PushReceiver;
import com.alrelix.gcm.PushSetup;
import com.alrelix.gcm.ShowMsg;
import com.alrelix.log.Logger;
import com.google.android.gcm.GCMBaseIntentService;

import java.net.URLDecoder;
import java.util.List;

public class PushIntentService extends GCMBaseIntentService {

    /**
     * Chosen from send_gubun in onMessage; true means the stored badge count rises by one for this
     * message.
     */
    private boolean badgeYn; //배지 수 증가 여부
    /**
     * Passed to ShowMsg and to the notification extras, but reloaded from BadgeStore only after
     * those are built, so they receive the count left by the previous message.
     */
    private int badgeCount;
    /**
     * Set by showNotification when building or posting fails; onMessage skips the badge increment
     * while it is true.
     */
    private boolean notifyFailed;
    /**
     * Taken from the "id" extra; a message without an id reuses the previous message's value for
     * the notification id and the receipt report.
     */
    private int pushId;

    /**
     * Queries every MAIN/LAUNCHER activity and returns the class name of the first one whose
     * package equals this app's package, ignoring case, or null when none matches.
     */
    public static String getLauncherActivityName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent launchintent = new Intent(Intent.ACTION_MAIN);
        launchintent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> infos = pm.queryIntentActivities(launchintent, 0);
        for(ResolveInfo info : infos)
        {
            if( info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName()) )
            {
                return info.activityInfo.name;
            }
        }

        return null;
    }

    /**
     * Broadcasts the badge value with this app's package and launcher class, so a launcher
     * listening for BADGE_COUNT_UPDATE can draw it; nothing is sent when no launcher activity is
     * found.
     */
    public static void setBadgeCount(Context context, int count) {
        String className = getLauncherActivityName(context);
        if (className == null)
        {
            return;
        }

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", className);
        intent.putExtra("badge_count", count);

        // Above API 10 this flag lets the broadcast reach receivers in packages that are in the
        // stopped state, which are skipped by default.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }

        context.sendBroadcast(intent);
    }

    /**
     * Builds and posts one notification for the given id. Tapping it opens
     * NotificationProcessActivity and dismissing it broadcasts to PushReceiver, and both carry the
     * same extras. Any exception while building or posting sets notifyFailed instead of
     * propagating.
     */
    private void showNotification(Context context, String strMainTitle, String strSendCont, String strImgUrl, String strRedirectUrl, String strSendKind, boolean badgeYn, int iBadgeCount, int id) {
        try {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

            Intent notificationIntent = new Intent(context, NotificationProcessActivity.class);
            notificationIntent.putExtra("message_id", id + "");
            notificationIntent.putExtra("message", strSendCont + "");
            notificationIntent.putExtra("BadgeYN", badgeYn);
            notificationIntent.putExtra("BadgeCount", iBadgeCount);
            notificationIntent.putExtra("redirectUrl", strRedirectUrl);
            notificationIntent.putExtra("SEND_KIND", strSendKind);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The message id is the request code, so each id gets its own PendingIntent;
            // FLAG_UPDATE_CURRENT replaces the extras when a later message reuses that id.
            PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(contentIntent);

            Intent deleteIntent = new Intent(context, PushReceiver.class);
            deleteIntent.putExtra("message_id", id + "");
            deleteIntent.putExtra("message", strSendCont + "");
            deleteIntent.putExtra("BadgeYN", badgeYn);
            deleteIntent.putExtra("BadgeCount", iBadgeCount);
            deleteIntent.putExtra("redirectUrl", strRedirectUrl);
            deleteIntent.putExtra("SEND_KIND", strSendKind);
            PendingIntent deletePending = PendingIntent.getBroadcast(context, id, deleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setDeleteIntent(deletePending);

            mBuilder.setTicker("메시지 알림이 도착하였습니다.");
            mBuilder.setContentTitle(strMainTitle + "");
            mBuilder.setContentText(strSendCont + "");
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            mBuilder.setSmallIcon(R.drawable.ic_launcher_54);

            // The image is fetched before posting. A null bitmap leaves a plain text notification,
            // and a failed load only shows a toast and still posts it.
            if (!TextUtils.isEmpty(strImgUrl)) {
                try {

                    Bitmap bm = BitmapLoader.loadBitmap(strImgUrl);
                    if (bm != null) {
                        NotificationCompat.BigPictureStyle bs = new NotificationCompat.BigPictureStyle();
                        bs.bigPicture(bm).setBigContentTitle(strMainTitle + "").setSummaryText(strSendCont + "");

                        mBuilder.setStyle(bs);
                        // Max priority is set only in the big-picture case.
                        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

                    }

                } catch (Exception e) {
                    // This runs on the service's worker thread, which has no looper for a toast.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "푸시 이미지 다운로드에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }

            // The tag and the id together identify the notification, so a message whose id is
            // already shown replaces that notification.
            notificationManager.notify("direct_tag", id, mBuilder.build());

        } catch(Exception e) {
            notifyFailed = true;
            e.printStackTrace();
        }
    }

    @Override
    protected void onError(Context context, String errorId) {

    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        Logger.log("GCMIntentService onMessage");

        // Cleared for each message because the field survives between calls and showNotification
        // only ever sets it.
        notifyFailed = false;

        // Class.forName initializes AsyncTask on this worker thread before the rest of the method
        // runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                // AsyncTask 클래스를 미리 로드
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        // With pushes disabled the message is dropped: no sound, display, receipt report or badge
        // change.
        if (!BadgeStore.getInstance().isPushEnabled(context)) {
            return;
        }

        String currentClassName = "";
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Index 0 is the most recent task, read only while this process is in the foreground:
            // the app's task stays listed in the background. Otherwise, on failure or an empty
            // list, currentClassName stays "", which leads to the notification path.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(process);
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                currentClassName = taskInfo.get(0).topActivity.getClassName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String strSendCont = "";
        String strMainTitle = "";
        String strPushGubun = "";
        String strImgUrl = "";
        String strRedirectUrl = "";
        String strSendKind = "";

        // getStringExtra returns null for a missing key, so absent fields become null here.
        try {
            strMainTitle = intent.getStringExtra("MainTitle");
            strSendCont = intent.getStringExtra("send_cont");
            strPushGubun = intent.getStringExtra("send_gubun");
            strImgUrl = intent.getStringExtra("PushImgUrl");
            strRedirectUrl = intent.getStringExtra("RedirectUrl");
            strSendKind = intent.getStringExtra("SEND_KIND");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The id must parse as a decimal int; an empty or missing id keeps the previous pushId.
        String myID = intent.getStringExtra("id");
        if (myID != null && !myID.equals("")) {
            pushId = Integer.parseInt(myID);
        }

        // Each field is decoded in its own try, so one failure leaves only that field undecoded.
        // For example, "a+b%20c" becomes "a b c", while a null value makes decode throw and stays
        // null.
        try {
            strMainTitle = URLDecoder.decode(strMainTitle, "utf-8");
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            strSendCont = URLDecoder.decode(strSendCont, "utf-8");
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            strPushGubun = URLDecoder.decode(strPushGubun, "utf-8");
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            strImgUrl = URLDecoder.decode(strImgUrl, "utf-8");
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            strRedirectUrl = URLDecoder.decode(strRedirectUrl, "utf-8");
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            strSendKind = URLDecoder.decode(strSendKind, "utf-8");
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            Logger.log("pushTest :: pushId : " + pushId );
            Logger.log("pushTest :: mainTitle : " + strMainTitle);
            Logger.log("pushTest :: send_cont : " + strSendCont);
            Logger.log("pushTest :: send_gubun : " + strPushGubun);
            Logger.log("pushTest :: pushImgUrl : " + strImgUrl);
            Logger.log("pushTest :: redirectUrl : " + strRedirectUrl);
            Logger.log("pushTest :: SEND_KIND : " + strSendKind);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Only auto2, auto3 and auto6 turn the badge increment off; every other value, including a
        // missing send_gubun, turns it on.
        if ("auto1".equals(strPushGubun)) {
            badgeYn = true;
        } else if ("auto2".equals(strPushGubun) || "auto3".equals(strPushGubun)) {
            badgeYn = false;
        } else if ("auto4".equals(strPushGubun) || "auto5".equals(strPushGubun)) {
            badgeYn = true;
        } else if ("auto6".equals(strPushGubun)) {
            badgeYn = false;
        } else if ("auto7".equals(strPushGubun)) {
            badgeYn = true;
        } else if ("auto8".equals(strPushGubun)) {
            badgeYn = true;
        } else {
            badgeYn = true;
        }

        boolean isTop = false;
        // The app counts as in front when the top class name contains the app package or ShowMsg.
        // The empty name used in the background sends the message down the notification path.
        if (currentClassName.contains("com.cytavo.isherpa") || currentClassName.contains("com.alrelix.gcm.ShowMsg")) {
            isTop = true;
        }

        PushSetup.init(context);

        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Each case sets the ringer mode the device already has. Silent then plays nothing,
            // vibrate buzzes for 1000 ms, and normal plays the default notification tone.
            switch (audio.getRingerMode()) { // Ringer 모드를 가져와서 Mode 별 로직을 수행 한다.
                case AudioManager.RINGER_MODE_SILENT : // 무음모드
                    audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    break;

                case AudioManager.RINGER_MODE_VIBRATE : // 진동모드
                    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    // 진동 시간의 길이 설정
                    Vibrator vibrator =(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(1000);
                    break;
                case AudioManager.RINGER_MODE_NORMAL : // 일반모드(사운드)
                    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
                    ringtone.play();
                    break;
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context rather than an activity.
            if (isTop) {
                Intent showIntent = new Intent(context, ShowMsg.class);
                Bundle extras = new Bundle();
                extras.putString("title", strMainTitle);
                extras.putString("msg", strSendCont);
                extras.putString("redirectUrl", strRedirectUrl);
                extras.putString("SEND_KIND", strSendKind);
                extras.putBoolean("BadgeYN", badgeYn);
                extras.putInt("BadgeCount", badgeCount);
                extras.putInt("id", pushId);

                showIntent.putExtras(extras);
                showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(showIntent);
            } else {
                showNotification(context, strMainTitle, strSendCont, strImgUrl, strRedirectUrl, strSendKind, badgeYn, badgeCount, pushId);
            }

            // Receipt is reported on both display paths, even when posting the notification
            // failed.
            PushManager.getInstance().reportReceived(pushId + "");

            try {
                // The increment needs both a successful display and badgeYn. For example, a stored
                // count of 4 becomes 5, which is saved and broadcast. On the ShowMsg path
                // notifyFailed stays false, so that path counts too.
                if(!notifyFailed) {
                    badgeCount = BadgeStore.getInstance().getBadgeCount(context);

                    if (badgeYn) {
                        badgeCount = badgeCount + 1;

                        BadgeStore.getInstance().setBadgeCount(context, badgeCount);

                        setBadgeCount(context, badgeCount);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            Logger.log("BadgeTest :: GCMIntentServices onMessage Count : " + BadgeStore.getInstance().getBadgeCount(context));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands a non-null registrationId to PushManager together with the application instance.
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {

        Logger.log("onRegistered regId : " + registrationId);

        if (registrationId != null) {
            // The cast requires the app's application class to be SiboongApplication.
            SiboongApplication sa = (SiboongApplication) getApplication();
            PushManager.getInstance().register(context, registrationId, sa);
        }

    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }
}
