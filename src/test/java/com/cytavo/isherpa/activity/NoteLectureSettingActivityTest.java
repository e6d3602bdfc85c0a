/*
 * Drives the lecture-choice screen the way a member reaches it from the note tab: it logs in
 * kim01, waits for MainActivity's note grid, taps its setting button and builds
 * NoteLectureSettingActivity from the intent MainActivity started. The test then narrows the grid
 * by subject and publisher through a list dialog, ticks lectures up to the limit of 9, removes one
 * from the icon strip, clears everything through a confirm dialog, tries an empty save, saves
 * three lectures and resumes MainActivity to see them. The helpers pick and cell read the setting
 * and grid fields, so they work only once the test has assigned them.
 */
package com.cytavo.isherpa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alrelix.vo.NoteLectureInfo;
import com.cytavo.isherpa.NoteTestSupport;
import com.cytavo.isherpa.R;
import com.cytavo.isherpa.TestSupport;
import com.cytavo.isherpa.dialog.SettingListDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NoteLectureSettingActivityTest {

    private NoteLectureSettingActivity setting;
    private GridView grid;

    @Before
    public void setUp() {
        // Each test runs against the stub server, with external storage reported as mounted.
        TestSupport.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void chooseFilterLimitRemoveResetSave() {
        TestSupport.login("kim01");
        // The controller is kept so that MainActivity can be stopped while the setting screen runs
        // and restarted at the end.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        GridView myGrid = main.findViewById(R.id.grid_note_list);
        TestSupport.waitFor(() -> myGrid.getAdapter() != null);
        main.findViewById(R.id.btn_notesetting).performClick();
        // Leaving MainActivity paused and stopped, as a started screen would, is what lets
        // restart().resume() below bring it back.
        mainController.pause().stop();

        // getNextStartedActivity hands over and consumes the exact intent MainActivity built.
        setting = Robolectric.buildActivity(NoteLectureSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        grid = setting.findViewById(R.id.grid_note_list);
        LinearLayout strip = setting.findViewById(R.id.linear_select_menu);
        TextView save = setting.findViewById(R.id.tv_select_check);
        // All 12 lectures show; the strip's 2 icons and the "(2/9)" label count the member's
        // existing choice against the limit of 9.
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 12);
        assertEquals(2, strip.getChildCount());
        assertEquals("(2/9) 나의비법노트에저장", save.getText().toString());
        assertTrue(cell("l1105").isChecked());

        // subject 수학, then its publisher 비상교육
        pick(R.id.ib_select_subject, "수학");
        // Each filter narrows the grid: 12 lectures, then 2 for the subject, then 1 for the
        // publisher as well.
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 2);
        pick(R.id.ib_select_publisher, "비상교육");
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 1);
        cell("l1106").performClick();
        assertEquals("(3/9) 나의비법노트에저장", save.getText().toString());

        pick(R.id.ib_select_subject, "전체");
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 12);
        // A tick made under a filter survives going back to 전체.
        assertTrue(cell("l1106").isChecked());
        // Six more ticks take the count from 3 to 9, the limit.
        for (String id : new String[] {"l1102", "l1103", "l1104", "l1107", "l1108", "l1109"}) {
            cell(id).performClick();
        }
        assertEquals("(9/9) 나의비법노트에저장", save.getText().toString());
        // At the limit a tenth tick is refused: its toggle stays off and the strip keeps 9 icons.
        ToggleButton tenth = cell("l1110");
        tenth.performClick();
        assertFalse(tenth.isChecked());
        assertEquals(9, strip.getChildCount());

        // a tap on the first icon (l1101) takes it out
        strip.getChildAt(0).findViewById(R.id.frame_parent).performClick();
        // Removing from the strip also unticks the lecture's grid cell, so 9 becomes 8.
        assertEquals(8, strip.getChildCount());
        assertEquals("(8/9) 나의비법노트에저장", save.getText().toString());
        assertFalse(cell("l1101").isChecked());

        // The refresh icon asks first; only after OK are all choices cleared, including l1105,
        // which was chosen before the screen opened.
        setting.findViewById(R.id.icon_reflash).performClick();
        assertEquals(setting.getString(R.string.note_delete_dialog), NoteTestSupport.message());
        NoteTestSupport.ok();
        assertEquals(0, strip.getChildCount());
        assertEquals("(0/9) 나의비법노트에저장", save.getText().toString());
        assertFalse(cell("l1105").isChecked());
        save.performClick(); // nothing ticked is refused
        // The empty save shows a notice and leaves the screen open.
        assertEquals(setting.getString(R.string.note_setting), NoteTestSupport.message());
        NoteTestSupport.ok();
        assertFalse(setting.isFinishing());

        cell("l1103").performClick();
        cell("l1112").performClick();
        cell("l1108").performClick();
        save.performClick();
        // Saving goes through the server, so the test waits for the success message; the screen
        // finishes after OK.
        TestSupport.waitFor(() -> setting.getString(R.string.save_note_success).equals(NoteTestSupport.message()));
        NoteTestSupport.ok();
        assertTrue(setting.isFinishing());

        // back on the note tab the grid shows the new choice
        mainController.restart().resume();
        // Once the 3 saved lectures show, the first is l1103, which was both the first ticked and
        // the lowest of the three ids.
        GridView newGrid = main.findViewById(R.id.grid_note_list);
        TestSupport.waitFor(() -> newGrid.getAdapter() != null && newGrid.getAdapter().getCount() == 3);
        assertEquals("l1103", ((NoteLectureInfo) newGrid.getAdapter().getItem(0)).lecture_id);
    }

    /** Opens the filter's list and taps the entry with that name. */
    private void pick(int button, String name) {
        // The filter's list may open only after a load, so the test waits for a showing
        // SettingListDialog.
        setting.findViewById(button).performClick();
        TestSupport.waitFor(() -> NoteTestSupport.dialog() instanceof SettingListDialog && NoteTestSupport.dialog().isShowing());
        ListView list = ((SettingListDialog) NoteTestSupport.dialog()).listView;
        // Entries are matched by equal text; getChildAt(i) is row i only while the list is
        // unscrolled.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        // A missing entry fails with the name that was sought.
        throw new AssertionError(name);
    }

    /** The check toggle of the lecture's cell, scrolled into view. */
    private ToggleButton cell(String lectureId) {
        // A linear search by lecture_id over the adapter's items.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((NoteLectureInfo) grid.getAdapter().getItem(i)).lecture_id.equals(lectureId)) {
                // setSelection scrolls the cell into view, and the 50 ms idle lets the grid lay it
                // out before its view is read.
                grid.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // The child index is relative to the first visible cell: item 8 with cell 6 at the
                // top is child 2.
                return grid.getChildAt(i - grid.getFirstVisiblePosition()).findViewById(R.id.check_select);
            }
        }
        // An unknown lecture id fails with that id.
        throw new AssertionError(lectureId);
    }
}
