package com.cytavo.isherpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.alrelix.constant.LoginManager;
import com.alrelix.database.NoteDatabase;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.UserInfo;

import org.robolectric.RuntimeEnvironment;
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

    /** Asks login_info for the member and keeps the reply as doLogin does (user row, LoginManager). */
    public static void login(String userId) {
        Application app = RuntimeEnvironment.getApplication();
        UserInfo base = new UserInfo();
        base.userid = userId;
        base.isAutoLogin = true;
        final String[] reply = {null};
        ServerApi.getInstance().requestLoginInfo(app, base, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = msg.obj.toString();
            }
        });
        TestSupport.waitFor(() -> reply[0] != null);
        UserInfo info = UserInfo.getUserInfoJson(base, reply[0]);
        NoteDatabase.getInstance(app).insertUser(info);
        LoginManager.getInstance().setUserInfo(info);
        LoginManager.getInstance().setLoggedIn(true);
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

    /** The message of the app's AlertPopupDialog shown last. */
    public static String message() {
        return ((TextView) dialog().findViewById(R.id.tv_message)).getText().toString();
    }

    public static void ok() {
        dialog().findViewById(R.id.btn_ok).performClick();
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
