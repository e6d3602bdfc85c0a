/*
 * Tests the guide screen reached from the menu: paging and detail of notices, policy and guide
 * pages with their offline fallbacks, the FAQ list, and the inquiry mail. Before a screen loads,
 * tests change titles in the server's seed data through reflection, so a server title can be told
 * apart from bundled text. Stopping the server then shows which text is kept for offline use.
 * openGuide sets the guide field that row reads, so it must be called before row, page or faq.
 */
package com.cytavo.isherpa.activity;

import static com.cytavo.isherpa.activity.MyMenuSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.alrelix.vo.FaqChildVO;
import com.cytavo.isherpa.*;
import com.google.gson.JsonObject;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubserver.StubServer;

/** MyMenuGuideActivity: notices, the policy and guide pages, the FAQ and the inquiry mail. */
@RunWith(RobolectricTestRunner.class)
public class MyMenuGuideTest {

    /**
     * Kept so that tests can edit its seed data and stop it.
     */
    private StubServer server;
    private MyMenuGuideActivity guide;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    private MyMenuGuideActivity openGuide() {
        MyMenuActivity menu = openMenu();
        menu.findViewById(R.id.mymenu_nonmember_study_btn2).performClick();
        return guide = next(menu, MyMenuGuideActivity.class);
    }

    /**
     * Clicks a guide row, using its position as the id too, and returns the activity it started.
     * Row 0 is notices, rows 1 to 3 are policy or guide pages, and row 4 is the FAQ.
     */
    private <T extends Activity> T row(int row, Class<T> type) {
        ((ListView) guide.findViewById(R.id.lv_list)).performItemClick(null, row, row);
        return next(guide, type);
    }

    /** The server's text changed since the app was built: the first entry of this list gets a new title. */
    private void serverRetitles(String list, String title) {
        // The FAQ list sits at the top level of the seed, and policy lists sit under "policies".
        // This must run before the screen loads.
        JsonObject seed = ReflectionHelpers.getField(server, "seed");
        JsonObject lists = list.equals("faq") ? seed : seed.getAsJsonObject("policies");
        lists.getAsJsonArray(list).get(0).getAsJsonObject().addProperty("title", title);
    }

    /** The first title a policy or guide page shows. */
    private String page(int row) {
        LinearLayout parent = row(row, MyMenuGuideInfoActivity.class).findViewById(R.id.linear_parent);
        // The page fills linear_parent asynchronously, so this waits for the first child before
        // reading its title.
        TestSupport.waitFor(() -> parent.getChildCount() > 0);
        return ((TextView) parent.getChildAt(0).findViewById(R.id.tv_title)).getText().toString();
    }

    private ExpandableListView faq() {
        ExpandableListView faq = row(4, MyMenuGuideFAQActivity.class).findViewById(R.id.elv_list);
        // The FAQ adapter is set only after loading, hence the wait.
        TestSupport.waitFor(() -> faq.getExpandableListAdapter() != null);
        return faq;
    }

    private static String rowText(ExpandableListView list, int row) {
        // Positions are flat, so group rows and child rows share one index: after group 0 expands,
        // position 1 is its first child.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.tv_vw_tl)).getText().toString();
    }

    @Test
    public void noticesPagedAsTheListScrollsAndOpened() {
        openGuide();
        MyMenuGuideNoticeActivity notices = row(0, MyMenuGuideNoticeActivity.class);
        ListView list = notices.findViewById(R.id.lv_list);
        // The first page holds 15 notices.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 15);

        // Selecting the last row and idling the main looper for a second lets the list react to
        // the scroll. The test then expects a second page, which brings the total to 20.
        list.setSelection(14);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 20);

        // Row 16 comes from the second page.
        list.performItemClick(null, 16, 16);
        Intent asked = shadowOf(notices).getNextStartedActivity();
        // The detail screen is built from the intent the list started, because Robolectric does
        // not launch started activities itself.
        Activity detail = Robolectric.buildActivity(MyMenuGuideNoticeDetailActivity.class, asked).setup().get();
        assertEquals(notices.notices.get(16).title, text(detail, R.id.tv_title));
        assertEquals(notices.notices.get(16).url, shadowOf((WebView) detail.findViewById(R.id.web_WebView)).getLastLoadedUrl());
    }

    @Test
    public void policyPagesKeptForOfflineElseBundled() {
        serverRetitles("learning", "학습 순서 (개정)");
        openGuide();
        // Row 2 was not retitled, so it shows its default title.
        assertEquals("망토 적립", page(2));
        // The new title shows that page 3 came from the server.
        assertEquals("학습 순서 (개정)", page(3));

        // With the server down and offline set, page 3 keeps the retitled copy from its earlier
        // load. Page 1 was never loaded in this test, so it shows the bundled text.
        server.stop();
        offline();
        assertEquals("학습 순서 (개정)", page(3));
        assertEquals("제1조 (목적)", page(1));
    }

    @Test
    public void faqGroupsOpenToAnswersWithTheSameFallBacks() {
        serverRetitles("member_policy", "제1조 (목적) 개정");
        serverRetitles("faq", "망토는 어디에 쓰나요?");
        openGuide();
        assertEquals("제1조 (목적) 개정", page(1));
        ExpandableListView faq = faq();
        // Group rows show "Q1. " followed by the question title.
        assertEquals("Q1. 망토는 어디에 쓰나요?", rowText(faq, 0));
        // A click on flat position 0 expands group 0.
        faq.performItemClick(null, 0, faq.getAdapter().getItemId(0));
        assertTrue(faq.isGroupExpanded(0));
        assertEquals(((FaqChildVO) faq.getExpandableListAdapter().getChild(0, 0)).content, rowText(faq, 1));

        // With the server down, a newly opened FAQ still shows the question kept from the load
        // above.
        server.stop();
        assertEquals("Q1. 망토는 어디에 쓰나요?", rowText(faq(), 0));
    }

    @Test
    public void faqBundledWhenNeverLoaded() {
        // The server is stopped before anything loads, so the first question comes from the
        // bundled list.
        server.stop();
        openGuide();
        assertEquals("Q1. 망토는 어떻게 모으나요?", rowText(faq(), 0));
    }

    @Test
    public void inquiryMailGoesToTheAdminAddressKeptAtLogin() {
        login("kim01");
        openGuide().findViewById(R.id.btn_email).performClick();
        Intent mail = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail must use ACTION_SEND, with exactly one recipient: the admin address.
        assertArrayEquals(new String[]{"help@isherpa.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
