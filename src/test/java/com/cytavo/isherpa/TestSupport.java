package com.cytavo.isherpa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrelix.constant.AppSession;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.NoteDatabase;

import org.robolectric.util.ReflectionHelpers;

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

    /** Drops the singletons a previous test's application left behind. */
    public static void resetApp() {
        for (Class<?> c : new Class<?>[] {NoteDatabase.class, LoginManager.class, AppSession.class, BadgeStore.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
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
