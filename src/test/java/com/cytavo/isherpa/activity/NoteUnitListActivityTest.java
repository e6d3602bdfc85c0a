/*
 * Tests the unit list of a lecture: two teacher cards with their units, the encrypted copy cached
 * on the device, the mangto count and history, one chosen unit across all lists, opening the note
 * viewer and the streaming player with their use logs, a guest being asked to log in, and an
 * offline start that reads the cache. openFirstLecture and choose are static so that
 * NoteUnitSubActivityTest can reach the same screen the same way.
 */
package com.cytavo.isherpa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrelix.constant.AppSession;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.FileCodec;
import com.alrelix.log.FileStore;
import com.cytavo.isherpa.NoteTestSupport;
import com.cytavo.isherpa.R;
import com.cytavo.isherpa.TestSupport;
import com.cytavo.isherpa.adapter.NoteUnitAdapter;
import com.cytavo.isherpa.dialog.ManteauListDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NoteUnitListActivityTest {

    /** The units screen's intent as the note tab makes it for the member's first lecture (l1101). */
    static Intent openFirstLecture(String userId) {
        // This is set here, not in a @Before, because NoteUnitSubActivityTest calls this helper as
        // well.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.login(userId);
        // MainActivity is left running; only the intent it starts is wanted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.grid_note_list);
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        // Position 0 of the note grid is the first lecture.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // This returns null if the click started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    /** A finger on the unit's row (which makes its list the touched one), then the row's click. */
    static void choose(RecyclerView teachers, int card, int row) {
        // card is an index among the RecyclerView's laid-out children, and row is one among the
        // ListView's.
        ListView list = teachers.getChildAt(card).findViewById(R.id.lv_List);
        View rowView = list.getChildAt(row);
        // This finds the row's centre in the RecyclerView's own coordinates: a row at window (40,
        // 300), 200×60 in size, inside a RecyclerView at (0, 100) gives (140, 230).
        int[] at = new int[2];
        int[] origin = new int[2];
        rowView.getLocationInWindow(at);
        teachers.getLocationInWindow(origin);
        float x = at[0] - origin[0] + rowView.getWidth() / 2f;
        float y = at[1] - origin[1] + rowView.getHeight() / 2f;
        teachers.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // CANCEL ends the gesture without a tap, so the only click is the one performItemClick
        // sends.
        teachers.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0));
        list.performItemClick(rowView, row, row);
    }

    @Test
    public void unitsByTeacherCachedChosenOpenedStreamedMangto() {
        // The server is kept so that its use logs can be counted.
        StubServer server = TestSupport.startServer();
        Intent intent = openFirstLecture("kim01");
        ActivityController<NoteUnitListActivity> controller = Robolectric.buildActivity(NoteUnitListActivity.class, intent).setup();
        NoteUnitListActivity units = controller.get();
        RecyclerView teachers = units.findViewById(R.id.recyclerView);
        // The teachers load asynchronously; the screen has two cards.
        TestSupport.waitFor(() -> teachers.getChildCount() == 2);
        View card = teachers.getChildAt(0);
        assertEquals("김하늘선생님", NoteTestSupport.text(card, R.id.tv_name));
        assertEquals("개념부터 차근차근 정리해 드려요.", NoteTestSupport.text(card, R.id.tv_comment));
        ImageView photo = card.findViewById(R.id.img_photo_teacher);
        // The teacher's photo arrives after the text, so the test waits for it.
        TestSupport.waitFor(() -> photo.getDrawable() != null);
        ListView first = card.findViewById(R.id.lv_List);
        ListView second = teachers.getChildAt(1).findViewById(R.id.lv_List);
        assertEquals("3. 설명하는 글", NoteTestSupport.text(first.getChildAt(1), R.id.tv_unit_name));
        assertEquals("2. 소설의 구성", NoteTestSupport.text(second.getChildAt(0), R.id.tv_unit_name));

        Application app = RuntimeEnvironment.getApplication();
        // The lecture's units are cached at root/kim01/m1/l1101/fl1101.p; the raw file does not
        // contain a unit id that its contents decrypted with the session key do, so the cache is
        // stored encrypted.
        String cached = FileStore.readFile(FileStore.getRootPath(app) + "/kim01/m1/l1101/fl1101.p");
        assertFalse(cached.contains("l1101u01"));
        assertTrue(FileCodec.decryptWithKey(AppSession.getInstance().sessionKey, cached).contains("l1101u03"));

        // the member's mangto: 10 - 2 + 1, and the history
        TextView count = units.findViewById(R.id.tv_manteau);
        // The count is filled after the screen opens, so the test waits for 9.
        TestSupport.waitFor(() -> count.getText().toString().equals("9"));
        units.findViewById(R.id.icon_manteau).performClick();
        TestSupport.waitFor(() -> NoteTestSupport.dialog() instanceof ManteauListDialog);
        // The history is only opened and closed; it is dismissed before the next steps.
        NoteTestSupport.dialog().dismiss();

        // one unit chosen at a time across the teachers' lists
        choose(teachers, 1, 0);
        choose(teachers, 0, 0);
        assertEquals(View.VISIBLE, units.findViewById(R.id.view_note_select_btn).getVisibility());
        assertEquals(-1, ((NoteUnitAdapter) second.getAdapter()).getSelectedPosition());

        units.findViewById(R.id.btn_note_note_list).performClick();
        // The viewer is started asynchronously, so the test waits before taking its intent.
        TestSupport.waitFor(() -> shadowOf(units).peekNextStartedActivity() != null);
        Intent note = shadowOf(units).getNextStartedActivity();
        assertEquals(NoteUnitSubActivity.class.getName(), note.getComponent().getClassName());
        assertFalse(note.getBooleanExtra("SAMPLE_NOTE", true));
        // The chosen unit is handed over through AppSession, and opening it records one use log of
        // type "1".
        assertEquals("l1101u01", AppSession.getInstance().getNoteUnitItem().unit_id);
        assertEquals(1, NoteTestSupport.useLogs(server, "l1101u01", "1"));

        // Without the player installed, the button sends the user to the market page for
        // com.axissoft.starplayer.
        units.findViewById(R.id.btn_streaming_note_list).performClick();
        assertEquals("market://details?id=com.axissoft.starplayer", shadowOf(units).getNextStartedActivity().getDataString());
        PackageInfo player = new PackageInfo();
        player.packageName = "com.axissoft.starplayer";
        // Once the player is installed, the same button launches a starplayer play URL, and one
        // use log of type "4" is recorded.
        shadowOf(app.getPackageManager()).installPackage(player);
        units.findViewById(R.id.btn_streaming_note_list).performClick();
        TestSupport.waitFor(() -> shadowOf(units).peekNextStartedActivity() != null);
        assertTrue(shadowOf(units).getNextStartedActivity().getDataString().startsWith("starplayer://play?url="));
        assertEquals(1, NoteTestSupport.useLogs(server, "l1101u01", "4"));

        // a guest (the login given up, as showLoginFailure leaves it) is asked to log in
        controller.pause();
        // The login is dropped while paused, so onResume sees a guest: the count then reads
        // "999+".
        LoginManager.getInstance().setLoggedIn(false);
        controller.resume();
        assertEquals("999+", count.getText().toString());
        units.findViewById(R.id.icon_manteau).performClick();
        // For a guest, the mangto icon asks for a login; after OK, a screen is started with type
        // "login".
        assertEquals(units.getString(R.string.login_request_dialog), NoteTestSupport.message());
        NoteTestSupport.ok();
        assertEquals("login", shadowOf(units).getNextStartedActivity().getStringExtra("type"));

        // offline the units come from the cache
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RecyclerView cachedTeachers = Robolectric.buildActivity(NoteUnitListActivity.class, intent).setup().get().findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> cachedTeachers.getChildCount() == 2);
        assertEquals("이바다선생님", NoteTestSupport.text(cachedTeachers.getChildAt(1), R.id.tv_name));
    }
}
