package com.cytavo.isherpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.cytavo.isherpa.dialog.AlertPopupDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** What the note tests share: a member logged in as BaseActivity.doLogin leaves it, dialogs, texts. */
public final class NoteTestSupport {

    private NoteTestSupport() {
    }

    /** As TestSupport.waitFor, letting the app's clock run on (its timers fire) while it waits. */
    public static void waitAsTimePasses(Callable<Boolean> condition) {
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The app's AlertPopupDialog shown last (a screen behind may have shown another dialog since). */
    private static Dialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertPopupDialog) {
                return shown.get(i);
            }
        }
        throw new AssertionError("no AlertPopupDialog shown");
    }

    /** The message of the app's AlertPopupDialog shown last. */
    public static String message() {
        return ((TextView) alert().findViewById(R.id.tv_message)).getText().toString();
    }

    public static void ok() {
        alert().findViewById(R.id.btn_ok).performClick();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** How many note_use_log requests of that kind the server recorded for the unit. */
    public static int useLogs(StubServer server, String unitId, String kind) {
        int count = 0;
        for (String[] log : ReflectionHelpers.<List<String[]>>getField(server, "useLogs")) {
            if (log[1].equals(unitId) && log[2].equals(kind)) {
                count++;
            }
        }
        return count;
    }
}
