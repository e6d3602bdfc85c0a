package com.cytavo.isherpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.alrelix.constant.AppSession;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.NoteDatabase;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.UserInfo;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * What the tests share: a fresh stub server on the port the app's url_host setting names, the app's
 * process-wide singletons dropped between tests (Robolectric gives each test a new application, as a
 * new process would), and a wait that runs the main looper while the app's worker threads answer.
 */
public final class TestSupport {
    public static final int PORT = 18090;
    private static StubServer server;

    private TestSupport() {
    }

    /** Starts the stub server with its seed data, replacing the one a previous test used. */
    public static synchronized StubServer startServer() {
        if (server != null) {
            settlePreviousTest();
            server.stop();
        }
        try {
            server = StubServer.start(PORT);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("stub server could not start on " + PORT, e);
        }
        resetApp();
        return server;
    }

    /**
     * Lets the app's worker threads of the previous test end and drops the replies they left on the
     * main looper, so that none lands in the next test (its process would have ended with it).
     */
    private static void settlePreviousTest() {
        long end = System.currentTimeMillis() + 10000;
        while (appThreadRunning() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        Shadow.<ShadowPausedMessageQueue>extract(Looper.getMainLooper().getQueue()).reset();
    }

    private static boolean appThreadRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith("com.alrelix.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Drops the singletons a previous test's application left behind. */
    public static void resetApp() {
        for (Class<?> c : new Class<?>[] {NoteDatabase.class, LoginManager.class, AppSession.class, BadgeStore.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // FileProvider keeps the folders of the first application it served
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Leaves the app as BaseActivity.doLogin leaves it for this member: the login_info reply read by
     * UserInfo.getUserInfoJson, the user stored and logged in, the flags and admin e-mail kept.
     */
    public static UserInfo login(String userId) {
        Application app = RuntimeEnvironment.getApplication();
        UserInfo base = new UserInfo();
        base.userid = userId;
        UserInfo info = UserInfo.getUserInfoJson(base, post(ServerApi.loginInfoUrl, "{\"user_id\":\"" + userId + "\"}"));
        if (!"200".equals(info.headerInfo.result_code)) {
            throw new AssertionError("login_info refused " + userId);
        }
        NoteDatabase.getInstance(app).deleteUser();
        NoteDatabase.getInstance(app).insertUser(info);
        LoginManager.getInstance().setUserInfo(info);
        LoginManager.getInstance().setLoggedIn(true);
        BadgeStore.getInstance().setAdminEmail(app, info.admin_email);
        BadgeStore.getInstance().setAttendanceCheckYN(app, info.mAttendanceCheck);
        BadgeStore.getInstance().setMarketReviewYN(app, info.mMarketReViewCheck);
        return info;
    }

    /** Posts one request as ServerApi sends it (a form field data holding the JSON) and gives the reply. */
    public static String post(String url, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("data=" + URLEncoder.encode(json, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the app");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
