package com.cytavo.isherpa.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.alrelix.constant.LoginManager;
import com.alrelix.database.*;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.UserInfo;
import com.cytavo.isherpa.TestSupport;
import com.cytavo.isherpa.R;

import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.regex.*;

/** What the side-menu tests share: a login as doLogin leaves it, screens reached by the app's intents, the browser's part. */
final class MyMenuSupport {

    private MyMenuSupport() {
    }

    /** The member logged in as BaseActivity.doLogin leaves it (login_info reply), with the mangto count MainActivity keeps. */
    static UserInfo login(String id) {
        Context ctx = RuntimeEnvironment.getApplication();
        UserInfo info = TestSupport.login(id);
        BadgeStore.getInstance().setMangToCount(ctx, info.reward);
        return info;
    }

    /** MyMenuActivity as MainActivity's menu button starts it. */
    static MyMenuActivity openMenu() {
        return Robolectric.buildActivity(MyMenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyMenuActivity.class)).setup().get();
    }

    /** Starts the screen an activity asked for, with the intent it built. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The message of the AlertPopupDialog on top, null when none shows. */
    static String alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(R.id.tv_message);
        return message == null ? null : message.getText().toString();
    }

    static void alertOk() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    /** Runs a bridge call on a thread of its own, as the WebView's JavaBridge thread calls it. */
    static void onBridgeThread(Runnable call) throws InterruptedException {
        Thread t = new Thread(call, "JavaBridge");
        t.start();
        t.join();
    }

    /** The single-quoted argument a page passes to android.fn(...). */
    static String bridgeArg(String html, String fn) {
        Matcher m = Pattern.compile(fn + "\\('([^']*)'\\)").matcher(html);
        if (!m.find()) throw new AssertionError(fn + " not called by the page: " + html);
        return m.group(1).replace("<\\/", "</").replace("\\\\", "\\");
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String post(String url, String form) {
        return new String(fetch(url, form), StandardCharsets.UTF_8);
    }

    /** The body of a GET (form null) or of a form POST. */
    static byte[] fetch(String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (form != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(bytes);
            }
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
