/*
 * Checks the note tab of MainActivity against the test server. For a logged-in member it checks
 * the lecture grid, the encrypted per-user cache, and removal of downloaded units whose lecture is
 * no longer listed. For a guest it checks the sample list per grade, its cache, the video button,
 * and the new download of a changed sample note. Each case runs online and then again with no
 * active network, when the same views must fill from the cached .p files. setUp mounts external
 * storage before any test writes through FileStore, and keeps the ConnectivityManager so tests can
 * switch the network off and back on.
 */
package com.cytavo.isherpa.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;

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

    private final Application app = RuntimeEnvironment.getApplication();
    private ConnectivityManager network;

    @Before
    public void setUp() {
        TestSupport.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The grid's adapter is set only once lectures have loaded, so a non-null adapter marks the
     * tab as ready.
     */
    private static MainActivity openNoteTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.grid_note_list);
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        return main;
    }

    @Test
    public void memberLecturesCachedStaleUnitsDroppedTapOpensUnits() throws Exception {
        // kim01 becomes the logged-in member. The folder uses lower-case m1, while the unit
        // records carry grade M1.
        TestSupport.login("kim01");
        String root = FileStore.getRootPath(app) + "/kim01/m1/";
        // units downloaded earlier: one of a lecture still chosen, one of a lecture dropped since
        NoteUnitItemVo kept = unit("l1101", root);
        // l1109 is the lecture the server is expected not to list any more, so its unit should be
        // removed.
        NoteUnitItemVo dropped = unit("l1109", root);

        GridView grid = openNoteTab().findViewById(R.id.grid_note_list);
        // Two lectures come back from the server; the cache check below shows that l1105 is one of
        // them.
        assertEquals(2, grid.getAdapter().getCount());
        String cached = FileStore.readFile(root + "kim01.p");
        // The plain lecture id is missing from the file text, yet decrypting with the session key
        // shows l1105, so the file is stored encrypted.
        assertFalse(cached.contains("l1101"));
        assertTrue(FileCodec.decryptWithKey(AppSession.getInstance().sessionKey, cached).contains("l1105"));
        // The dropped lecture's whole folder and its database row are removed, while the kept
        // unit's image and row remain.
        assertFalse(new File(root + "l1109").exists());
        assertTrue(new File(kept.image_localpath, "page01.png").exists());
        NoteDatabase db = NoteDatabase.getInstance(app);
        assertFalse(db.hasUnitNote(dropped));
        assertTrue(db.hasUnitNote(kept));

        // offline the grid comes from the cache
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity main = openNoteTab();
        grid = main.findViewById(R.id.grid_note_list);
        assertEquals(2, grid.getAdapter().getCount());
        // Clicking position 1 stores that lecture, l1105, in AppSession and opens the unit list,
        // so l1105 must sit second in the grid.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(NoteUnitListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("l1105", AppSession.getInstance().getLectureInfo().lecture_id);
    }

    /**
     * Builds a downloaded unit. For l1101 the unit id is l1101u01 and the image folder is
     * root/l1101/l1101u01, holding an empty page01.png with a matching NoteDatabase row.
     */
    private NoteUnitItemVo unit(String lectureId, String root) throws Exception {
        NoteUnitItemVo item = new NoteUnitItemVo();
        item.userID = "kim01";
        item.grade_code = "M1";
        item.lecture_id = lectureId;
        item.unit_id = lectureId + "u01";
        item.image_localpath = root + lectureId + "/" + item.unit_id;
        new File(item.image_localpath).mkdirs();
        new File(item.image_localpath, "page01.png").createNewFile();
        NoteDatabase.getInstance(app).insertUnitNote(item);
        return item;
    }

    @Test
    public void guestSamplesByGradeCachedVideoAndChangedSampleDownloadedAgain() {
        // No one is logged in, so the note tab shows the sample list instead of the lecture grid.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listview_sample);
        // The count is of rows the list has laid out; the default grade shows two samples.
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        assertEquals("맛보기: 시의 아름다움", NoteTestSupport.text(list.getChildAt(0), R.id.tv_unit_name));
        main.findViewById(R.id.tab_grade_2).performClick();
        // The wait also checks the first title, so it cannot pass on the previous grade's two
        // rows.
        TestSupport.waitFor(() -> list.getChildCount() == 2
                && NoteTestSupport.text(list.getChildAt(0), R.id.tv_unit_name).equals("맛보기: 연립방정식"));
        // Samples are cached per grade, here under sample/m2, as an encrypted sample_data.p.
        String cached = FileStore.readFile(FileStore.getRootPath(app) + "/sample/m2/sample_data.p");
        assertTrue(FileCodec.decryptWithKey(AppSession.getInstance().sessionKey, cached).contains("s1202"));

        // offline the last grade's samples come from the cache
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // Offline, a new screen fills the sample list from the cache of the last grade viewed.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView samples = main.findViewById(R.id.listview_sample);
        TestSupport.waitFor(() -> samples.getChildCount() == 2);
        assertEquals("맛보기: 문명의 발생", NoteTestSupport.text(samples.getChildAt(1), R.id.tv_unit_name));
        shadowOf(network).setActiveNetworkInfo(online);

        // the video: the store page while the player is missing, then the player
        samples.getChildAt(0).findViewById(R.id.icon_video).performClick();
        // Without the player package installed, the video icon opens a market: details page; once
        // the package is installed, the icon launches the player's own URI scheme.
        assertEquals("market://details?id=com.axissoft.starplayer", shadowOf(main).getNextStartedActivity().getDataString());
        PackageInfo player = new PackageInfo();
        player.packageName = "com.axissoft.starplayer";
        shadowOf(app.getPackageManager()).installPackage(player);
        samples.getChildAt(0).findViewById(R.id.icon_video).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("starplayer://play?url="));

        // a stored copy of an older note (its mp3 never downloaded) is dropped, and the viewer downloads the new one
        SampleNoteInfo old = new SampleNoteInfo();
        old.lecture_id = "s1201";
        old.note_uri = "http://127.0.0.1:18090/Mobile/Sibung3/Files/note/old.zip";
        NoteDatabase db = NoteDatabase.getInstance(app);
        // A stored sample note for s1201 in grade M2 is given an older note_uri than the one the
        // server now reports.
        db.insertSampleNote(old, "M2");
        samples.getChildAt(0).findViewById(R.id.icon_note).performClick();
        // The stale record is already gone when the tap returns, before the viewer opens with
        // SAMPLE_NOTE set.
        assertNull(db.getSampleNote("s1201", "M2"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("SAMPLE_NOTE", false));
        ViewPager pager = Robolectric.buildActivity(NoteUnitSubActivity.class, open).setup().get().findViewById(R.id.view_flipper);
        NoteTestSupport.ok();
        // The pager gets an adapter only after the note has been downloaded, so the test waits on
        // that.
        NoteTestSupport.waitAsTimePasses(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        // After the download, the record holds the new note_uri, which ends in the unit file
        // s1201u01.zip.
        assertTrue(db.getSampleNote("s1201", "M2").note_uri.endsWith("/note/s1201u01.zip"));
    }
}
