/*
 * Sends ServerApi requests to the stub server and parses the bodies with the vo classes, following
 * each screen's round trip. The cases are: login for a normal member, a member who must change the
 * password, and an unknown id; notice pages merged into one list; a lecture selection saved and
 * read again; and the attendance reward asked for twice. body waits through HttpRequestTest.reply
 * and takes the message's obj as text, so each call blocks until the server answers.
 */
package com.alrelix.protocol;

import static com.alrelix.protocol.HttpRequestTest.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alrelix.vo.HeaderInfo;
import com.alrelix.vo.NoteLectureInfo;
import com.alrelix.vo.NoticeInfo;
import com.alrelix.vo.UserInfo;
import com.cytavo.isherpa.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/** The server's replies as the app asks for them (ServerApi) and reads them (the vo classes). */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private Context ctx;

    @Before
    public void setUp() {
        TestSupport.startServer();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Auto-login is on for every test user; login tests pass a null grade, and the server's reply
     * supplies it.
     */
    private static UserInfo user(String id, String grade) {
        UserInfo user = new UserInfo();
        user.userid = id;
        user.grade_code = grade;
        user.isAutoLogin = true;
        return user;
    }

    private String body(java.util.function.Consumer<android.os.Handler> send) {
        return reply(send).obj.toString();
    }

    @Test
    public void aLoginPassesForAMemberAndFailsForAnyoneElse() {
        UserInfo kim = user("kim01", null);
        // The grade and profile fields come from the reply, while isAutoLogin stays as the
        // request's user had it.
        UserInfo info = UserInfo.getUserInfoJson(kim, body(h -> ServerApi.getInstance().requestLoginInfo(ctx, kim, h)));
        assertEquals("200", info.headerInfo.result_code);
        assertEquals("M1", info.grade_code);
        assertEquals("민준짱", info.nick_name);
        assertEquals("9", info.reward);
        assertEquals("N", info.mAttendanceCheck);
        assertFalse(info.pwdYN);
        assertTrue(info.isAutoLogin);
        // lee02 must change the password (BaseActivity opens the password page)
        UserInfo lee = user("lee02", null);
        assertTrue(UserInfo.getUserInfoJson(lee, body(h -> ServerApi.getInstance().requestLoginInfo(ctx, lee, h))).pwdYN);

        UserInfo nobody = user("nobody9", null);
        UserInfo failed = UserInfo.getUserInfoJson(nobody, body(h -> ServerApi.getInstance().requestLoginInfo(ctx, nobody, h)));
        // An unknown id gives result_code 404 with a message and leaves grade_code null, so the
        // fields are only usable after result_code is checked.
        assertEquals("404", failed.headerInfo.result_code);
        assertFalse(failed.headerInfo.result_msg.isEmpty());
        assertNull(failed.grade_code);
    }

    @Test
    public void noticePagesMakeOneRunningList() {
        NoticeInfo notices = new NoticeInfo();
        // reqJson returns the NoticeInfo it fills; assigning it back and calling again on page 2
        // appends to the same list, so the second page's size equals total_cnt.
        notices = notices.reqJson(body(h -> ServerApi.getInstance().requestNotiList(1, 15, h)));
        assertEquals(15, notices.notiList.size());
        assertTrue(notices.total_cnt > 15);
        // MyMenuGuideNoticeActivity asks for the next page at the end of the list
        notices = notices.reqJson(body(h -> ServerApi.getInstance().requestNotiList(2, 15, h)));
        assertEquals(notices.total_cnt, notices.notiList.size());
        // Holding the URLs in a set catches any notice repeated across the two pages.
        LinkedHashSet<String> urls = new LinkedHashSet<String>();
        // The dates are compared as strings, newest first. The fixed-width digits sort like dates,
        // and the "9999.99.99" start sorts after any real date, so the first item passes.
        String last = "9999.99.99";
        for (NoticeInfo n : notices.notiList) {
            urls.add(n.url);
            assertTrue(n.date + " after " + last, n.date.compareTo(last) <= 0);
            last = n.date;
        }
        assertEquals(notices.total_cnt, urls.size());
    }

    @Test
    public void aLectureSelectionIsSavedAndReadBack() {
        final UserInfo choi = user("choi04", "M1");
        NoteLectureInfo parser = new NoteLectureInfo();
        // choi04 starts with exactly one lecture, l1103, in grade M1.
        ArrayList<NoteLectureInfo> mine = parser.getJson(body(h -> ServerApi.getInstance().requestLectureList(choi, h)), "M1");
        assertEquals(1, mine.size());
        assertEquals("l1103", mine.get(0).lecture_id);

        // NoteLectureSettingActivity: the lectures of the grade, two of them chosen
        ArrayList<NoteLectureInfo> all = parser.getJson(body(h -> ServerApi.getInstance().requestSettingLectureList(choi, "0", "", "", h)), "M1");
        final ArrayList<NoteLectureInfo> chosen = new ArrayList<NoteLectureInfo>();
        // Picks the first and fifth lectures of the grade, so the grade list must hold at least
        // five.
        chosen.add(all.get(0));
        chosen.add(all.get(4));
        HeaderInfo saved = new HeaderInfo().getHeaderInfo(body(h -> ServerApi.getInstance().requestNoteLectureSet(choi, chosen, h)));
        assertEquals("200", saved.result_code);

        // Reading again after the save returns both chosen lectures in the order they were sent,
        // and getJson leaves the reply header on the parser.
        mine = parser.getJson(body(h -> ServerApi.getInstance().requestLectureList(choi, h)), "M1");
        assertEquals("200", parser.headerInfo.result_code);
        assertEquals(2, mine.size());
        assertEquals(chosen.get(0).lecture_id, mine.get(0).lecture_id);
        assertEquals(chosen.get(1).lecture_id, mine.get(1).lecture_id);
    }

    @Test
    public void theAttendanceRewardIsGivenOnceADay() {
        final UserInfo kim = user("kim01", "M1");
        // getHeaderInfoMangTo also reads the reward count: the first call succeeds and reports 10.
        HeaderInfo first = new HeaderInfo().getHeaderInfoMangTo(body(h -> ServerApi.getInstance().requestAttendMangto(ctx, kim, h)));
        assertEquals("200", first.result_code);
        assertEquals("10", first.result_MangToCnt);

        // MainActivity shows "already" for code 10
        HeaderInfo second = new HeaderInfo().getHeaderInfoMangTo(body(h -> ServerApi.getInstance().requestAttendMangto(ctx, kim, h)));
        // A second call on the same day gives code 10 instead of 200, and login then shows the
        // reward still at 10 with attendance Y, so the reward was not added twice.
        assertEquals("10", second.result_code);
        UserInfo info = UserInfo.getUserInfoJson(kim, body(h -> ServerApi.getInstance().requestLoginInfo(ctx, kim, h)));
        assertEquals("10", info.reward);
        assertEquals("Y", info.mAttendanceCheck);
    }
}
