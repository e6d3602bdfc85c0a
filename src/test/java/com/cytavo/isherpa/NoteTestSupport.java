package com.cytavo.isherpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrelix.constant.LoginManager;
import com.alrelix.database.NoteDatabase;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.UserInfo;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import org.robolectric.shadows.ShadowDialog;

/** What the note tests share: a member logged in as BaseActivity.doLogin leaves it, and view lookups. */
public final class NoteTestSupport {

    private NoteTestSupport() {
    }

    /** Asks login_info for the member and keeps the reply as doLogin does (user row, LoginManager). */
    public static UserInfo login(String userId) {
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
        NoteDatabase db = NoteDatabase.getInstance(app);
        if (db.hasUser()) {
            db.deleteUser();
        }
        db.insertUser(info);
        LoginManager.getInstance().setUserInfo(info);
        LoginManager.getInstance().setLoggedIn(true);
        return info;
    }

    /** As TestSupport.waitFor, letting the app's clock run on (its timers fire) while it waits. */
    public static void waitAsTimePasses(Callable<Boolean> condition) {
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }

    /** The dialog shown last, and its message when it is the app's AlertPopupDialog. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
    }

    /** The first view with that id under the activity's window, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, int id) {
        return (T) find(activity.getWindow().getDecorView(), id);
    }

    public static View find(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
