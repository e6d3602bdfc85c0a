package com.cytavo.isherpa.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrelix.constant.AppSession;
import com.alrelix.database.FileCodec;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.FileStore;
import com.alrelix.vo.NoteUnitItemVo;
import com.alrelix.vo.SampleNoteInfo;
import com.cytavo.isherpa.NoteTestSupport;
import com.cytavo.isherpa.R;
import com.cytavo.isherpa.TestSupport;
import com.cytavo.isherpa.activity.MainActivity;
import com.cytavo.isherpa.activity.NoteUnitListActivity;
import com.cytavo.isherpa.activity.NoteUnitSubActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NoteFragmentTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static MainActivity openNoteTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> {
            GridView grid = NoteTestSupport.find(main, R.id.grid_note_list);
            return grid.getAdapter() != null;
        });
        return main;
    }

    @Test
    public void memberLecturesCachedStaleUnitsDroppedTapOpensUnits() throws Exception {
        NoteTestSupport.login("kim01");
        Application app = RuntimeEnvironment.getApplication();
        String root = FileStore.getRootPath(app) + "/kim01/m1/";
        // units downloaded earlier: one of a lecture still chosen, one of a lecture dropped since
        NoteUnitItemVo kept = unit("l1101", root), dropped = unit("l1109", root);
        NoteDatabase db = NoteDatabase.getInstance(app);
        db.insertUnitNote(kept);
        db.insertUnitNote(dropped);

        MainActivity main = openNoteTab();
        GridView grid = NoteTestSupport.find(main, R.id.grid_note_list);
        assertEquals(2, grid.getAdapter().getCount());

        // the reply is kept encrypted with the session key in <user>/<grade>/<user>.p
        String cached = FileStore.readFile(root + "kim01.p");
        assertFalse(cached.contains("l1101"));
        assertTrue(FileCodec.decryptWithKey(AppSession.getInstance().sessionKey, cached).contains("l1105"));
        assertFalse(new File(root + "l1109").exists());
        assertTrue(new File(kept.image_localpath, "page01.png").exists());
        assertFalse(db.hasUnitNote(dropped));
        assertTrue(db.hasUnitNote(kept));

        // offline the grid comes from the cache
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        main = openNoteTab();
        grid = NoteTestSupport.find(main, R.id.grid_note_list);
        assertEquals(2, grid.getAdapter().getCount());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NoteUnitListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("l1105", AppSession.getInstance().getLectureInfo().lecture_id);
    }

    @Test
    public void guestSamplesByGradeCachedVideoAndChangedSampleDownloadedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = NoteTestSupport.find(main, R.id.listview_sample);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("맛보기: 시의 아름다움", unitName(list, 0));

        NoteTestSupport.find(main, R.id.tab_grade_2).performClick();
        TestSupport.waitFor(() -> list.getChildCount() == 2 && unitName(list, 0).equals("맛보기: 연립방정식"));
        String cached = FileStore.readFile(FileStore.getRootPath(app) + "/sample/m2/sample_data.p");
        assertTrue(FileCodec.decryptWithKey(AppSession.getInstance().sessionKey, cached).contains("s1202"));

        // offline the last grade's samples come from the cache
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView offline = NoteTestSupport.find(main, R.id.listview_sample);
        TestSupport.waitFor(() -> offline.getChildCount() == 2);
        assertEquals("맛보기: 문명의 발생", unitName(offline, 1));
        shadowOf(cm).setActiveNetworkInfo(network);

        // the video: the store page while the player is missing, then the player
        offline.getChildAt(0).findViewById(R.id.icon_video).performClick();
        assertEquals("market://details?id=com.axissoft.starplayer", shadowOf(main).getNextStartedActivity().getDataString());
        PackageInfo player = new PackageInfo();
        player.packageName = "com.axissoft.starplayer";
        shadowOf(app.getPackageManager()).installPackage(player);
        offline.getChildAt(0).findViewById(R.id.icon_video).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("starplayer://play?url="));

        // a stored copy of an older note is dropped, and the viewer downloads the new one
        SampleNoteInfo old = new SampleNoteInfo();
        old.lecture_id = "s1201";
        old.unit_id = "s1201u01";
        old.note_uri = "http://127.0.0.1:18090/Mobile/Sibung3/Files/note/old.zip";
        NoteDatabase db = NoteDatabase.getInstance(app);
        db.insertSampleNote(old, "M2");
        offline.getChildAt(0).findViewById(R.id.icon_note).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(null, db.getSampleNote("s1201", "M2"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("SAMPLE_NOTE", false));
        NoteUnitSubActivity viewer = Robolectric.buildActivity(NoteUnitSubActivity.class, open).setup().get();
        NoteTestSupport.dialog().findViewById(R.id.btn_ok).performClick();
        ViewPager pager = NoteTestSupport.find(viewer, R.id.view_flipper);
        NoteTestSupport.waitAsTimePasses(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(db.getSampleNote("s1201", "M2").note_uri.endsWith("/note/s1201u01.zip"));
    }

    private static String unitName(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_unit_name)).getText().toString();
    }

    private static NoteUnitItemVo unit(String lectureId, String root) throws Exception {
        NoteUnitItemVo item = new NoteUnitItemVo();
        item.userID = "kim01";
        item.grade_code = "M1";
        item.lecture_id = lectureId;
        item.unit_id = lectureId + "u01";
        item.image_localpath = root + lectureId + "/" + item.unit_id;
        new File(item.image_localpath).mkdirs();
        new File(item.image_localpath, "page01.png").createNewFile();
        return item;
    }
}
