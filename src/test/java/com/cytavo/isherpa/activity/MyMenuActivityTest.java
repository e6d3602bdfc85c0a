/*
 * Drives MyMenuActivity in Robolectric against the test server that setUp starts. It checks the
 * header for a member and for a guest, the join, member-edit and login web pages, and logout. The
 * web flows post each form to the server themselves, then pass the server's reply to the page's
 * JavaScript bridge on the bridge thread, in place of the page's own script. Each screen is
 * reached by a click, and the activity that click started is taken with next, so the clicks must
 * run in the order written. For member cases, login must come before the menu is built.
 */
package com.cytavo.isherpa.activity;

import static com.cytavo.isherpa.activity.MyMenuSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alrelix.constant.*;
import com.alrelix.database.*;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.NoteUnitItemVo;
import com.cytavo.isherpa.*;
import com.facebook.appevents.AppEventsLogger;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** MyMenuActivity: the header, join, member edit, login, logout and the study room for a guest. */
@RunWith(RobolectricTestRunner.class)
public class MyMenuActivityTest {

    @Before
    public void setUp() {
        // Every test posts to the server or loads pages from it, so the server has to be running
        // before any screen is built.
        TestSupport.startServer();
    }

    /**
     * Returns the object the WebView registered under the script name "android", cast to
     * WebViewActivity.JsBridge, so a test can call completeJoin, completeEdit or completeLogin
     * directly.
     */
    private static WebViewActivity.JsBridge bridge(WebView view) {
        return (WebViewActivity.JsBridge) shadowOf(view).getJavascriptInterface("android");
    }

    @Test
    public void memberHeaderReachedFromMainMenu() {
        login("kim01");
        // checked in after the login (reward 9): the main screen keeps the count, 10
        post(ServerApi.attendMangtoDataUrl, "data=" + enc("{\"user_id\":\"kim01\"}"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until BadgeStore holds the new count, so the menu built next reads 10 and not an
        // earlier value.
        TestSupport.waitFor(() -> "10".equals(BadgeStore.getInstance().getMangtoCount(main)));
        main.findViewById(R.id.btn_meunu).performClick();
        MyMenuActivity menu = next(main, MyMenuActivity.class);

        // The whole text must match exactly, and the span offsets below are cut from this same
        // string.
        String message = "민준짱님, 지금까지 모은 망토는 10개 입니다.";
        assertEquals(message, text(menu, R.id.tv_message));
        Spanned shown = (Spanned) ((TextView) menu.findViewById(R.id.tv_message)).getText();
        // Takes the first colored span; the header is expected to carry at least one.
        ForegroundColorSpan red = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        // The colored range must cover exactly the count: in this message its start and end
        // offsets fall on the two digits of "10".
        assertEquals("10", message.substring(shown.getSpanStart(red), shown.getSpanEnd(red)));
        // iv_plus is shown only to a member; it is the control that opens the profile screen.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.iv_plus).getVisibility());
        // A single concatenated compare checks both labels: for a member, the first button edits
        // and the second logs out.
        assertEquals(menu.getString(R.string.edit_student_info) + menu.getString(R.string.logout),
                text(menu, R.id.btn_select01) + text(menu, R.id.btn_select02));
        // The default photo resource shows that this member has no uploaded photo yet.
        assertEquals(R.drawable.profile_photo_default_2,
                shadowOf(menu.findViewById(R.id.iv_myimage).getBackground()).getCreatedFromResId());
    }

    @Test
    public void guestHeaderAndStudyRoomAsksForLogin() {
        // There is no login call, so the menu opens as a guest.
        MyMenuActivity menu = openMenu();
        assertEquals(menu.getString(R.string.not_login_notice), text(menu, R.id.tv_message));
        assertEquals(View.GONE, menu.findViewById(R.id.iv_plus).getVisibility());
        assertEquals(menu.getString(R.string.siboong_join), text(menu, R.id.btn_select01));

        // For a guest, the study room button shows the login dialog and starts no activity.
        menu.findViewById(R.id.mymenu_nonmember_study_btn).performClick();
        assertEquals(menu.getString(R.string.login_dialog), alertText());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void joinPageCompletes() throws Exception {
        MyMenuActivity menu = openMenu();
        // For a guest, btn_select01 is the join button.
        menu.findViewById(R.id.btn_select01).performClick();
        WebView view = next(menu, WebViewActivity.class).findViewById(R.id.web_WebView);
        assertEquals(ServerApi.memberJoinUrl, shadowOf(view).getLastLoadedUrl());

        // Posts the join form directly, the same way the page would submit it.
        String page = post(ServerApi.memberJoinUrl, "user_id=jung05&password=pw55&password2=pw55&user_name=" + enc("정하나")
                + "&nick_name=" + enc("하나둘") + "&grade_code=M2&local_a_code=11&local_b_code=11680");
        // The server's reply calls completeJoin(), so the test then calls it on the bridge.
        assertTrue(page.contains("completeJoin()"));
        onBridgeThread(bridge(view)::completeJoin);
        assertTrue(AppEventsLogger.loggedEvents.contains("m_join_Complete"));
    }

    @Test
    public void memberEditChecksPasswordThenSaves() throws Exception {
        login("kim01");
        MyMenuActivity menu = openMenu();
        // For a member, the same btn_select01 opens member edit. It loads the check URL with
        // memberId as a query, while the edit URL below has the id appended directly.
        menu.findViewById(R.id.btn_select01).performClick();
        WebViewActivity web = next(menu, WebViewActivity.class);
        WebView view = web.findViewById(R.id.web_WebView);
        assertEquals(ServerApi.memberEditCheckUrl + "?memberId=kim01", shadowOf(view).getLastLoadedUrl());

        // First step: the password check. The argument the reply passes to completeEdit is taken
        // out and given to the bridge.
        String checked = bridgeArg(post(ServerApi.memberEditCheckUrl, "memberId=kim01&password=pass1234"), "completeEdit");
        onBridgeThread(() -> bridge(view).completeEdit(checked));
        // After a passed check, the bridge moves the page to the edit form for this member.
        TestSupport.waitFor(() -> (ServerApi.memberEditUrl + "kim01").equals(shadowOf(view).getLastLoadedUrl()));

        String saved = bridgeArg(post(ServerApi.memberEditUrl + "kim01",
                "memberId=kim01&user_name=" + enc("김민준") + "&nick_name=" + enc("민준이") + "&grade_code=M2"), "completeEdit");
        // Second step: the save result shows an alert, and confirming it finishes the web
        // activity.
        onBridgeThread(() -> bridge(view).completeEdit(saved));
        TestSupport.waitFor(() -> "회원 정보가 수정되었습니다.".equals(alertText()));
        alertOk();
        assertTrue(web.isFinishing());
    }

    @Test
    public void loginPageLogsInAndOpensMain() throws Exception {
        MyMenuActivity menu = openMenu();
        // For a guest, btn_select02 is login; for a member it is logout.
        menu.findViewById(R.id.btn_select02).performClick();
        WebViewActivity web = next(menu, WebViewActivity.class);
        WebView view = web.findViewById(R.id.web_WebView);
        assertEquals(ServerApi.memberLoginUrl, shadowOf(view).getLastLoadedUrl());

        String arg = bridgeArg(post(ServerApi.memberLoginUrl, "user_id=park03&password=pass0000&auto_login=Y"), "completeLogin");
        onBridgeThread(() -> bridge(view).completeLogin(arg));
        // completeLogin stores the user asynchronously, so the test waits for the stored user
        // before checking LoginManager.
        TestSupport.waitFor(() -> NoteDatabase.getInstance(web).getUser() != null);
        assertTrue(LoginManager.getInstance().isLoggedIn());
        assertEquals("park03", LoginManager.getInstance().getUserInfo().userid);
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClosesEveryScreenAndShowsIntro() {
        login("kim01");
        // Gives the session a note unit, so the test can check that logout clears it.
        AppSession.getInstance().setNoteUnitItem(new NoteUnitItemVo());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_meunu).performClick();
        MyMenuActivity menu = next(main, MyMenuActivity.class);
        // Opens the guide as well, so three screens are open: main, menu and guide. Logout must
        // finish all three.
        menu.findViewById(R.id.mymenu_nonmember_study_btn2).performClick();
        MyMenuGuideActivity guide = next(menu, MyMenuGuideActivity.class);

        menu.findViewById(R.id.btn_select02).performClick();
        assertEquals(menu.getString(R.string.logout_request), alertText());
        alertOk();
        // Both the stored user and the login state must be cleared.
        assertFalse(NoteDatabase.getInstance(menu).hasUser() || LoginManager.getInstance().isLoggedIn());
        assertNull(LoginManager.getInstance().getUserInfo());
        assertNull(AppSession.getInstance().getNoteUnitItem());
        assertTrue(main.isFinishing() && menu.isFinishing() && guide.isFinishing());
        assertEquals(IntroActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
