/*
 * Runs the rewarded video activity under Robolectric, with the local test server answering its
 * reward claims, and checks playback, the end card, the claim result and closing. start builds the
 * launch intent with the campaign extras and brings the activity up to resumed. Helper methods
 * then find views by type, by tag or by the text they show, including inside the latest dialog.
 * The tests drive the player through ShadowVideoView by firing its prepared and completion
 * listeners. The listener that setUp registers on the shared ActivityStack counts the events the
 * host hears, and the expected texts come from the AdConfig instance.
 */
package com.igaworks.displayad.part.onespot.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.igaworks.displayad.AdTestServer;
import com.igaworks.displayad.common.ActivityStack;
import com.igaworks.displayad.part.onespot.video.network.AdConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApVideoAdActivityTest {
    private static final String LANDING = "market://details?id=com.example.wordgame";
    private HttpServer server;
    /**
     * Counts of onVideoCompleted and onVideoClosed calls, checked against exact numbers to show
     * that the host hears each event once.
     */
    private int completed;
    private int closed;
    /**
     * Holds the message and label strings the activity shows, so each assertion matches whatever
     * text AdConfig supplies.
     */
    private AdConfig texts;

    @Before
    public void setUp() throws Exception {
        server = AdTestServer.start();
        texts = AdConfig.getInstance(RuntimeEnvironment.getApplication());
        // the host hears of the ad through the SDK's listener
        ActivityStack.getInstance().setVideoAdListener(new ActivityStack.VideoAdListener() {
            @Override
            public void onVideoCompleted() {
                completed++;
            }

            @Override
            public void onVideoClosed() {
                closed++;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Started as the SDK starts it, with the campaign in the extras. */
    private ActivityController<ApVideoAdActivity> start(String conversionKey, String ptid, String videoUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApVideoAdActivity.class)
                .putExtra("cKey", conversionKey).putExtra("ptid", ptid).putExtra("videoURL", videoUrl)
                .putExtra("campaignName", "영단어 암기왕").putExtra("campaignDescription", "하루 10분\n영단어")
                .putExtra("redirectURL", LANDING).putExtra("rewardName", "100 coins");
        // setup() runs create, start and resume, so the views exist when it returns.
        return Robolectric.buildActivity(ApVideoAdActivity.class, intent).setup();
    }

    private static ViewGroup root(ApVideoAdActivity activity) {
        // The activity's own layout is the single child of the content frame.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Looks only at direct children and returns the first match, so the order in which children
     * were added decides which view is found.
     */
    private static <T extends View> T child(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                return type.cast(parent.getChildAt(i));
            }
        }
        return null;
    }

    /** The view showing text, or null. */
    private static View find(View view, String text) {
        // Searches depth-first for a TextView whose whole text equals the given text; a partial
        // match is never returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View inDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Searches only the most recent dialog, and only while it is showing, so a dismissed
        // dialog gives null.
        return dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
    }

    /** The player prepares a 30 s video, is at 12.5 s, and then plays to the end. */
    private static void playToEnd(ApVideoAdActivity activity) {
        VideoView video = child(root(activity), VideoView.class);
        ShadowVideoView player = shadowOf(video);
        // The 30 s duration and the 12.5 s position are set before onPrepared fires; the START
        // state checked afterwards shows that the activity started playback in response.
        player.setDuration(30000);
        video.seekTo(12500);
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        player.getOnCompletionListener().onCompletion(null);
    }

    @Test
    public void playsCountsDownClaimsTheRewardAndShowsTheEndCard() throws Exception {
        // A ptid unique to this run, so the first claim in this test gets a reward toast; the
        // second activity below reuses it to get the "already rewarded" answer.
        String ptid = "pt" + System.nanoTime();
        ActivityController<ApVideoAdActivity> controller = start("ck_video_word", ptid, AdTestServer.url(server) + "/v.mp4");
        ApVideoAdActivity activity = controller.get();
        ViewGroup root = root(activity);
        VideoView video = child(root, VideoView.class);
        assertEquals(AdTestServer.url(server) + "/v.mp4", shadowOf(video).getVideoURIString());
        // back is ignored until the video has ended
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        playToEnd(activity);
        TextView countdown = child(root, TextView.class);
        // 17 is the time left, (30000 − 12500) ms = 17500 ms, in whole seconds with the fraction
        // dropped.
        assertEquals("17", countdown.getText().toString());
        assertTrue(countdown.isShown());
        assertEquals(1, completed);
        // Tags 1, 2 and 3 mark the replay, landing and close views; findViewWithTag compares with
        // equals, so the boxed Integer matches.
        View replay = root.findViewWithTag(1);
        View close = root.findViewWithTag(3);
        assertTrue(replay.isShown());
        assertTrue(close.isShown());
        assertNotNull(find(root, "영단어 암기왕"));
        // The success toast is rewardFormat filled with the reward name from the extras; await
        // keeps idling the main looper until the claim's reply has produced it.
        String granted = String.format(texts.rewardFormat, "100 coins");
        AdTestServer.await(() -> granted.equals(ShadowToast.getTextOfLatestToast()));

        // replay hides the end card; the second end tells the host nothing new and claims nothing
        replay.performClick();
        assertFalse(replay.isShown());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(1, completed);
        // The sleep gives any late claim time to come back, and await with a condition that is
        // already true idles the main looper once, so anything posted shows up before the toasts
        // are counted.
        Thread.sleep(300);
        AdTestServer.await(() -> true);
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(inDialog("already rewarded"));

        // Tag 2 opens the URL passed as redirectURL.
        root.findViewWithTag(2).performClick();
        assertEquals(LANDING, shadowOf(activity).getNextStartedActivity().getDataString());

        close.performClick();
        assertTrue(activity.isFinishing());
        // closed is checked only after the full teardown, since under Robolectric finishing alone
        // does not run the later lifecycle callbacks.
        controller.pause().stop().destroy();
        assertEquals(1, closed);

        // the same placement claims the campaign again: the server's answer is shown
        playToEnd(start("ck_video_word", ptid, "http://127.0.0.1/v.mp4").get());
        // A repeat claim for the same ptid shows a dialog instead of a second toast, so the toast
        // count stays at one.
        AdTestServer.await(() -> inDialog("already rewarded") != null);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aRefusedClaimOffersARetry() throws Exception {
        // The conversion key is unknown to the server, so the claim is refused and the activity
        // offers a retry.
        ApVideoAdActivity activity = start("ck_unknown", "pt" + System.nanoTime(), "http://127.0.0.1/v.mp4").get();
        playToEnd(activity);
        AdTestServer.await(() -> inDialog(texts.retryMessage) != null);
        // Cancel only dismisses the dialog; the activity stays open.
        inDialog(texts.cancelButtonLabel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aCampaignWithNoDescriptionShowsItsCard() {
        // Only the required extras and the name are given; with no description, redirect or reward
        // name the card still shows the title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApVideoAdActivity.class)
                .putExtra("cKey", "ck_video_word").putExtra("ptid", "pt1").putExtra("videoURL", "http://127.0.0.1/v.mp4")
                .putExtra("campaignName", "영단어 암기왕");
        assertNotNull(find(root(Robolectric.buildActivity(ApVideoAdActivity.class, intent).setup().get()), "영단어 암기왕"));
    }

    @Test
    public void withoutAVideoTheAdSaysSoAndCloses() {
        // With a null video URL a confirm dialog is shown instead of playback, and its button
        // finishes the activity.
        ApVideoAdActivity activity = start("ck_video_word", "pt1", null).get();
        assertNotNull(inDialog(texts.confirmMessage));
        inDialog(texts.buttonLabel).performClick();
        assertTrue(activity.isFinishing());
    }
}
