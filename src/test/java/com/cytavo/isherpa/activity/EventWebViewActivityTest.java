/*
 * Robolectric tests that start EventWebViewActivity directly with the intro_page, title and type
 * extras its onCreate reads, then act as its page by calling the "android" JavaScript bridge and
 * checking what the WebView loads, which screen starts and whether the activity finishes. setUp
 * starts the stub server before each test. fetch plays the browser and sends a GET or form POST to
 * that server. argument takes from the reply the string the page would pass to a bridge method,
 * and that string is then handed to the bridge through WebViewActivityTest's calling and fromPage
 * helpers.
 */
package com.cytavo.isherpa.activity;

import static com.cytavo.isherpa.activity.WebViewActivityTest.BASE;
import static com.cytavo.isherpa.activity.WebViewActivityTest.calling;
import static com.cytavo.isherpa.activity.WebViewActivityTest.fromPage;
import static com.cytavo.isherpa.activity.WebViewActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.alrelix.constant.LoginManager;
import com.alrelix.protocol.ServerApi;
import com.cytavo.isherpa.R;
import com.cytavo.isherpa.TestSupport;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * EventWebViewActivity, started with the extras its onCreate reads: nothing in the app opens it (every
 * event link opens WebViewActivity with type "Event").
 */
@RunWith(RobolectricTestRunner.class)
public class EventWebViewActivityTest {
    /**
     * The event page under the stub server's base; it is loaded as intro_page and later pushed
     * onto the WebView history so the back key has a page to return to.
     */
    private static final String EVENT = BASE + "/Mobile/Sibung3/Wview/EventNew/Event.aspx?idx=ev01";

    @Before
    public void setUp() {
        // The member-edit and login tests post real forms to this server, and the activity's own
        // requests go to it too.
        TestSupport.startServer();
    }

    /** The browser's part: GET a page or POST its form. */
    static String fetch(String url, String form) throws Exception {
        // With no form this stays a GET; setDoOutput(true) makes HttpURLConnection send a POST
        // instead.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            // The body is written as given, for example "memberId=kim01&password=pass1234", with
            // no content type set.
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws from getInputStream on an error status, so a failing page fails
        // the test instead of returning an error body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static EventWebViewActivity open(String page, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventWebViewActivity.class)
                .putExtra("intro_page", page).putExtra("title", "이벤트").putExtra("type", type);
        // setup() runs create, start and resume, so the WebView has already been told to load
        // intro_page when this returns.
        return Robolectric.buildActivity(EventWebViewActivity.class, intent).setup().get();
    }

    private static EventWebViewActivity.WebAppInterface bridge(EventWebViewActivity a) {
        // The page's script reaches the activity under the name "android", so this is the object
        // the page calls; the cast ties the test to the nested WebAppInterface class.
        return (EventWebViewActivity.WebAppInterface) shadowOf(web(a)).getJavascriptInterface("android");
    }

    /** The argument the page's reply passes to the bridge method. */
    private static String argument(String html, String method) {
        // Captures the single-quoted argument of the first call to method; for a reply containing
        // completeEdit('ok') and method "completeEdit" the group is "ok". The method name goes
        // into the pattern unescaped, so it must be a plain identifier.
        Matcher m = Pattern.compile(method + "\\('([^']*)'\\)").matcher(html);
        // The whole reply is the failure message, so a page without the call shows what came back.
        assertTrue(html, m.find());
        return m.group(1).replace("\\'", "'");
    }

    @Test
    public void pageBackAndBridge() throws Exception {
        // kim01 is logged in before the activity starts, so the bridge answers with that id.
        WebViewActivityTest.member("kim01", "M1");
        EventWebViewActivity ewv = open(EVENT, null);
        WebView web = web(ewv);
        assertEquals("이벤트", ((TextView) ewv.findViewById(R.id.tv_toptitle)).getText().toString());
        assertEquals(EVENT, shadowOf(web).getLastLoadedUrl());

        // GetUserid answers by loading a javascript: URL that calls mf_SetUserid on the page,
        // whereas the next two bridge methods return their value directly.
        fromPage(calling(() -> bridge(ewv).GetUserid()));
        assertEquals("javascript:mf_SetUserid('kim01')", shadowOf(web).getLastLoadedUrl());
        assertEquals("Y", fromPage(() -> bridge(ewv).mf_CertificationYn()));
        assertEquals("kim01", fromPage(() -> bridge(ewv).mf_CertificationUser()));

        // false keeps the login page inside this WebView; true means the activity took the URL
        // itself and started a viewer for it, checked on the next line.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ServerApi.memberLoginUrl));
        // a page elsewhere opens in the browser, outside the page's bridge
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/page"));
        assertEquals("http://elsewhere.example/page", shadowOf(ewv).getNextStartedActivity().getDataString());
        // With two entries the first back key goes back inside the WebView to EVENT; the second,
        // with no history left, finishes the activity.
        shadowOf(web).pushEntryToHistory(EVENT);
        shadowOf(web).pushEntryToHistory(ServerApi.memberLoginUrl); // a link of the page
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        ewv.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(EVENT, web.getUrl());
        ewv.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(ewv.isFinishing());

        // A fresh activity is needed, because the first one is already finishing.
        EventWebViewActivity other = open(EVENT, null);
        // PageMove hands the page to WebViewActivity with the given type and closes this screen.
        fromPage(calling(() -> bridge(other).PageMove(ServerApi.studyTraceListUrl + "kim01", "StudyTrace", "공부흔적")));
        assertTrue(other.isFinishing());
        Intent moved = shadowOf(other).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), moved.getComponent().getClassName());
        assertEquals("StudyTrace", moved.getStringExtra("type"));
    }

    @Test
    public void memberEditResults() throws Exception {
        WebViewActivityTest.member("kim01", "M1");
        String check = ServerApi.memberEditCheckUrl + "?memberId=kim01";
        EventWebViewActivity ewv = open(check, "member_edit");
        // The right password makes the check page's reply call completeEdit, and its argument
        // sends the WebView to memberEditUrl plus the member id.
        String right = argument(fetch(ServerApi.memberEditCheckUrl, "memberId=kim01&password=pass1234"), "completeEdit");
        fromPage(calling(() -> bridge(ewv).completeEdit(right)));
        assertEquals(ServerApi.memberEditUrl + "kim01", shadowOf(web(ewv)).getLastLoadedUrl());

        // memberEditUrl ends in "?memberId=" (the id is appended above), so it is stripped here to
        // post the edit form to the bare page.
        String saved = argument(fetch(ServerApi.memberEditUrl.replace("?memberId=", ""),
                "memberId=kim01&user_name=Kim&nick_name=kimmy&grade_code=M2"), "completeEdit");
        fromPage(calling(() -> bridge(ewv).completeEdit(saved)));
        // The saved reply shows a dialog whose OK button finishes the activity.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
        assertEquals("회원 정보가 수정되었습니다.", message.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(ewv.isFinishing());
    }

    @Test
    public void loginFromPage() throws Exception {
        EventWebViewActivity ewv = open(ServerApi.memberLoginUrl, null);
        String login = argument(fetch(ServerApi.memberLoginUrl, "user_id=kim01&password=pass1234&auto_login=Y"), "completeLogin");
        fromPage(calling(() -> bridge(ewv).completeLogin(login)));
        // The next screen may start only after the bridge call has returned, so the test polls for
        // it before checking LoginManager and the started MainActivity.
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("kim01", LoginManager.getInstance().getUserInfo().userid);
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
