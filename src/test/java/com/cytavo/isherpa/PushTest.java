/*
 * Drives the push path on Robolectric. Messages reach MyFirebaseMessagingService and
 * PushIntentService as the platform would hand them. The tests then read the notifications posted
 * under tag direct_tag with the message id, the badge count in BadgeStore, the receipts and tokens
 * the stub server recorded, and the activities started. setUp logs in kim01 in M1 and gives every
 * media player a playable sound with the ring stream at volume 5, so whether a sound plays depends
 * only on the ringer mode a test sets. A tap is routed through NotificationProcessActivity, which
 * must finish itself after starting the real destination.
 */
package com.cytavo.isherpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;

import com.alrelix.constant.LoginManager;
import com.alrelix.database.BadgeStore;
import com.alrelix.gcm.ShowMsg;
import com.cytavo.isherpa.activity.MainActivity;
import com.cytavo.isherpa.activity.NotificationProcessActivity;
import com.cytavo.isherpa.activity.WebViewActivityTest;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Push: the messaging services as Firebase / GCM start them, the notification, its tap and its dismissal. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String BASE = WebViewActivityTest.BASE;
    private StubServer server;
    private Application app;
    /**
     * A copy-on-write list, because players may be created on the delivery thread while the test
     * thread reads the list.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        WebViewActivityTest.member("kim01", "M1");
        // the device has a notification sound, at an audible volume
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    private boolean received(String id) {
        // The server records each receipt as a pair of message id and user id; only an exact pair
        // for kim01 counts.
        List<String[]> receipts = ReflectionHelpers.getField(server, "pushReceipts");
        return receipts.stream().anyMatch(r -> Arrays.equals(r, new String[]{id, "kim01"}));
    }

    /** Firebase hands a data message to the service on a thread of its own. */
    private static void deliver(String... keyValues) throws Exception {
        // The service is created on the test thread, but the message is handled on a separate
        // thread that is joined, so on return its work on that thread is done; receipts sent later
        // over the network are awaited with waitFor.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        // Arguments are taken as key, value pairs; an odd count would throw when the last key has
        // no value.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        Thread t = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        t.start();
        t.join();
    }

    private Notification shown(int id) {
        // Notifications are looked up by the fixed tag and the message's Idx as id; null when none
        // was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("direct_tag", id);
    }

    private int badge() {
        return BadgeStore.getInstance().getBadgeCount(app);
    }

    /** The user taps the notification: NotificationProcessActivity routes it and gives what it started. */
    private Intent tap(Notification n) throws Exception {
        // Sending the contentIntent must start NotificationProcessActivity; once that runs and
        // finishes, the next started activity is the real destination.
        n.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationProcessActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(NotificationProcessActivity.class, started).setup().get().isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newTokenIsSentToServer() {
        // The server keeps tokens as "user|token" values, so the waits below check that the token
        // arrived tied to kim01.
        Map<String, String> tokens = ReflectionHelpers.getField(server, "pushTokens");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        TestSupport.waitFor(() -> tokens.containsValue("kim01|fcm-token-1"));
        assertEquals("fcm-token-1", BadgeStore.getInstance().getGcmToken(app));

        // An old GCM registration intent sends its registration_id to the server the same way a
        // Firebase token does.
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-id-1");
        Robolectric.buildService(PushIntentService.class, registration).create().startCommand(0, 1);
        TestSupport.waitFor(() -> tokens.containsValue("kim01|gcm-id-1"));
    }

    @Test
    public void messageBecomesNotification() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Title and text arrive URL-encoded and are shown decoded ("Hi%20there" becomes "Hi
        // there"); the image URL becomes the big picture, and kind auto1 raises the badge from 0
        // to 1.
        deliver("Send_main_title", "%EC%83%88+%EA%B8%80", "Send_cont", "Hi%20there", "Send_gubun", "auto1",
                "Send_image_path", BASE + "/Mobile/Sibung3/Files/img/event_popup.png", "Idx", "7");
        Notification n = shown(7);
        assertEquals("새 글", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hi there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(n.extras.containsKey(Notification.EXTRA_PICTURE));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(players.isEmpty());
        assertEquals(1, badge());
        TestSupport.waitFor(() -> received("7"));
    }

    @Test
    public void gcmMessage() throws Exception {
        // GCM extras use other key names (MainTitle, send_cont, id) but reach the same
        // notification; with the ringer left on, a sound plays, and kind auto2 leaves the badge at
        // 0.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("MainTitle", "%EA%B3%B5%EC%A7%80")
                .putExtra("send_cont", "hello").putExtra("send_gubun", "auto2").putExtra("RedirectUrl", "MAIN")
                .putExtra("SEND_KIND", "").putExtra("id", "12");
        Robolectric.buildService(PushIntentService.class, message).create().startCommand(0, 1);
        TestSupport.waitFor(() -> shown(12) != null && received("12"));
        assertEquals("공지", shown(12).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED)); // the ringer is on
        assertEquals(0, badge()); // auto2 leaves the badge alone

        // no send_gubun counts as any other kind
        Intent plain = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("send_cont", "again").putExtra("id", "13");
        Robolectric.buildService(PushIntentService.class, plain).create().startCommand(0, 1);
        TestSupport.waitFor(() -> shown(13) != null && received("13"));
        assertEquals(1, badge());

        // A RedirectUrl of MAIN routes to MainActivity with CLEAR_TOP set.
        Intent main = tap(shown(12)); // "MAIN"
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void tapOpensLinkedPageAndDismissLowersBadge() throws Exception {
        String study = BASE + "/Mobile/Sibung3/Wview/studyTrace/List.aspx?userId=kim01";
        String notice = BASE + "/Mobile/Sibung3/protocol/notice_detail.aspx?idx=20";
        // Both messages raise the badge to 2; swiping 9 away sends its deleteIntent, which lowers
        // the count to 1 a little later, hence the wait.
        deliver("Send_main_title", "a", "Send_cont", "b", "Send_link_url", study, "SEND_KIND", "WV_STUDY", "Idx", "8");
        deliver("Send_main_title", "c", "Send_cont", "d", "Send_link_url", notice, "Idx", "9");
        assertEquals(2, badge());
        shown(9).deleteIntent.send(); // swiped away
        TestSupport.waitFor(() -> badge() == 1);

        TestSupport.resetApp(); // a new process: no login in memory
        // The tap logs kim01 back in from stored data and sets the badge to 0, not just one lower.
        Intent main = tap(shown(8));
        assertTrue(LoginManager.getInstance().isLoggedIn());
        assertEquals("kim01", LoginManager.getInstance().getUserInfo().userid);
        assertEquals(0, badge());
        // MainActivity, started with the tap's Intent, opens the linked page; SEND_KIND WV_STUDY
        // sets the type StudyTrace.
        Intent page = shadowOf(Robolectric.buildActivity(MainActivity.class, main).setup().get()).getNextStartedActivity();
        assertEquals(study, page.getStringExtra("intro_page"));
        assertEquals("StudyTrace", page.getStringExtra("type"));

        // A link with no SEND_KIND opens as ACTION_VIEW with the link as its data.
        Intent browser = tap(shown(9)); // a plain link
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(notice, browser.getDataString());
        assertEquals(0, badge());

        deliver("Send_main_title", "e", "Send_cont", "f", "Send_link_url", "https://www.example.org/notice", "Idx", "10");
        assertEquals("https://www.example.org/notice", tap(shown(10)).getDataString()); // a secure link too
    }

    @Test
    public void appInFrontShowsMessageAndPushOffShowsNothing() throws Exception {
        // With MainActivity on top of the listed task the app counts as in front: a ShowMsg
        // activity carries the text, no notification is posted, and the badge still rises to 1.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        deliver("Send_main_title", "t", "Send_cont", "m", "Send_link_url", "MAIN", "Idx", "5");
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowMsg.class.getName(), dialog.getComponent().getClassName());
        assertEquals("m", dialog.getStringExtra("msg"));
        assertNull(shown(5));
        assertEquals(1, badge());

        // With push turned off nothing is started, the badge stays put, and no receipt is sent.
        BadgeStore.getInstance().setPushEnabled(app, false);
        deliver("Send_main_title", "t", "Send_cont", "m", "Idx", "6");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, badge());
        // Waiting for receipt 5 first lets earlier network work finish before checking that 6
        // never arrived.
        TestSupport.waitFor(() -> received("5"));
        assertTrue(!received("6"));

        // gone to the background, its task still listed: a notification, not the dialog
        BadgeStore.getInstance().setPushEnabled(app, true);
        // This process is reported as cached, so the app counts as in the background even though
        // its task is still listed, and a notification is posted instead of the dialog.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        deliver("Send_main_title", "t", "Send_cont", "m", "Idx", "4");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("m", shown(4).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
