/*
 * Tests the settings screen opened by the menu's third button. It covers the push and sound
 * toggles, the version and privacy link seen by a guest, and the study-data reset for a member,
 * both when the server accepts it and when it refuses. Each reset test first writes a unit note
 * row and its page file through keepNoteAndReset, then confirms the reset. It waits for the alert
 * with the server's answer and checks what was removed or kept.
 */
package com.cytavo.isherpa.activity;

import static com.cytavo.isherpa.activity.MyMenuSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import com.alrelix.database.*;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.NoteUnitItemVo;
import com.cytavo.isherpa.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubserver.StubServer;

/** MyMenuSettingActivity: push and sound switches, the study data reset, the version and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class MyMenuSettingActivityTest {

    /**
     * Kept so that a test can remove a member from the server's data through reflection.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    private static MyMenuSettingActivity openSettings() {
        MyMenuActivity menu = openMenu();
        menu.findViewById(R.id.mymenu_nonmember_study_btn3).performClick();
        return next(menu, MyMenuSettingActivity.class);
    }

    private static ToggleButton toggle(MyMenuSettingActivity s, int row) {
        // Each setting row holds its own tg_check, so the lookup starts at the row id to tell push
        // and sound apart.
        return s.findViewById(row).findViewById(R.id.tg_check);
    }

    /** A member's downloaded unit: its row and its page file under the app's files; then the reset asked and confirmed. */
    private static File keepNoteAndReset(MyMenuSettingActivity s) throws Exception {
        // The folder path is member, then lowercase grade, then lecture, then unit.
        File dir = new File(s.getExternalFilesDir(null), "kim01/m1/l1101/l1101u01");
        dir.mkdirs();
        // A one-byte page file gives the reset something to delete.
        Files.write(new File(dir, "page01.png").toPath(), new byte[]{1});
        NoteUnitItemVo note = new NoteUnitItemVo();
        note.userID = "kim01";
        note.lecture_id = "l1101";
        note.unit_id = "l1101u01";
        note.grade_code = "M1";
        note.image_localpath = dir.getPath();
        // image_localpath points the row at the folder, so the reset can find the files.
        NoteDatabase.getInstance(s).insertUnitNote(note);

        // row_guide_contents is the reset row, and it asks for confirmation first.
        s.findViewById(R.id.row_guide_contents).performClick();
        assertEquals(s.getString(R.string.delete_study_data), alertText());
        alertOk();
        return dir;
    }

    @Test
    public void switchesKeptAndShownAgain() {
        MyMenuSettingActivity settings = openSettings();
        // Push starts switched on.
        assertTrue(toggle(settings, R.id.row_guide_push).isChecked());
        toggle(settings, R.id.row_guide_push).performClick();
        toggle(settings, R.id.row_guide_sound).performClick();
        assertFalse(BadgeStore.getInstance().isPushEnabled(settings) || BadgeStore.getInstance().isSoundEnabled(settings));

        // A fresh settings screen must read both switches back as off.
        MyMenuSettingActivity again = openSettings();
        assertFalse(toggle(again, R.id.row_guide_push).isChecked() || toggle(again, R.id.row_guide_sound).isChecked());
    }

    @Test
    public void guestSeesVersionAndPrivacyPolicyButNoReset() {
        MyMenuSettingActivity settings = openSettings();
        // The reset area is hidden for a guest.
        assertEquals(View.GONE, settings.findViewById(R.id.linear_content_init).getVisibility());
        assertEquals("v1.0.4", text(settings, R.id.tv_version));

        settings.findViewById(R.id.menu_privacy_policy).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Posts with no body to the URL the browser was given, and expects the policy text in the
        // reply.
        assertTrue(post(browser.getDataString(), null).contains("제1조 (목적)"));
    }

    @Test
    public void resetRemovesNotesAndFilesAfterTheServer() throws Exception {
        login("kim01");
        MyMenuSettingActivity settings = openSettings();
        File unit = keepNoteAndReset(settings);
        // The success alert appears only after the server answers.
        TestSupport.waitFor(() -> settings.getString(R.string.success_request).equals(alertText()));

        // No note rows are left for the member.
        assertEquals(0, NoteDatabase.getInstance(settings).getUnitNotes("kim01", "0", "0", "").size());
        assertFalse(unit.exists());
        // The server's lecture list for the member at grade M1 is empty too.
        assertTrue(post(ServerApi.lectureSettingListUrl, "data=" + enc("{\"user_id\":\"kim01\",\"grade_code\":\"M1\"}"))
                .contains("\"data\":[]"));
        alertOk();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void refusedResetShowsTheServersMessageAndKeepsNotes() throws Exception {
        login("kim01");
        MyMenuSettingActivity settings = openSettings();
        Map<String, ?> members = ReflectionHelpers.getField(server, "members");
        members.remove("kim01");   // the account ended on the server since the login
        File unit = keepNoteAndReset(settings);
        // The alert shows the server's own refusal message.
        TestSupport.waitFor(() -> "회원 정보가 없습니다.".equals(alertText()));

        // After a refusal, both the row and the folder remain.
        assertEquals(1, NoteDatabase.getInstance(settings).getUnitNotes("kim01", "0", "0", "").size());
        assertTrue(unit.exists());
    }
}
