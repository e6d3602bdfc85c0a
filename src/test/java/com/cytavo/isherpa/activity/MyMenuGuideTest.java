package com.cytavo.isherpa.activity;

import static com.cytavo.isherpa.activity.MyMenuSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.TestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubserver.StubServer;

/** MyMenuGuideActivity: notices, the policy and guide pages, the FAQ and the inquiry mail. */
@RunWith(RobolectricTestRunner.class)
public class MyMenuGuideTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    private static MyMenuGuideActivity openGuide() {
        MyMenuActivity menu = Robolectric.buildActivity(MyMenuActivity.class).setup().get();
        menu.findViewById(R.id.mymenu_nonmember_study_btn2).performClick();
        return next(menu, MyMenuGuideActivity.class);
    }

    private static <T extends Activity> T row(MyMenuGuideActivity guide, int row, Class<T> type) {
        ((ListView) guide.findViewById(R.id.lv_list)).performItemClick(null, row, row);
        return next(guide, type);
    }

    /** The server's text changed since the app was built: its first entry of this list gets a new title. */
    private void serverRetitles(String key, String title) {
        JsonObject seed = ReflectionHelpers.getField(server, "seed");
        JsonArray list = key.equals("faq") ? seed.getAsJsonArray("faq") : seed.getAsJsonObject("policies").getAsJsonArray(key);
        list.get(0).getAsJsonObject().addProperty("title", title);
    }

    private static String firstTitle(Activity info) {
        TestSupport.waitFor(() -> ((LinearLayout) info.findViewById(R.id.linear_parent)).getChildCount() > 0);
        View first = ((LinearLayout) info.findViewById(R.id.linear_parent)).getChildAt(0);
        return ((TextView) first.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void noticesPagedAsTheListScrollsAndOpened() {
        MyMenuGuideNoticeActivity notices = row(openGuide(), 0, MyMenuGuideNoticeActivity.class);
        ListView list = notices.findViewById(R.id.lv_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 15);

        list.setSelection(14);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 20);
        assertEquals(2, notices.pageNo);

        list.performItemClick(null, 16, 16);
        Intent asked = shadowOf(notices).getNextStartedActivity();
        MyMenuGuideNoticeDetailActivity detail = Robolectric.buildActivity(MyMenuGuideNoticeDetailActivity.class, asked).setup().get();
        assertEquals(notices.notices.get(16).title, ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(notices.notices.get(16).url, shadowOf((WebView) detail.findViewById(R.id.web_WebView)).getLastLoadedUrl());
    }

    @Test
    public void policyPagesKeptForOfflineElseBundled() {
        serverRetitles("learning", "학습 순서 (개정)");
        MyMenuGuideActivity guide = openGuide();
        assertEquals("망토 적립", firstTitle(row(guide, 2, MyMenuGuideInfoActivity.class)));
        assertEquals("학습 순서 (개정)", firstTitle(row(guide, 3, MyMenuGuideInfoActivity.class)));

        server.stop();
        offline();
        assertEquals("학습 순서 (개정)", firstTitle(row(guide, 3, MyMenuGuideInfoActivity.class)));
        assertEquals("제1조 (목적)", firstTitle(row(guide, 1, MyMenuGuideInfoActivity.class)));
    }

    @Test
    public void faqGroupsOpenToAnswersWithTheSameFallBacks() {
        serverRetitles("member_policy", "제1조 (목적) 개정");
        MyMenuGuideActivity guide = openGuide();
        assertEquals("제1조 (목적) 개정", firstTitle(row(guide, 1, MyMenuGuideInfoActivity.class)));
        serverRetitles("faq", "망토는 어디에 쓰나요?");
        ExpandableListView faq = row(guide, 4, MyMenuGuideFAQActivity.class).findViewById(R.id.elv_list);
        TestSupport.waitFor(() -> faq.getExpandableListAdapter() != null);
        assertEquals("Q1. 망토는 어디에 쓰나요?", text(faq.getAdapter().getView(0, null, faq)));

        faq.performItemClick(null, 0, faq.getAdapter().getItemId(0));
        assertTrue(faq.isGroupExpanded(0));
        assertEquals(((com.alrelix.vo.FaqChildVO) faq.getExpandableListAdapter().getChild(0, 0)).content,
                text(faq.getAdapter().getView(1, null, faq)));

        server.stop();
        ExpandableListView offline = row(guide, 4, MyMenuGuideFAQActivity.class).findViewById(R.id.elv_list);
        TestSupport.waitFor(() -> offline.getExpandableListAdapter() != null);
        assertEquals("Q1. 망토는 어디에 쓰나요?", text(offline.getAdapter().getView(0, null, offline)));
    }

    @Test
    public void faqBundledWhenNeverLoaded() {
        server.stop();
        ExpandableListView faq = row(openGuide(), 4, MyMenuGuideFAQActivity.class).findViewById(R.id.elv_list);
        TestSupport.waitFor(() -> faq.getExpandableListAdapter() != null);
        assertEquals("Q1. 망토는 어떻게 모으나요?", text(faq.getAdapter().getView(0, null, faq)));
    }

    @Test
    public void inquiryMailGoesToTheAdminAddressKeptAtLogin() {
        login("kim01");
        MyMenuGuideActivity guide = openGuide();
        guide.findViewById(R.id.btn_email).performClick();
        Intent mail = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@isherpa.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.tv_vw_tl)).getText().toString();
    }
}
