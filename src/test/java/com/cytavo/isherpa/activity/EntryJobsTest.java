/*
 * Drives the app's entry screens from the launcher intent under Robolectric, against a stub server
 * started fresh for each test. Each test checks what lands in the app's fields, database, stored
 * settings, notifications and started intents. setUp clears recorded events and the last
 * SoundPool, sets an Android id, and installs a SecurityManager that turns System.exit into an
 * exception so the exit path can be inspected; tearDown puts the old manager back. Screens are
 * reached through helpers that build each started activity in turn and run the main looper until
 * the app's worker threads reply. The server's seed, members and endpoints fields are changed by
 * reflection to steer its replies.
 */
package com.cytavo.isherpa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alrelix.constant.AppSession;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.NoteDatabase;
import com.alrelix.vo.UserInfo;
import com.cytavo.isherpa.PushIntentService;
import com.cytavo.isherpa.R;
import com.cytavo.isherpa.TestSupport;
import com.cytavo.isherpa.dialog.AlertPopupDialog;
import com.cytavo.isherpa.dialog.ExitDefaultDialog;
import com.cytavo.isherpa.dialog.ExitEventDialog;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * The start and the entry jobs, reached from the launcher as a user reaches them: intro, try, join,
 * login, auto-login, update check and exit on back, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EntryJobsTest.LastSoundPool.class)
public class EntryJobsTest {

    /**
     * Order matters: answerPermissions compares the intro's request against this array element by
     * element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /**
     * Returned by TestSupport.startServer; tests read its private maps by reflection.
     */
    private StubServer server;
    private SiboongApplication app;
    /**
     * Whatever manager was installed before setUp, put back by tearDown.
     */
    private SecurityManager securityManager;

    /** Keeps the last SoundPool the app loaded a sound into, so a test can finish the load. */
    @Implements(SoundPool.class)
    public static class LastSoundPool extends ShadowSoundPool {
        /**
         * Static so a test can reach the pool the app created; setUp nulls it so a test sees only
         * pools loaded during its own launches.
         */
        static SoundPool last;
        @RealObject SoundPool pool;

        @Implementation
        @Override
        protected int load(Context context, int resId, int priority) {
            // The real SoundPool behind this shadow, kept so shadowOf(last) later returns this
            // same shadow.
            last = pool;
            // Delegates so the returned sound id and the loaded-resource bookkeeping that
            // notifyResourceLoaded relies on stay intact.
            return super.load(context, resId, priority);
        }
    }

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        app = (SiboongApplication) RuntimeEnvironment.getApplication();
        // A static record of logged events; cleared so contains() checks see only this test's
        // events.
        AppEventsLogger.loggedEvents.clear();
        LastSoundPool.last = null;
        // a device has an Android id
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // exitApp ends with System.exit(0); refused here, as the app's catch then finishes the screens
        securityManager = System.getSecurityManager();
        // checkExit throws, so System.exit(0) in the app's exit path raises SecurityException
        // instead of ending the JVM running the tests.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Left empty so every other permission check passes, including the setSecurityManager
            // call in tearDown.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
    }

    @After
    public void tearDown() {
        System.setSecurityManager(securityManager);
    }

    // ---------------------------------------------------------------- the start and the intro

    @Test
    public void startAsksPermissionsThenInitialisesTheDeviceAndShowsTheIntro() {
        // Set before launching so the intro finds this IMEI when it initialises the device.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        IntroActivity intro = launch();
        answerPermissions(intro, PackageManager.PERMISSION_GRANTED);

        assertTrue(app.initialized);
        assertFalse(app.deviceId.isEmpty());
        assertEquals(app.deviceId, BadgeStore.getInstance().getDeviceId(app));
        assertEquals("356938035643809", app.imei);
        // deviceKey is deviceId followed by imei. With no IMEI, as in the next test, it is
        // deviceId alone, which that test shows equals the Android id set in setUp.
        assertEquals(app.deviceId + "356938035643809", app.deviceKey);
        assertFalse(AppSession.getInstance().sessionKey.isEmpty());
        assertEquals(5, ((ViewPager) intro.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(AppEventsLogger.loggedEvents.contains("fb_mobile_activate_app"));
    }

    @Test
    public void withoutAnImeiTheAndroidIdIsTheDeviceKey() {
        // No device id was set on the TelephonyManager here, so the app's imei stays empty.
        launchAllowed();
        assertEquals("", app.imei);
        assertEquals("9774d56d682e549c", app.deviceKey);
    }

    @Test
    public void refusedPermissionsToastAndCloseTheIntro() {
        IntroActivity intro = launch();
        answerPermissions(intro, PackageManager.PERMISSION_DENIED);

        assertEquals(app.getString(R.string.not_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
        // A null pager shows the intro closed without building its pages.
        assertNull(intro.findViewById(R.id.pager));
    }

    @Test
    public void firstLaunchResetsTheBadgeAndClearsNotificationsOnce() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted before the first launch; that launch must cancel it and zero the stored badge
        // count of 4.
        nm.notify(1, new Notification.Builder(app, "default").setSmallIcon(R.drawable.ic_launcher_54).build());
        BadgeStore.getInstance().setBadgeCount(app, 4);
        launchAllowed();

        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, BadgeStore.getInstance().getBadgeCount(app));
        Intent badge = broadcast("android.intent.action.BADGE_COUNT_UPDATE");
        assertEquals(0, badge.getIntExtra("badge_count", -1));

        // After the first launch a second notification and a badge of 2 both survive a later
        // launch, so the reset runs only once.
        nm.notify(2, new Notification.Builder(app, "default").setSmallIcon(R.drawable.ic_launcher_54).build());
        BadgeStore.getInstance().setBadgeCount(app, 2);
        launchAllowed();
        assertEquals(1, shadowOf(nm).size());
        assertEquals(2, BadgeStore.getInstance().getBadgeCount(app));
    }

    @Test
    public void introDotsFollowThePageAndTheBrandSoundPlaysWhenSoundIsOn() {
        IntroActivity intro = launchAllowed();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        ViewGroup dots = (ViewGroup) intro.findViewById(R.id.page_mark);
        assertEquals(5, dots.getChildCount());
        // Index 0 is "on" while the pager shows its first page; after setCurrentItem(3) the mark
        // moves to index 3.
        assertEquals(R.drawable.indicator_on, drawable(dots.getChildAt(0)));

        pager.setCurrentItem(3);
        assertEquals(R.drawable.indicator_bg, drawable(dots.getChildAt(0)));
        assertEquals(R.drawable.indicator_on, drawable(dots.getChildAt(3)));

        // LastSoundPool.last holds the pool the intro loaded the brand sound into; reporting the
        // load as done lets the app play it.
        ShadowSoundPool sound = shadowOf(LastSoundPool.last);
        sound.notifyResourceLoaded(R.raw.brand_sound, true);
        assertTrue(sound.wasResourcePlayed(R.raw.brand_sound));

        LastSoundPool.last = null;
        // With sound off, the second launch never loads a sound, so last stays null.
        BadgeStore.getInstance().setSoundEnabled(app, false);
        launchAllowed();
        assertNull(LastSoundPool.last);
    }

    @Test
    public void tryWithoutAnAccountOpensTheMainScreenAsAGuest() {
        IntroActivity intro = launchAllowed();
        click(intro, R.id.btn_experience);

        assertTrue(intro.isFinishing());
        MainActivity main = follow(intro, MainActivity.class);
        // Idles the main looper once so work MainActivity posted during setup runs before its
        // views are read.
        TestSupport.waitFor(() -> true);
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linear_user).getVisibility());
        // A guest sees the user panel while the banner pager stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.pager_banner).getVisibility());
    }

    // ---------------------------------------------------------------- join and login

    @Test
    public void joinThroughTheJoinPageLogsTheJoinEvents() throws Exception {
        IntroActivity intro = launchAllowed();
        click(intro, R.id.btn_join);
        WebViewActivity web = follow(intro, WebViewActivity.class);
        assertEquals("join", web.type);
        assertTrue(AppEventsLogger.loggedEvents.contains("m_join_Step"));

        // The stub join page answers a complete form with a page that calls
        // android.completeJoin().
        String page = post(web.introPage, "user_id", "jung05", "password", "pass5555", "password2", "pass5555",
                "user_name", "정하늘", "nick_name", "하늘", "grade_code", "M2", "local_a_code", "41", "local_b_code", "41110");
        assertTrue(page, page.contains("android.completeJoin()"));
        WebViewActivity.JsBridge bridge = bridge(web);
        // Called off the main thread, as a page's script would call the bridge.
        onBridgeThread(bridge::completeJoin);
        assertTrue(AppEventsLogger.loggedEvents.contains("m_join_Complete"));
        // the new member can log in
        assertNotNull(loginArgument(post(web.introPage.replace("m_join", "m_login"), "user_id", "jung05", "password", "pass5555")));
    }

    @Test
    public void loginStoresTheMemberRegistersThePushTokenAndOpensMain() throws Exception {
        // A file under the app's sample folder; the last wait of this test shows the app deletes
        // it after login.
        File sample = new File(app.getExternalFilesDir(null), "sample/l1101/page01.png");
        sample.getParentFile().mkdirs();
        assertTrue(sample.createNewFile());
        IntroActivity intro = launchAllowed();
        WebViewActivity web = openLogin(intro);
        // auto_login=Y is what later makes the stored user's isAutoLogin true.
        String json = loginArgument(post(web.introPage, "user_id", "kim01", "password", "pass1234", "auto_login", "Y"));

        onBridgeThread(() -> bridge(web).completeLogin(json));
        Intent next = waitForStart(web);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        UserInfo stored = NoteDatabase.getInstance(app).getUser();
        assertEquals("kim01", stored.userid);
        assertTrue(stored.isAutoLogin);
        assertEquals("민준짱", stored.nick_name);
        assertTrue(LoginManager.getInstance().isLoggedIn());
        assertEquals("kim01", LoginManager.getInstance().getUserInfo().userid);
        assertEquals("help@isherpa.test", BadgeStore.getInstance().getInquiryEmail(app));
        assertEquals("N", BadgeStore.getInstance().getAttendanceCheckYN(app));
        assertEquals("N", BadgeStore.getInstance().getMarketReviewYN(app));
        assertTrue(intro.isFinishing());
        assertTrue(web.isFinishing());

        // GCM hands its registration id to the app's service, which registers it with the server
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(PushIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(PushIntentService.class, registration).create().startCommand(0, 1);
        // The stub server's token map, keyed by device key. For kim01 with registration id r, the
        // value expected under app.deviceKey is "kim01|r".
        Map<String, String> tokens = ReflectionHelpers.getField(server, "pushTokens");
        TestSupport.waitFor(() -> ("kim01|" + registration.getStringExtra("registration_id")).equals(tokens.get(app.deviceKey)));
        TestSupport.waitFor(() -> !sample.exists());
    }

    @Test
    public void aMemberWhoMustChangeThePasswordGetsThePasswordPage() throws Exception {
        IntroActivity intro = launchAllowed();
        WebViewActivity web = openLogin(intro);
        // No auto_login field this time.
        String json = loginArgument(post(web.introPage, "user_id", "lee02", "password", "pass5678"));

        onBridgeThread(() -> bridge(web).completeLogin(json));
        Intent next = waitForStart(web);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pwd_change", next.getStringExtra("type"));
        // The password page is opened with the member's id in its query string, and the user is
        // stored before that page opens.
        assertTrue(next.getStringExtra("intro_page").endsWith("/Member/m_Passwd_Change.aspx?memberId=lee02"));
        assertEquals("lee02", NoteDatabase.getInstance(app).getUser().userid);
    }

    @Test
    public void aRefusedLoginShowsTheFailureAndStoresNoUser() throws Exception {
        IntroActivity intro = launchAllowed();
        WebViewActivity web = openLogin(intro);
        String json = loginArgument(post(web.introPage, "user_id", "park03", "password", "pass0000"));
        // Removed after the login page answered, so the login_info request the app sends next
        // finds no member and is refused.
        ReflectionHelpers.<Map<String, ?>>getField(server, "members").remove("park03"); // gone before login_info

        onBridgeThread(() -> bridge(web).completeLogin(json));
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertPopupDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("회원 정보가 없습니다.", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        assertNull(NoteDatabase.getInstance(app).getUser());
        assertFalse(LoginManager.getInstance().isLoggedIn());
        // OK only closes the dialog; the login page stays open for another try.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(web.isFinishing());
    }

    // ---------------------------------------------------------------- auto-login

    @Test
    public void aStoredAutoLoginUserFadesInAndLogsIn() {
        // Only the id and the auto-login flag are stored; everything else must come from the
        // server.
        storeUser("choi04");
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Only create runs here. At this point the fade-in is set, no pager exists and nothing has
        // been started. The rest of the lifecycle below triggers the login.
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
        IntroActivity intro = controller.get();
        assertNull(intro.findViewById(R.id.pager));
        assertEquals(800, intro.findViewById(R.id.fl_intro).getAnimation().getDuration());
        assertNull(shadowOf(intro).peekNextStartedActivity());

        controller.start().postCreate(null).resume().visible();
        Intent next = waitForStart(intro);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // M1 comes from the server's reply, since storeUser set no grade, so the stored record was
        // refreshed.
        assertEquals("M1", NoteDatabase.getInstance(app).getUser().grade_code);
    }

    @Test
    public void offlineWithAStoredUserGoesStraightToMain() {
        storeUser("kim01");
        // A null active network makes the app treat the device as offline; the stored user is then
        // logged in without a server call.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        IntroActivity intro = launchAllowed();

        Intent next = waitForStart(intro);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(LoginManager.getInstance().isLoggedIn());
        assertEquals("kim01", LoginManager.getInstance().getUserInfo().userid);
    }

    // ---------------------------------------------------------------- update check and exit

    @Test
    public void aNewerVersionAsksForTheUpdateThatOpensTheStoreAndExits() {
        JsonObject seed = ReflectionHelpers.getField(server, "seed");
        // Raising the seeded version code makes the version check answer with a newer version than
        // the app's.
        seed.getAsJsonObject("app_version").addProperty("version_code", 105);
        MainActivity main = openMainAsGuest();
        TestSupport.waitFor(() -> main.updateDialog != null);

        AlertPopupDialog update = main.updateDialog;
        assertEquals(app.getString(R.string.update_title), ((TextView) update.findViewById(R.id.tv_title)).getText().toString());
        // With no cancel button the update cannot be declined; OK opens the store and then exits.
        assertEquals(View.GONE, update.cancelButton.getVisibility());
        update.okButton.performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.cytavo.isherpa", store.getDataString());
        assertExited(main);
    }

    @Test
    public void introBackShowsTheImageDialogWhoseImageOpensItsLink() {
        IntroActivity intro = launchAllowed();
        intro.onBackPressed();
        // The seeded exit reply makes back on the intro show the image dialog rather than the
        // default one.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ExitEventDialog);

        ShadowDialog.getLatestDialog().findViewById(R.id.iv_exit_popup).performClick();
        Intent link = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().endsWith("/Wview/EventNew/Event.aspx?idx=ev01"));
        // Tapping the image both opens the event link and exits the app.
        assertExited(intro);
    }

    @Test
    public void mainBackShowsTheDefaultDialogAndExitClosesEveryScreen() {
        JsonObject seed = ReflectionHelpers.getField(server, "seed");
        // alert_yn N switches the exit reply to the default dialog.
        seed.getAsJsonObject("exit_alert").addProperty("alert_yn", "N");
        MainActivity main = openMainAsGuest();
        main.onBackPressed();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ExitDefaultDialog);

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit).performClick();
        assertExited(main);
    }

    @Test
    public void backWithNoExitReplyStillOffersTheDefaultDialog() {
        // With the exit endpoint gone the app gets no exit reply and still falls back to the
        // default dialog.
        ReflectionHelpers.<Map<String, ?>>getField(server, "endpoints").remove("/Mobile/Sibung3/protocol/exit_alert_yn.aspx");
        IntroActivity intro = launchAllowed();
        intro.onBackPressed();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ExitDefaultDialog);
    }

    // ---------------------------------------------------------------- helpers

    private IntroActivity launch() {
        // The manifest's MAIN/LAUNCHER intent, so the intro sees the same intent a user start
        // gives it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
    }

    /** The intro of a user who allowed the permissions at an earlier start. */
    private IntroActivity launchAllowed() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        return launch();
    }

    private void answerPermissions(IntroActivity intro, int answer) {
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        // Checks both the set and the order of the requested permissions.
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked.requestedPermissions));
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Granted on the application before the callback, so checks inside it see the
            // permissions held; a denial grants nothing.
            shadowOf(app).grantPermissions(asked.requestedPermissions);
        }
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, answer);
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** Swipes to the last intro page and taps one of its buttons in its middle, where its word lies. */
    private static void click(IntroActivity intro, int id) {
        ((ViewPager) intro.findViewById(R.id.pager)).setCurrentItem(4, false);
        // Page index 4 is the fifth and last page, and jumping without smoothScroll means a single
        // idle lays it out before its button's position is read.
        shadowOf(Looper.getMainLooper()).idle();
        View button = intro.findViewById(id);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The button's centre in window coordinates; a button at (0, 100) sized 200×80 is tapped
        // at (100, 140).
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        View window = intro.getWindow().getDecorView();
        // A real down/up pair through the decor view must hit-test onto the visible button, which
        // performClick would not check.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // The click itself is posted to the main looper on ACTION_UP, so this idle is what runs
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Robolectric records a started activity but does not create it, so the next screen is
        // built here from the same intent.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private WebViewActivity openLogin(IntroActivity intro) {
        click(intro, R.id.btn_login);
        WebViewActivity web = follow(intro, WebViewActivity.class);
        assertEquals("login", web.type);
        assertTrue(web.introPage.endsWith("/Mobile/Sibung3/Member/m_login.aspx"));
        return web;
    }

    private MainActivity openMainAsGuest() {
        IntroActivity intro = launchAllowed();
        click(intro, R.id.btn_experience);
        return follow(intro, MainActivity.class);
    }

    private Intent waitForStart(Activity from) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent, because getNextStartedActivity
        // removes it the moment it is read.
        TestSupport.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private void storeUser(String id) {
        UserInfo user = new UserInfo();
        user.userid = id;
        user.isAutoLogin = true;
        // Opened explicitly, since this runs before any screen has opened the database.
        NoteDatabase.getInstance(app).open().insertUser(user);
    }

    /** Every screen finished and the app's resources released. */
    private void assertExited(Activity screen) {
        assertTrue(screen.isFinishing());
        // Every screen the application tracks must be finishing, not only the one that exited.
        for (Activity a : app.activities) {
            assertTrue(a.getClass().getSimpleName(), a.isFinishing());
        }
        // A null session and initialized false show the app released what it set up at start.
        assertNull(app.session);
        assertFalse(app.initialized);
    }

    private Intent broadcast(String action) {
        // Returns the first recorded broadcast with that action.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    private static int drawable(View view) {
        // The drawable resource id the background was created from, e.g. R.drawable.indicator_on.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static WebViewActivity.JsBridge bridge(WebViewActivity web) {
        WebView view = (WebView) web.findViewById(R.id.web_WebView);
        // The bridge is registered under the name "android", the object the page's
        // android.completeJoin() calls.
        return (WebViewActivity.JsBridge) shadowOf(view).getJavascriptInterface("android");
    }

    /** A page calls the bridge on the WebView's own thread, not on the main thread. */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        // join waits until the call returns before assertions run; anything it posted to the main
        // looper still needs TestSupport.waitFor.
        Thread thread = new Thread(call, "JavaBridge");
        thread.start();
        thread.join();
    }

    private static String loginArgument(String page) {
        // Captures the text between the quotes of completeLogin('...'); for
        // completeLogin('{"a":1}') that is {"a":1}. A single quote inside the argument would end
        // the match early.
        Matcher m = Pattern.compile("completeLogin\\('([^']*)'\\)").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    /** Posts a page's form as the browser would and returns the page that answers. */
    private static String post(String url, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Fields come as name, value pairs, so the count must be even. ("user_id", "kim01",
        // "password", "pass1234") becomes user_id=kim01&password=pass1234, with each value
        // URL-encoded.
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes the whole body a single token; an empty body gives "".
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
