package com.cytavo.isherpa.activity;

import static com.cytavo.isherpa.activity.MyMenuSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrelix.constant.AppSession;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.FileStore;
import com.alrelix.vo.NoteUnitItemVo;
import com.cytavo.isherpa.R;
import com.cytavo.isherpa.TestSupport;
import com.cytavo.isherpa.dialog.SettingListDialog;
import com.cytavo.isherpa.dialog.SubjectSelectDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** MyMenuStudyRoomActivity: the notes kept on this device and the quiz ranking. */
@RunWith(RobolectricTestRunner.class)
public class MyMenuStudyRoomTest {

    private final List<File> unitDirs = new ArrayList<File>();

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /** A unit note as the note viewer keeps it after its download: a row and the unit's page files. */
    private void keep(String lecture, String unit, String subject, String subjectName, String grade, String bookmark) throws Exception {
        Activity ctx = Robolectric.buildActivity(Activity.class).get();
        NoteUnitItemVo note = new NoteUnitItemVo();
        note.userID = "kim01";
        note.lecture_id = lecture;
        note.unit_id = unit;
        note.unit_name = unit + " 단원";
        note.subjectCode = subject;
        note.subjectName = subjectName;
        note.grade_code = grade;
        note.bookmarkYn = bookmark;
        note.note_uri = "http://127.0.0.1:18090/note/" + unit + ".zip";
        File dir = new File(FileStore.getRootPath(ctx) + "/kim01/" + grade.toLowerCase() + "/" + lecture + "/" + unit);
        dir.mkdirs();
        Files.write(new File(dir, "page01.png").toPath(), new byte[]{1, 2, 3});
        note.image_localpath = dir.getPath();
        unitDirs.add(dir);
        assertTrue(NoteDatabase.getInstance(ctx).insertUnitNote(note));
    }

    private static Activity openStudyRoom(int row) {
        MyMenuActivity menu = Robolectric.buildActivity(MyMenuActivity.class).setup().get();
        menu.findViewById(R.id.mymenu_nonmember_study_btn).performClick();
        MyMenuStudyRoomActivity room = next(menu, MyMenuStudyRoomActivity.class);
        ListView rows = room.findViewById(R.id.lv_list);
        rows.performItemClick(null, row, row);
        return row == 0 ? next(room, MyMenuStudyRoomNoteActivity.class) : next(room, MyMenuStudyRoomRank.class);
    }

    private static List<String> units(Activity notes) {
        ListView list = notes.findViewById(R.id.lv_list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((NoteUnitItemVo) list.getAdapter().getItem(i)).unit_id);
        }
        return names;
    }

    /** Taps the subject's button in the dialog's grid. */
    private static void tapSubject(SubjectSelectDialog dialog, String code) {
        for (int i = 0; i < dialog.subjects.size(); i++) {
            if (dialog.subjects.get(i).subject_code.equals(code)) {
                ((ViewGroup) dialog.subjectAdapter.getView(i, null, dialog.subjectGrid)).getChildAt(0).performClick();
            }
        }
    }

    @Test
    public void notesFilteredBySubjectGradeAndBookmark() throws Exception {
        login("kim01");
        keep("l1101", "l1101u01", "S01", "국어", "M1", "y");
        keep("l1101", "l1101u02", "S01", "국어", "M1", "n");
        keep("l1105", "l1105u01", "S03", "수학", "M1", "y");
        keep("l1201", "l1201u01", "S01", "국어", "M2", "y");
        MyMenuStudyRoomNoteActivity notes = (MyMenuStudyRoomNoteActivity) openStudyRoom(0);
        assertEquals(4, units(notes).size());

        notes.findViewById(R.id.icon_setting).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SubjectSelectDialog);
        SubjectSelectDialog dialog = (SubjectSelectDialog) ShadowDialog.getLatestDialog();
        tapSubject(dialog, "S01");
        dialog.findViewById(R.id.btn_grade_1).performClick();
        dialog.findViewById(R.id.btn_favorite).performClick();
        dialog.selectButton.performClick();
        assertEquals(List.of("l1101u01"), units(notes));

        // all subjects, all grades, bookmarks off again
        notes.findViewById(R.id.icon_setting).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        tapSubject(dialog, "0");
        dialog.findViewById(R.id.btn_grade_2).performClick();
        dialog.findViewById(R.id.btn_favorite).performClick();
        dialog.selectButton.performClick();
        assertEquals(List.of("l1201u01"), units(notes));
    }

    @Test
    public void severalNotesDeletedAtOnce() throws Exception {
        login("kim01");
        keep("l1101", "l1101u01", "S01", "국어", "M1", "n");
        keep("l1101", "l1101u02", "S01", "국어", "M1", "n");
        keep("l1105", "l1105u01", "S03", "수학", "M1", "n");
        MyMenuStudyRoomNoteActivity notes = (MyMenuStudyRoomNoteActivity) openStudyRoom(0);
        ListView list = notes.findViewById(R.id.lv_list);

        notes.findViewById(R.id.linear_edit).performClick();
        assertEquals(View.VISIBLE, notes.findViewById(R.id.btn_delete).getVisibility());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        notes.findViewById(R.id.btn_delete).performClick();

        assertEquals(List.of("l1101u02"), units(notes));
        assertEquals(1, NoteDatabase.getInstance(notes).getUnitNotes("kim01", "0", "0", "").size());
        assertFalse(unitDirs.get(0).exists() || unitDirs.get(2).exists());
        assertTrue(unitDirs.get(1).exists());
    }

    @Test
    public void noteOpensInTheViewer() throws Exception {
        login("kim01");
        keep("l1105", "l1105u01", "S03", "수학", "M1", "n");
        MyMenuStudyRoomNoteActivity notes = (MyMenuStudyRoomNoteActivity) openStudyRoom(0);
        ((ListView) notes.findViewById(R.id.lv_list)).performItemClick(null, 0, 0);

        Intent viewer = shadowOf(notes).getNextStartedActivity();
        assertEquals(NoteUnitSubActivity.class.getName(), viewer.getComponent().getClassName());
        assertFalse(viewer.getBooleanExtra("SAMPLE_NOTE", true));
        NoteUnitItemVo unit = AppSession.getInstance().getNoteUnitItem();
        assertEquals("l1105u01", unit.unit_id);
        assertEquals(unitDirs.get(0).getParent(), unit.local_rootpath);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        NoteUnitSubActivity shown = Robolectric.buildActivity(NoteUnitSubActivity.class, viewer).setup().get();
        assertEquals("l1105u01 단원", ((TextView) shown.findViewById(R.id.tv_unitName)).getText().toString());
        android.support.v4.view.ViewPager pages = shown.findViewById(R.id.view_flipper);
        assertEquals(1, pages.getAdapter().getCount());
    }

    @Test
    public void quizRankingByPeriod() {
        login("kim01");
        MyMenuStudyRoomRank rank = (MyMenuStudyRoomRank) openStudyRoom(1);
        TestSupport.waitFor(() -> rank.findViewById(R.id.row_mymenu_rank).getVisibility() == View.VISIBLE);
        assertEquals("2 민준짱 1 10", shown(rank));
        assertEquals(2, ((ListView) rank.findViewById(R.id.lv_list)).getAdapter().getCount());

        rank.findViewById(R.id.icon_setting).performClick();
        SettingListDialog periods = (SettingListDialog) ShadowDialog.getLatestDialog();
        periods.listView.performItemClick(null, 1, 1);
        assertEquals(rank.getString(R.string.one_month_before), ((TextView) rank.findViewById(R.id.tv_menu_title)).getText().toString());
        TestSupport.waitFor(() -> rank.findViewById(R.id.row_mymenu_rank).getVisibility() == View.VISIBLE);
        assertEquals("1 민준짱 2 30", shown(rank));
    }

    private static String shown(Activity rank) {
        int[] ids = {R.id.tv_rank, R.id.tv_nick, R.id.tv_answer_count, R.id.tv_score};
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append(sb.length() == 0 ? "" : " ").append(((TextView) rank.findViewById(id)).getText());
        }
        return sb.toString();
    }
}
