/*
 * Tests the unit note viewer: setUp reaches the unit list through NoteUnitListActivityTest, and
 * openNote chooses a unit there and builds NoteUnitSubActivity from the intent the list started.
 * The tests cover downloading the three pages after a mobile-network confirm, sharing, the pages
 * the pager holds, the last-page notice, a single bookmark, reopening offline from the device, mp3
 * playback kept in step with the pages, pausing for a call and on leaving, and a sample missing
 * from the session. openUnitList replaces the units and teachers fields, so a test that opens a
 * second viewer must call it again first.
 */
package com.cytavo.isherpa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alrelix.database.MediaPlayerHelper;
import com.alrelix.database.NoteDatabase;
import com.cytavo.isherpa.NoteTestSupport;
import com.cytavo.isherpa.R;
import com.cytavo.isherpa.TestSupport;
import com.cytavo.isherpa.dialog.FileDownloadDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NoteUnitSubActivityTest {

    private StubServer server;
    /**
     * The lecture intent is kept so that a test can rebuild the unit list later.
     */
    private Intent lecture;
    private RecyclerView teachers;
    private NoteUnitListActivity units;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // The opened lecture is kim01's first, l1101.
        lecture = NoteUnitListActivityTest.openFirstLecture("kim01");
        openUnitList();
    }

    private void openUnitList() {
        units = Robolectric.buildActivity(NoteUnitListActivity.class, lecture).setup().get();
        teachers = units.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> teachers.getChildCount() == 2);
    }

    /** The viewer as the unit list opens it for the chosen unit. */
    private ActivityController<NoteUnitSubActivity> openNote(int card, int row) {
        // This waits because the unit list starts the viewer asynchronously.
        NoteUnitListActivityTest.choose(teachers, card, row);
        units.findViewById(R.id.btn_note_note_list).performClick();
        TestSupport.waitFor(() -> shadowOf(units).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(NoteUnitSubActivity.class, shadowOf(units).getNextStartedActivity()).setup();
    }

    /** Confirms the download that the mobile network asks about, and sees its progress dialog. */
    private static void confirmDownload(NoteUnitSubActivity viewer) {
        // The confirm comes before the download; after OK, a FileDownloadDialog shows its
        // progress.
        assertEquals(viewer.getString(R.string.download_request), NoteTestSupport.message());
        NoteTestSupport.ok();
        assertTrue(NoteTestSupport.dialog() instanceof FileDownloadDialog && NoteTestSupport.dialog().isShowing());
    }

    @Test
    public void pagesDownloadedInOrderSharedBookmarkedOnceAndKeptOnTheDevice() {
        NoteUnitSubActivity viewer = openNote(0, 0).get();
        confirmDownload(viewer);
        ViewPager pager = viewer.findViewById(R.id.view_flipper);
        // The pager only gets an adapter once the pages have been downloaded.
        NoteTestSupport.waitAsTimePasses(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        // The first row of the first card is unit l1101u01, and page index 0 is shared as
        // page01.png.
        assertTrue(sharedPage(viewer).endsWith("/l1101u01/page01.png"));
        // The pager holds the current page and its neighbour: [1, 2] on the first page, [2, 3] on
        // the last.
        assertEquals(Arrays.asList(1, 2), pagesDrawn(pager));
        pager.setCurrentItem(2, false);
        assertTrue(sharedPage(viewer).endsWith("/l1101u01/page03.png"));
        assertEquals(Arrays.asList(2, 3), pagesDrawn(pager));
        // Swiping past the last page shows the last_not notice.
        dragLeft(pager);
        assertEquals(viewer.getString(R.string.last_not), ShadowToast.getTextOfLatestToast());

        View favorite = viewer.findViewById(R.id.icon_favorites);
        favorite.performClick();
        assertEquals(viewer.getString(R.string.bookmark), ShadowToast.getTextOfLatestToast());
        favorite.performClick();
        assertEquals(viewer.getString(R.string.already_bookmark), ShadowToast.getTextOfLatestToast());
        // Two taps leave exactly one bookmark row for kim01.
        assertEquals(1, NoteDatabase.getInstance(viewer).getUnitNotes("kim01", "0", "0", "y").size());

        // opened again later, offline: the pages come from the device, the bookmark stays
        shadowOf((ConnectivityManager) viewer.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openUnitList();
        NoteUnitSubActivity again = openNote(0, 0).get();
        assertEquals(3, ((ViewPager) again.findViewById(R.id.view_flipper)).getAdapter().getCount());
        assertFalse(NoteTestSupport.dialog().isShowing());
        again.findViewById(R.id.icon_favorites).performClick();
        assertEquals(again.getString(R.string.already_bookmark), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mp3PlaysWithSeekBarSyncsPagesPausesOnCallAndLeavingLoggedOnce() {
        // Every media source reports 3000 ms, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityController<NoteUnitSubActivity> controller = openNote(0, 0);
        NoteUnitSubActivity viewer = controller.get();
        confirmDownload(viewer);
        ViewPager pager = viewer.findViewById(R.id.view_flipper);
        NoteTestSupport.waitAsTimePasses(() -> pager.getAdapter() != null);

        // The mp3 is a second download, with its own confirm; the player appears once it is done.
        viewer.findViewById(R.id.btn_noteedit).performClick();
        confirmDownload(viewer);
        NoteTestSupport.waitAsTimePasses(() -> viewer.findViewById(R.id.view_mp3).getVisibility() == View.VISIBLE);

        ToggleButton sync = viewer.findViewById(R.id.toggle_sync);
        // This unit has sync data, so the toggle turns on; the unit at row 1 refuses it at the end
        // of the test.
        sync.performClick();
        assertTrue(sync.isChecked());
        ToggleButton play = viewer.findViewById(R.id.toggle_playpause);
        play.performClick();
        // The player is read from the activity's private field mediaPlayer.
        MediaPlayerHelper player = ReflectionHelpers.getField(viewer, "mediaPlayer");
        assertTrue(player.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TextView position = viewer.findViewById(R.id.tv_position);
        // At 1500 ms the position shows whole seconds, 00:00:01; 3000 ms gives the 00:00:03
        // duration and the SeekBar's maximum.
        TestSupport.waitFor(() -> position.getText().toString().equals("00:00:01"));
        assertEquals("00:00:03", ((TextView) viewer.findViewById(R.id.tv_duration)).getText().toString());
        assertEquals(3000, ((SeekBar) viewer.findViewById(R.id.SeekBar1)).getMax());
        // the audio turned the page, and turning a page moves the audio to the page's start
        assertEquals(1, pager.getCurrentItem());
        // Moving to page index 2 seeks the audio to 2000 ms, that page's start, and records one
        // use log of type "2".
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, player.mediaPlayer.getCurrentPosition());
        TestSupport.waitFor(() -> NoteTestSupport.useLogs(server, "l1101u01", "2") == 1);

        TelephonyManager phone = (TelephonyManager) viewer.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback; after that, two taps on the play toggle make it play
        // again.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player.mediaPlayer.isPlaying());
        play.performClick();
        play.performClick();
        assertTrue(player.mediaPlayer.isPlaying());
        // Stopping the screen stops playback, and the use-log count stays at 1.
        controller.pause().stop();
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(1, NoteTestSupport.useLogs(server, "l1101u01", "2"));
        // closing the screen stops listening for calls
        controller.destroy();
        // getListenersForFlags is a method of the telephony shadow, called by reflection; no
        // call-state listener is left after destroy.
        assertFalse(ReflectionHelpers.<Iterable<?>>callInstanceMethod(shadowOf(phone), "getListenersForFlags",
                ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE)).iterator().hasNext());

        // a unit with no sync data
        openUnitList();
        // Row 1 of the first card is the unit whose sync toggle is refused with the not_setting
        // notice.
        NoteUnitSubActivity other = openNote(0, 1).get();
        ToggleButton noSync = other.findViewById(R.id.toggle_sync);
        noSync.performClick();
        assertFalse(noSync.isChecked());
        assertEquals(other.getString(R.string.not_setting), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSampleMissingFromTheSessionAsksToTryAgain() {
        // The intent has no component; buildActivity supplies it. SAMPLE_NOTE is set, and the
        // session holds no sample.
        NoteUnitSubActivity viewer = Robolectric.buildActivity(NoteUnitSubActivity.class,
                new Intent().putExtra("SAMPLE_NOTE", true)).setup().get();
        assertEquals(viewer.getString(R.string.not_info_retry), NoteTestSupport.message());
        NoteTestSupport.ok();
        assertTrue(viewer.isFinishing());
    }

    /** The page the share sheet is given, as the FileProvider names it. */
    private static String sharedPage(NoteUnitSubActivity viewer) {
        viewer.findViewById(R.id.icon_share).performClick();
        // The share click starts a chooser; the SEND intent is carried inside it as EXTRA_INTENT.
        // Taking it consumes the started activity.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri page = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.cytavo.isherpa.provider", page.getAuthority());
        return page.getPath();
    }

    /** A finger swiping the pager to the left. */
    /** The pages whose pictures the pager holds, each told by the squares its picture carries (as many as its number). */
    private static List<Integer> pagesDrawn(ViewPager pager) {
        // Each held page's picture is read along y = 30 at x = 30, 60, 90 and so on, counting
        // white pixels until the first that is not white: white at 30, 60 and 90 but not at 120
        // gives 3.
        List<Integer> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            Bitmap picture = ((BitmapDrawable) ((ImageView) pager.getChildAt(i).findViewById(R.id.iv_note_contents)).getDrawable()).getBitmap();
            int squares = 0;
            while (picture.getPixel(30 + squares * 30, 30) == Color.WHITE) {
                squares++;
            }
            pages.add(squares);
        }
        // The sort is needed because the pager's children are not kept in page order.
        Collections.sort(pages);
        return pages;
    }

    private static void dragLeft(ViewPager pager) {
        // The drag starts at 80% of the width, moves 30 px every 10 ms five times and lifts 150 px
        // to the left at 60 ms: on a 480 px pager it goes from 384 to 234.
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() * 0.8f;
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 30, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 150, y, 0));
    }
}
