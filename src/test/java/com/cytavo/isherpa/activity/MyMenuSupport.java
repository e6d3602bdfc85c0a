package com.cytavo.isherpa.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.alrelix.constant.LoginManager;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.NoteDatabase;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.UserInfo;
import com.cytavo.isherpa.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the side-menu tests share: a login as doLogin leaves it, the browser's part, screens reached by the app's intents. */
final class MyMenuSupport {

    private MyMenuSupport() {
    }

    /** The member logged in as BaseActivity.doLogin leaves it (login_info reply), with the mangto count MainActivity keeps. */
    static UserInfo login(String id) {
        Context ctx = RuntimeEnvironment.getApplication();
        UserInfo base = new UserInfo();
        base.userid = id;
        UserInfo info = UserInfo.getUserInfoJson(base, post(ServerApi.loginInfoUrl, "data=" + enc("{\"user_id\":\"" + id + "\"}")));
        NoteDatabase.getInstance(ctx).insertUser(info);
        LoginManager.getInstance().setUserInfo(info);
        LoginManager.getInstance().setLoggedIn(true);
        BadgeStore.getInstance().setAdminEmail(ctx, info.admin_email);
        BadgeStore.getInstance().setAttendanceCheck(ctx, info.mAttendanceCheck);
        BadgeStore.getInstance().setMarketReviewCheck(ctx, info.mMarketReViewCheck);
        BadgeStore.getInstance().setMangToCount(ctx, info.reward);
        return info;
    }

    /** Starts the screen an activity asked for, with the intent it built. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The message of the AlertPopupDialog on top. */
    static String alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.tv_message)).getText().toString();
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
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    static String post(String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = c.getOutputStream();
                out.write(form.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            in.close();
            return bytes.toString("UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
