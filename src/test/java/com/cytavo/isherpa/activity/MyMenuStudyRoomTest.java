/*
 * Tests the study room that a logged-in member reaches from the menu. It covers the list of notes
 * kept on the device, the subject, grade and bookmark filter, deleting several notes at once,
 * opening a note in the viewer, and the quiz ranking by period. keep writes a database row and a
 * page file for each unit and records the folder in unitDirs. The list shows the notes in the
 * order keep was called, so a test can check by index which folders a delete removed. Menu row 0
 * opens the notes, and any other row opens the ranking.
 */
package com.cytavo.isherpa.activity;

import static com.cytavo.isherpa.activity.MyMenuSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.ListView;

import com.alrelix.database.NoteDatabase;
import com.alrelix.log.FileStore;
import com.alrelix.vo.NoteUnitItemVo;
import com.cytavo.isherpa.*;
import com.cytavo.isherpa.dialog.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** MyMenuStudyRoomActivity: the notes kept on this device and the quiz ranking. */
@RunWith(RobolectricTestRunner.class)
public class MyMenuStudyRoomTest {

    /**
     * Folders in the order keep created them.
     */
    private final List<File> unitDirs = new ArrayList<File>();

    @Before
    public void setUp() {
        TestSupport.startServer();
        login("kim01");
    }

    /** A unit note as the note viewer keeps it after its download ("lecture/unit"): a row and the unit's page file. */
    private void keep(String unit, String subject, String grade, String bookmark) throws Exception {
        NoteUnitItemVo note = new NoteUnitItemVo();
        note.userID = "kim01";
        // The unit must have the form "lecture/unit"; without a slash, index 1 throws.
        note.lecture_id = unit.split("/")[0];
        note.unit_id = unit.split("/")[1];
        // The viewer test below expects this name.
        note.unit_name = note.unit_id + " 단원";
        note.subjectCode = subject;
        note.grade_code = grade;
        note.bookmarkYn = bookmark;
        note.note_uri = "http://127.0.0.1:18090/note/" + note.unit_id + ".zip";
        // This activity is never set up; it serves only as a context for FileStore and
        // NoteDatabase.
        Activity ctx = Robolectric.buildActivity(Activity.class).get();
        // For example, grade "M1" and unit "l1101/l1101u01" give the root path followed by
        // /kim01/m1/l1101/l1101u01.
        File dir = new File(FileStore.getRootPath(ctx) + "/kim01/" + grade.toLowerCase() + "/" + unit);
        dir.mkdirs();
        // One page file, so the viewer shows exactly one page.
        Files.write(new File(dir, "page01.png").toPath(), new byte[]{1, 2, 3});
        note.image_localpath = dir.getPath();
        unitDirs.add(dir);
        // The insert has to report success, or the test fails here.
        assertTrue(NoteDatabase.getInstance(ctx).insertUnitNote(note));
    }

    private static Activity openStudyRoom(int row) {
        MyMenuActivity menu = openMenu();
        menu.findViewById(R.id.mymenu_nonmember_study_btn).performClick();
        MyMenuStudyRoomActivity room = next(menu, MyMenuStudyRoomActivity.class);
        ((ListView) room.findViewById(R.id.lv_list)).performItemClick(null, row, row);
        return row == 0 ? next(room, MyMenuStudyRoomNoteActivity.class) : next(room, MyMenuStudyRoomRank.class);
    }

    private static List<String> units(Activity notes) {
        ListView list = notes.findViewById(R.id.lv_list);
        List<String> names = new ArrayList<String>();
        // Reads the unit_id of each adapter item in list order; the items must be NoteUnitItemVo.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((NoteUnitItemVo) list.getAdapter().getItem(i)).unit_id);
        }
        return names;
    }

    /** Opens the filter, taps the subject's button in its grid, a grade and the bookmark switch, then Select. */
    private static void filter(Activity notes, String subject, int grade) {
        notes.findViewById(R.id.icon_setting).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SubjectSelectDialog && ShadowDialog.getLatestDialog().isShowing());
        SubjectSelectDialog dialog = (SubjectSelectDialog) ShadowDialog.getLatestDialog();
        // Clicks the first child of each grid cell whose subject_code matches; with no match, no
        // subject is clicked.
        for (int i = 0; i < dialog.subjects.size(); i++) {
            if (dialog.subjects.get(i).subject_code.equals(subject)) {
                ((ViewGroup) dialog.subjectAdapter.getView(i, null, dialog.subjectGrid)).getChildAt(0).performClick();
            }
        }
        dialog.findViewById(grade).performClick();
        // Each call flips the bookmark switch, so a second call turns it off again.
        dialog.findViewById(R.id.btn_favorite).performClick();
        dialog.selectButton.performClick();
    }

    @Test
    public void notesFilteredBySubjectGradeAndBookmark() throws Exception {
        // Four notes. With S01, grade 1 and bookmark on, only l1101u01 remains: l1101u02 has no
        // bookmark, l1105u01 is S03 and l1201u01 is M2.
        keep("l1101/l1101u01", "S01", "M1", "y");
        keep("l1101/l1101u02", "S01", "M1", "n");
        keep("l1105/l1105u01", "S03", "M1", "y");
        keep("l1201/l1201u01", "S01", "M2", "y");
        Activity notes = openStudyRoom(0);
        assertEquals(4, units(notes).size());

        filter(notes, "S01", R.id.btn_grade_1);
        assertEquals(List.of("l1101u01"), units(notes));
        filter(notes, "0", R.id.btn_grade_2);   // all subjects, bookmark switched off again
        // With all subjects, grade 2 and bookmark off, only the M2 note remains.
        assertEquals(List.of("l1201u01"), units(notes));
    }

    @Test
    public void severalNotesDeletedAtOnce() throws Exception {
        keep("l1101/l1101u01", "S01", "M1", "n");
        keep("l1101/l1101u02", "S01", "M1", "n");
        keep("l1105/l1105u01", "S03", "M1", "n");
        Activity notes = openStudyRoom(0);
        ListView list = notes.findViewById(R.id.lv_list);

        // linear_edit switches the list into edit mode, which shows the delete button.
        notes.findViewById(R.id.linear_edit).performClick();
        assertEquals(View.VISIBLE, notes.findViewById(R.id.btn_delete).getVisibility());
        // In edit mode these clicks select positions 0 and 2 instead of opening them.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        notes.findViewById(R.id.btn_delete).performClick();

        assertEquals(List.of("l1101u02"), units(notes));
        // The first and third folders are gone; the second, whose note is still listed, is kept.
        assertFalse(unitDirs.get(0).exists() || unitDirs.get(2).exists());
        assertTrue(unitDirs.get(1).exists());
    }

    @Test
    public void noteOpensInTheViewer() throws Exception {
        keep("l1105/l1105u01", "S03", "M1", "n");
        Activity notes = openStudyRoom(0);
        ((ListView) notes.findViewById(R.id.lv_list)).performItemClick(null, 0, 0);

        Intent viewer = shadowOf(notes).getNextStartedActivity();
        // The default passed is true, so the extra must be present and set to false.
        assertFalse(viewer.getBooleanExtra("SAMPLE_NOTE", true));
        // The viewer is built from the started intent while storage reports as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NoteUnitSubActivity shown = Robolectric.buildActivity(NoteUnitSubActivity.class, viewer).setup().get();
        assertEquals("l1105u01 단원", text(shown, R.id.tv_unitName));
        assertEquals(1, ((ViewPager) shown.findViewById(R.id.view_flipper)).getAdapter().getCount());
    }

    @Test
    public void quizRankingByPeriod() {
        Activity rank = openStudyRoom(1);
        // The member's own ranking row is shown once the ranking loads.
        TestSupport.waitFor(() -> rank.findViewById(R.id.row_mymenu_rank).getVisibility() == View.VISIBLE);
        // Default period: rank 2, the member's nickname, 1 answer and a score of 10, with two rows
        // in the list.
        assertEquals("2 민준짱 1 10", shown(rank));
        assertEquals(2, ((ListView) rank.findViewById(R.id.lv_list)).getAdapter().getCount());

        rank.findViewById(R.id.icon_setting).performClick();
        ((SettingListDialog) ShadowDialog.getLatestDialog()).listView.performItemClick(null, 1, 1);
        assertEquals(rank.getString(R.string.one_month_before), text(rank, R.id.tv_menu_title));
        TestSupport.waitFor(() -> rank.findViewById(R.id.row_mymenu_rank).getVisibility() == View.VISIBLE);
        assertEquals("1 민준짱 2 30", shown(rank));
    }

    private static String shown(Activity rank) {
        // Joins rank, nickname, answer count and score with single spaces, in that order.
        return text(rank, R.id.tv_rank) + " " + text(rank, R.id.tv_nick) + " " + text(rank, R.id.tv_answer_count) + " " + text(rank, R.id.tv_score);
    }
}
