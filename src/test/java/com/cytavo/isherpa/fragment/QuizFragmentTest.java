/*
 * Checks the quiz tab of MainActivity. For a member of grade M1, the quiz grid fills from the
 * server, and tapping a quiz logs an access on the server and opens a WebViewActivity on the quiz
 * page. For a guest, or a grade the server has no quizzes for, the empty view shows instead. It
 * logs in through WebViewActivityTest.member and reads the server's quizAccess list by reflection
 * to find the access record.
 */
package com.cytavo.isherpa.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.TestSupport;
import com.cytavo.isherpa.activity.MainActivity;
import com.cytavo.isherpa.activity.WebViewActivity;
import com.cytavo.isherpa.activity.WebViewActivityTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The quiz tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class QuizFragmentTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    /** The main screen, and the quiz tab's view once the pager has made it. */
    private static View quizTab(MainActivity main) {
        // The quiz fragment and its view may not exist right after setup, so the test waits until
        // both do. The throw is reached only if no QuizFragment is found after that wait.
        TestSupport.waitFor(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof QuizFragment && f.getView() != null));
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof QuizFragment) return f.getView();
        }
        throw new AssertionError();
    }

    @Test
    public void memberQuizzesOpenQuizPage() {
        WebViewActivityTest.member("kim01", "M1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = quizTab(main);
        GridView grid = tab.findViewById(R.id.grid_note_list);
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        assertEquals(4, grid.getAdapter().getCount()); // the four quizzes of grade M1
        assertEquals(View.GONE, tab.findViewById(R.id.linear_no_data).getVisibility());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("국어 퀴즈", ((TextView) first.findViewById(R.id.tv_subject_name)).getText().toString());

        // Earlier started activities are cleared so that the next one read is the quiz page.
        shadowOf(main).clearNextStartedActivities();
        grid.performItemClick(first, 0, 0);
        // quizAccess is a private field of the server, read by reflection. Each entry is an array
        // holding the user id and then the quiz id.
        List<String[]> access = ReflectionHelpers.getField(server, "quizAccess");
        // The test polls for the kim01, q101 entry because the access is logged only after the tap
        // has been handled.
        TestSupport.waitFor(() -> access.stream().anyMatch(a -> a[0].equals("kim01") && a[1].equals("q101")));
        Intent quiz = shadowOf(main).getNextStartedActivity();
        assertEquals("quiz", quiz.getStringExtra("type"));
        assertEquals("국어 퀴즈", quiz.getStringExtra("title"));
        // The page URL carries the quiz id and the user id as query parameters.
        assertTrue(quiz.getStringExtra("intro_page").contains("Quiz.aspx?id=q101&userId=kim01"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, quiz).setup().get();
        // The quiz type uses a layout without tv_toptitle, so findViewById returns null.
        assertNull(page.findViewById(R.id.tv_toptitle)); // the quiz page has no title bar
        assertEquals(quiz.getStringExtra("intro_page"), shadowOf((WebView) page.findViewById(R.id.web_WebView)).getLastLoadedUrl());
    }

    @Test
    public void emptyViewForGuestOrNoQuizzes() throws Exception {
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The guest's empty view is checked straight away, without waiting for the server.
        assertEquals(View.VISIBLE, quizTab(guest).findViewById(R.id.linear_no_data).getVisibility());

        WebViewActivityTest.member("han05", "H1"); // a high-school member: no quizzes for the grade
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = quizTab(main);
        // For grade H1 the empty view turns visible only after the server answers, so the test
        // waits; the grid is left with no adapter.
        TestSupport.waitFor(() -> tab.findViewById(R.id.linear_no_data).getVisibility() == View.VISIBLE);
        assertNull(((GridView) tab.findViewById(R.id.grid_note_list)).getAdapter());
    }
}
