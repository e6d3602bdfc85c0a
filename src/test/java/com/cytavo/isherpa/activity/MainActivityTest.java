/*
 * Robolectric tests of MainActivity against the stub server, for a guest and for a member logged
 * in through TestSupport.login. Each test builds the activity through controller, which runs the
 * full setup lifecycle, and then waits on TestSupport.waitFor for the replies the activity fetched
 * to land in its views. Expected values are taken by posting the activity's own requests with
 * TestSupport.post and comparing them with what is shown. dialog finds the newest showing dialog
 * of a kind among ShadowDialog's list, and views finds views by id anywhere in a tree. The branch
 * tests change one condition each: a disconnected network, a banner endpoint that throws, or an
 * event reply held back through replaceEndpoint.
 */
package com.cytavo.isherpa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alrelix.constant.LoginManager;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.NoteDatabase;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.UserInfo;
import com.cytavo.isherpa.R;
import com.cytavo.isherpa.TestSupport;
import com.cytavo.isherpa.config.AppConfig;
import com.cytavo.isherpa.dialog.AlertPopupDialog;
import com.cytavo.isherpa.dialog.AttendanceCheckDialog;
import com.cytavo.isherpa.dialog.ManteauListDialog;
import com.cytavo.isherpa.dialog.MarketReviewDialog;
import com.cytavo.isherpa.dialog.PromotionDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The main screen's jobs, for a guest and for a member logged in as BaseActivity.doLogin leaves one. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so replaceEndpoint can reach its endpoint map, and used as the monitor that holds back
     * a reply in noEventPopupOverAnUpdatePrompt.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void noteAndQuizTabsMoveWithThePagerAndTheTabInUseIsKept() {
        // The login has to come before the build, because the member's layout is set up as the
        // activity is created.
        TestSupport.login("kim01");
        ActivityController<MainActivity> c = controller(new Intent(app, MainActivity.class));
        MainActivity main = c.get();
        // Each tab's button has the same id btn_base, so they are collected in tree order and
        // index 1 is the second tab.
        List<View> tabButtons = views(main.findViewById(android.R.id.tabhost), R.id.btn_base);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        ViewPager pager = main.findViewById(R.id.viewpager);

        // Pager and tabs are linked both ways: a tab click moves the pager, and a pager move
        // changes the current tab.
        tabButtons.get(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0); // a swipe back to the notes
        assertEquals(0, tabs.getCurrentTab());

        // pause and resume must not reset either one, so both stay on the notes tab the user left.
        c.pause().resume(); // back from another screen
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, tabs.getCurrentTab());

        pager.setCurrentItem(1);
        // recreate builds a new instance, which has to restore page 1 in both the pager and the
        // tab host.
        main = c.recreate().get(); // turned or brought back by the system
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(1, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
    }

    @Test
    public void guestsSeeJoinAndLoginAndMembersTheBanners() {
        // A guest sees the join and login row and no banner pager; a member sees the reverse.
        MainActivity main = start(new Intent(app, MainActivity.class));
        assertEquals(View.VISIBLE, main.findViewById(R.id.linear_user).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pager_banner).getVisibility());
        main.findViewById(R.id.btn_join).performClick();
        assertWebView(shadowOf(main).getNextStartedActivity(), ServerApi.memberJoinUrl, "join", R.string.milkt_join);
        main.findViewById(R.id.btn_loginout).performClick();
        assertWebView(shadowOf(main).getNextStartedActivity(), ServerApi.memberLoginUrl, "login", R.string.login);

        TestSupport.login("kim01");
        main = start(new Intent(app, MainActivity.class));
        assertEquals(View.GONE, main.findViewById(R.id.linear_user).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager_banner).getVisibility());
    }

    @Test
    public void bannersComeFromBannerListAdvanceByThemselvesAndOpenByTheirKind() throws Exception {
        TestSupport.login("kim01");
        MainActivity main = start(new Intent(app, MainActivity.class));
        ViewPager banners = main.findViewById(R.id.pager_banner);
        // The first wait is for the BannerList reply (four banners). The second is passed only if
        // the pager moves on by itself.
        TestSupport.waitFor(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 4);
        int first = banners.getCurrentItem();
        TestSupport.waitFor(() -> banners.getCurrentItem() != first);

        // The same BannerType request the activity sends gives the list to compare against. The
        // first three banners open WebViewActivity with the types and titles at the same index;
        // the fourth has an empty banner_kind and opens its link with ACTION_VIEW.
        JSONArray list = new JSONObject(TestSupport.post(ServerApi.bannerListUrl, "{\"BannerType\":\"NoteBanner\"}")).getJSONArray("data");
        String[] types = {"StudyTrace", "FreeLearning", "Event"};
        int[] titles = {R.string.study_mark, R.string.free_study, R.string.event};
        for (int i = 0; i < 4; i++) {
            JSONObject banner = list.getJSONObject(i);
            tapBanner(banners, i);
            Intent opened = shadowOf(main).getNextStartedActivity();
            if (i < 3) {
                assertWebView(opened, banner.getString("banner_link"), types[i], titles[i]);
            } else {
                assertEquals("", banner.getString("banner_kind"));
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals(banner.getString("banner_link"), opened.getDataString());
            }
        }
    }

    @Test
    public void theNoticeTickerFlipsTheFirstNoticesAndATapOpensOne() throws Exception {
        MainActivity main = start(new Intent(app, MainActivity.class));
        ViewFlipper flipper = main.findViewById(R.id.noticeViewFlipper);
        // The flipper gets one child per notice from a start 1, count 3 request, in reply order.
        TestSupport.waitFor(() -> flipper.getChildCount() == 3);
        JSONArray notices = new JSONObject(TestSupport.post(ServerApi.noticeListUrl, "{\"start\":\"1\",\"count\":\"3\"}"))
                .getJSONObject("data").getJSONArray("list");
        for (int i = 0; i < 3; i++) {
            assertEquals(notices.getJSONObject(i).getString("title"),
                    ((TextView) flipper.getChildAt(i).findViewById(R.id.txt_notice)).getText().toString());
        }
        assertEquals(0, flipper.getDisplayedChild());
        // the host's part: Robolectric's window never becomes visible, so the flipper is told it is
        flipper.dispatchWindowVisibilityChanged(View.VISIBLE);
        // Six seconds of main-looper time give exactly one flip here, so child 1 is shown
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, flipper.getDisplayedChild());

        // The tapped notice is the one on display, index 1, and its title, date and url travel as
        // the title, reg_date and url extras.
        flipper.getCurrentView().performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MyMenuGuideNoticeDetailActivity.class.getName(), opened.getComponent().getClassName());
        JSONObject notice = notices.getJSONObject(1);
        assertEquals(notice.getString("title"), opened.getStringExtra("title"));
        assertEquals(notice.getString("date"), opened.getStringExtra("reg_date"));
        assertEquals(notice.getString("url"), opened.getStringExtra("url"));
    }

    @Test
    public void theEventPopupShowsUntilHiddenWithDontShowAgain() {
        MainActivity main = start(new Intent(app, MainActivity.class));
        // The popup appears once its reply arrives, and its image loads after that, so each step
        // is waited for separately.
        TestSupport.waitFor(() -> dialog(PromotionDialog.class) != null);
        PromotionDialog popup = dialog(PromotionDialog.class);
        TestSupport.waitFor(() -> ((ImageView) popup.findViewById(R.id.iv_popup_image)).getDrawable() != null);
        // Ticking cb_check before closing is what keeps the popup from showing on the next start.
        popup.findViewById(R.id.cb_check).performClick();
        popup.findViewById(R.id.btn_close).performClick();
        assertFalse(popup.isShowing());

        // Clearing the shown dialogs keeps the first popup from being found by dialog() on the
        // second start.
        ShadowDialog.reset();
        main = start(new Intent(app, MainActivity.class));
        MainActivity second = main;
        // Waiting until the activity has stored eventBannerInfo means the reply has arrived, so an
        // absent popup shows it was hidden and not merely late.
        TestSupport.waitFor(() -> ReflectionHelpers.getField(second, "eventBannerInfo") != null);
        assertNull(dialog(PromotionDialog.class));
    }

    @Test
    public void attendanceIsRewardedOnceADay() {
        TestSupport.login("kim01");
        ActivityController<MainActivity> c = controller(new Intent(app, MainActivity.class));
        TextView count = c.get().findViewById(R.id.tv_manteau);
        // The member's count from the stub server, 9, must be shown before attendance changes it.
        TestSupport.waitFor(() -> "9".equals(count.getText().toString()));

        // Checking in raises the count by one, from 9 to 10, and stores the attendance flag as Y.
        confirmAttendance();
        TestSupport.waitFor(() -> "10".equals(count.getText().toString()));
        assertEquals("Y", BadgeStore.getInstance().getAttendanceCheckYN(app));

        // a flag left over from before today's check-in (e.g. made on another phone) asks again
        BadgeStore.getInstance().setAttendanceCheckYN(app, "N");
        // Cleared so dialog() finds the attendance dialog opened by the resume, not the one
        // already confirmed.
        ShadowDialog.reset();
        c.pause().resume();
        confirmAttendance();
        // The server refuses a second check-in for the day; the activity shows already_cape and
        // the count stays at 10.
        TestSupport.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.already_cape)));
        assertEquals("10", count.getText().toString());
    }

    @Test
    public void aReviewIsRewardedAndTheStorePageOpened() {
        TestSupport.login("kim01");
        MainActivity main = start(new Intent(app, MainActivity.class));
        TextView count = main.findViewById(R.id.tv_manteau);
        TestSupport.waitFor(() -> "9".equals(count.getText().toString()));
        // The review button opens the store page for this package and raises the count by three,
        // from 9 to 12.
        dialog(MarketReviewDialog.class).findViewById(R.id.btn_review).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        TestSupport.waitFor(() -> "12".equals(count.getText().toString()));
        assertEquals("Y", BadgeStore.getInstance().getMarketReviewYN(app));
    }

    @Test
    public void aReviewPutOffIsKeptWithoutTheStore() {
        // park03 is used here; putting the review off sets the flag to Y and starts no activity.
        TestSupport.login("park03");
        MainActivity main = start(new Intent(app, MainActivity.class));
        dialog(MarketReviewDialog.class).findViewById(R.id.btn_review_putOff).performClick();
        // Polled, because the flag is written only after the activity's request completes.
        TestSupport.waitFor(() -> "Y".equals(BadgeStore.getInstance().getMarketReviewYN(app)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theMangtoBadgeAndHistoryForAMemberAndALoginRequestForAGuest() throws Exception {
        TestSupport.login("kim01");
        MainActivity main = start(new Intent(app, MainActivity.class));
        TextView count = main.findViewById(R.id.tv_manteau);
        TestSupport.waitFor(() -> "9".equals(count.getText().toString()));
        // A member's tap opens the history dialog, whose rows, minus header views, must match the
        // three entries the server returns.
        main.findViewById(R.id.icon_manteau).performClick();
        TestSupport.waitFor(() -> dialog(ManteauListDialog.class) != null);
        ListView rows = dialog(ManteauListDialog.class).findViewById(R.id.lv_manteau_list);
        JSONArray history = new JSONObject(TestSupport.post(ServerApi.attendMangtoMyListUrl, "{\"user_id\":\"kim01\"}")).getJSONArray("data");
        assertEquals(3, history.length());
        assertEquals(history.length(), rows.getAdapter().getCount() - rows.getHeaderViewsCount());

        // After logout a fresh start shows "999+" in the count, and the tap asks to log in; OK
        // opens the login page.
        logout();
        main = start(new Intent(app, MainActivity.class));
        assertEquals("999+", ((TextView) main.findViewById(R.id.tv_manteau)).getText().toString());
        main.findViewById(R.id.icon_manteau).performClick();
        AlertPopupDialog ask = dialog(AlertPopupDialog.class);
        assertEquals(app.getString(R.string.login_request_dialog),
                ((TextView) ask.findViewById(R.id.tv_message)).getText().toString());
        ask.okButton.performClick();
        assertWebView(shadowOf(main).getNextStartedActivity(), ServerApi.memberLoginUrl, "login", R.string.login);
    }

    @Test
    public void studyTraceAndFreeLearningOpenWithTheMemberId() {
        // A guest's buttons open the list pages with no id; a member's have the member id appended
        // to studyTraceListUrl and tenDaysExperienceUrl.
        MainActivity main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btn_qna).performClick();
        assertWebView(shadowOf(main).getNextStartedActivity(), ServerApi.studyTraceListUrl, "StudyTrace", R.string.study_mark);

        TestSupport.login("kim01");
        main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btn_qna).performClick();
        assertWebView(shadowOf(main).getNextStartedActivity(), ServerApi.studyTraceListUrl + "kim01", "StudyTrace", R.string.study_mark);
        main.findViewById(R.id.btn_talk).performClick();
        assertWebView(shadowOf(main).getNextStartedActivity(), ServerApi.tenDaysExperienceUrl + "kim01", "FreeLearning", R.string.free_study);
    }

    @Test
    public void theMenuButtonOpensMyMenu() {
        MainActivity main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btn_meunu).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MyMenuActivity.class.getName(), opened.getComponent().getClassName());
        // The started MyMenuActivity must stay open after setup instead of finishing at once.
        assertFalse(Robolectric.buildActivity(MyMenuActivity.class, opened).setup().get().isFinishing());
    }

    @Test
    public void aPushsDeepLinkOpensItsPageOnStart() {
        TestSupport.login("kim01");
        // Each row holds the SEND_KIND, the pushed redirectUrl, the page expected in
        // WebViewActivity and its type. Only the experience page changes, gaining "?userId=kim01".
        String base = AppConfig.serverUrl + "/Mobile/Sibung3/Wview/";
        String[][] pushes = {
                {"WV_STUDY", base + "studyTrace/View.aspx?idx=1", base + "studyTrace/View.aspx?idx=1", "StudyTrace"},
                {"WV_EXPERIENCE", base + "Experience/frm_TendaysExperience.aspx", base + "Experience/frm_TendaysExperience.aspx?userId=kim01", "FreeLearning"},
                {"WV_EVENT", base + "EventNew/Event.aspx?idx=ev01", base + "EventNew/Event.aspx?idx=ev01", "Event"}};
        int[] titles = {R.string.study_mark, R.string.free_study, R.string.event};
        for (int i = 0; i < pushes.length; i++) {
            // what a tapped notification starts (MyFirebaseMessagingService's PendingIntent)
            Intent tapped = new Intent(app, NotificationProcessActivity.class)
                    .putExtra("redirectUrl", pushes[i][1]).putExtra("SEND_KIND", pushes[i][0]);
            NotificationProcessActivity process = Robolectric.buildActivity(NotificationProcessActivity.class, tapped).setup().get();
            // NotificationProcessActivity passes on an intent for MainActivity, and MainActivity,
            // once started with it, opens the pushed page.
            MainActivity main = start(shadowOf(process).getNextStartedActivity());
            assertWebView(shadowOf(main).getNextStartedActivity(), pushes[i][2], pushes[i][3], titles[i]);
        }
    }

    @Test
    public void everyReturnRefreshesTheFlagsFromLoginInfoAndTheCounts() throws Exception {
        TestSupport.login("kim01");
        ActivityController<MainActivity> c = controller(new Intent(app, MainActivity.class));
        TextView count = c.get().findViewById(R.id.tv_manteau);
        TestSupport.waitFor(() -> "9".equals(count.getText().toString()));

        // meanwhile, on the member's other phone: checked in and the review popup put off
        TestSupport.post(ServerApi.attendMangtoDataUrl, "{\"user_id\":\"kim01\"}");
        TestSupport.post(ServerApi.mangtoInsertUrl, "{\"user_id\":\"kim01\",\"MangtoType\":\"ReViewPutOff\"}");
        // The broadcasts are cleared after the badge count is set, so the first one left is the
        // badge update sent during the resume.
        BadgeStore.getInstance().setBadgeCount(app, 4); // a push arrived
        shadowOf(app).clearBroadcastIntents();

        c.pause().resume();
        // One check-in was recorded on the server, so after the resume both flags are Y and the
        // count reads 10.
        TestSupport.waitFor(() -> "Y".equals(BadgeStore.getInstance().getAttendanceCheckYN(app))
                && "Y".equals(BadgeStore.getInstance().getMarketReviewYN(app)) && "10".equals(count.getText().toString()));
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(4, badge.getIntExtra("badge_count", -1));
    }

    // ------------------------------------------------------------------ branches

    @Test
    public void offlineTheBannerAndThePageButtonsSayNetworkError() {
        TestSupport.login("kim01");
        // The shadow reports a disconnected Wi-Fi network, so the activity's network check fails
        // at start.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity main = start(new Intent(app, MainActivity.class));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.network_error)));
        assertDefaultBanner(main);

        ShadowToast.reset();
        main.findViewById(R.id.btn_qna).performClick();
        main.findViewById(R.id.btn_talk).performClick();
        // Each of the two page buttons gives its own network_error toast and starts nothing.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aFailedBannerReplyShowsTheDefaultBanner() throws Exception {
        TestSupport.login("kim01");
        // The replacement ignores the server's own handler and throws for every BannerList call.
        replaceEndpoint("BannerList.aspx", own -> {
            throw new IllegalStateException("banner store down"); // the server answers 500
        });
        MainActivity main = start(new Intent(app, MainActivity.class));
        TestSupport.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.banner_data_error)));
        assertDefaultBanner(main);
    }

    @Test
    public void noEventPopupOverAnUpdatePrompt() throws Exception {
        // Sets the installed app's versionCode to 103, which the test relies on to bring up the
        // update prompt from the stub's version reply.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 103;
        // the event's reply comes after the version's, which is asked first
        replaceEndpoint("event_banner_list.aspx", own -> {
            // Holds the event reply for up to a second on the server's monitor before passing the
            // request to the real handler.
            synchronized (server) {
                server.wait(1000); // lets the server answer the version meanwhile
            }
            return own.call();
        });
        MainActivity main = start(new Intent(app, MainActivity.class));
        TestSupport.waitFor(() -> main.updateDialog != null);
        // Two more seconds give the held event reply time to arrive; the update dialog must still
        // be showing with no promotion popup over it.
        long until = System.currentTimeMillis() + 2000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > until);
        assertTrue(main.updateDialog.isShowing());
        assertNull(dialog(PromotionDialog.class));
    }

    // ------------------------------------------------------------------ helpers

    private void logout() {
        // Logout clears the stored user and both LoginManager fields, so a new MainActivity starts
        // as a guest.
        NoteDatabase.getInstance(app).deleteUser();
        LoginManager.getInstance().setUserInfo(null);
        LoginManager.getInstance().setLoggedIn(false);
    }

    private ActivityController<MainActivity> controller(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The condition is already true, so this adds only the looper idling TestSupport.waitFor
        // does before it checks.
        TestSupport.waitFor(() -> true);
        return c;
    }

    private MainActivity start(Intent intent) {
        return controller(intent).get();
    }

    private void confirmAttendance() {
        AttendanceCheckDialog attend = dialog(AttendanceCheckDialog.class);
        // The attendance button opens an alert whose check_attend message is checked before OK
        // sends the check-in on.
        attend.findViewById(R.id.btn_attendance).performClick();
        AlertPopupDialog alert = dialog(AlertPopupDialog.class);
        assertEquals(app.getString(R.string.check_attend), ((TextView) alert.findViewById(R.id.tv_message)).getText().toString());
        alert.okButton.performClick();
    }

    private void tapBanner(ViewPager banners, int position) {
        // ViewPager keeps only the pages next to the current one attached, so the item is selected
        // first. The banner is then found by the Integer position the adapter stores as each
        // image's tag.
        banners.setCurrentItem(position);
        for (View v : views(banners, R.id.iv_item_banner)) {
            if (Integer.valueOf(position).equals(v.getTag())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no banner page " + position);
    }

    private void assertDefaultBanner(MainActivity main) {
        ViewPager banners = main.findViewById(R.id.pager_banner);
        // The fallback is a single page whose background comes from banner_pc; tapping it opens
        // DEFAULT_BANNER_LINK with ACTION_VIEW.
        assertEquals(1, banners.getAdapter().getCount());
        ImageView image = MainActivityTest.<ImageView>views(banners, R.id.iv_item_banner).get(0);
        // "drawable://" + img_banner_default is the id the adapter shows as banner_pc
        assertEquals(R.drawable.banner_pc, shadowOf(image.getBackground()).getCreatedFromResId());
        image.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(AppConfig.DEFAULT_BANNER_LINK, opened.getDataString());
    }

    private void assertWebView(Intent intent, String page, String type, int title) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(page, intent.getStringExtra("intro_page"));
        assertEquals(type, intent.getStringExtra("type"));
        assertEquals(app.getString(title), intent.getStringExtra("title"));
        // Besides the extras, the intent is started as a WebViewActivity to confirm it really
        // loads the same page.
        WebViewActivity opened = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(page, shadowOf((WebView) opened.findViewById(R.id.web_WebView)).getLastLoadedUrl());
    }

    /** The newest dialog of this kind that is showing, or null. */
    private static <T extends Dialog> T dialog(Class<T> kind) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the end so the newest match wins, and skips dialogs of that kind that have
        // already been dismissed.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (kind.isInstance(shown.get(i)) && shown.get(i).isShowing()) {
                return kind.cast(shown.get(i));
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> views(View root, int id) {
        // Depth-first, with a view listed before its children, so the order follows the layout.
        // The cast is unchecked, so the caller's type must match what the id holds.
        List<T> found = new ArrayList<T>();
        if (root.getId() == id) {
            found.add((T) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(MainActivityTest.<T>views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    /**
     * Receives the server's own handler as own, which it may call, delay or skip; what it returns
     * or throws becomes the endpoint's answer.
     */
    interface EndpointCall {
        Object handle(Callable<Object> own) throws Exception;
    }

    /** Puts call before the stub server's own handler of this protocol URL (its Endpoint interface). */
    private void replaceEndpoint(String name, EndpointCall call) throws Exception {
        // The private map, keyed by request path, is read by reflection, and the previous handler
        // is kept as own.
        Map<String, Object> endpoints = ReflectionHelpers.getField(server, "endpoints");
        String path = "/Mobile/Sibung3/protocol/" + name;
        Object own = endpoints.get(path);
        Class<?> type = Class.forName("stubserver.StubServer$Endpoint");
        // A proxy of the private Endpoint interface routes each call through call.handle.
        // setAccessible is needed to invoke the original non-public method on own with the same
        // arguments.
        endpoints.put(path, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            m.setAccessible(true);
            return call.handle(() -> m.invoke(own, args));
        }));
    }

}
