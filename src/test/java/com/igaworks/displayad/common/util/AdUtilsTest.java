/*
 * Tests the SDK's small utilities under Robolectric, using the shared application context:
 * DebugLog's switch on a debug package, FileUtil's write modes, LayoutScaler's ratios and rotation
 * check, MainThreadUtil's choice between running a task inline and posting it, and RootDetector's
 * two signals. To make a package look installed, a test adds a bare PackageInfo to the shadow
 * package manager, which DebugLog and RootDetector both read.
 */
package com.igaworks.displayad.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Surface;

import com.igaworks.displayad.part.onespot.video.network.RootDetector;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers a package with only its name set, which is enough for the code under test to see
     * it as installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void debugLogWritesOnlyWithTheDebugPackageInstalled() {
        // Passing true does not turn debug logging on by itself: without the debug package it
        // stays off, and the "hidden" message must not reach the log, as the single log entry
        // checked below proves.
        DebugLog.initLevel(context, true);
        assertFalse(DebugLog.isDebugEnabled());
        DebugLog.logInfo(Thread.currentThread(), "hidden");

        install("com.igaworks.adpopcorn.debug");
        // initLevel checks for the package again on each call, so it must run after the install;
        // false here still gives enabled because the package is now present.
        DebugLog.initLevel(context, false);
        assertTrue(DebugLog.isDebugEnabled());
        DebugLog.logInfo(Thread.currentThread(), "shown");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("IgaworksDisplayAd");
        assertEquals(1, logs.size());
        // The logged line starts with the message followed by " ( ", so the check is only a prefix
        // match.
        assertTrue(logs.get(0).msg.startsWith("shown ( "));

        // Removing the package and calling initLevel again turns logging back off.
        shadowOf(context.getPackageManager()).deletePackage("com.igaworks.adpopcorn.debug");
        DebugLog.initLevel(context, false);
        assertFalse(DebugLog.isDebugEnabled());
    }

    @Test
    public void fileUtilWritesAppendsAndFindsPrivateFiles() throws Exception {
        File file = context.getFileStreamPath("ad.dat");
        // MODE_PRIVATE replaces the file and MODE_APPEND adds to its end: "ab" then "cd" gives
        // "abcd", and a later private write of "x" leaves only "x".
        FileUtil.writeFile(context, "ad.dat", "ab".getBytes(), FileUtil.FileMode.MODE_PRIVATE);
        FileUtil.writeFile(context, "ad.dat", "cd".getBytes(), FileUtil.FileMode.MODE_APPEND);
        assertEquals("abcd", new String(Files.readAllBytes(file.toPath())));
        FileUtil.writeFile(context, "ad.dat", "x".getBytes(), FileUtil.FileMode.MODE_PRIVATE);
        assertEquals("x", new String(Files.readAllBytes(file.toPath())));
        assertTrue(FileUtil.fileExists(file.getPath()));
        // fileExists takes a full path; it is checked for a written file and for a path that was
        // never written.
        assertFalse(FileUtil.fileExists(file.getPath() + ".none"));
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
    public void layoutScalerScalesTheDesignToALandscapeScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 2400 x 1080 px against the 1280 x 720 landscape design
        LayoutScaler.initScale(activity);
        // The qualifiers give 800 dp by 360 dp at xxhdpi, three pixels per dp, so 2400 by 1080 px;
        // 2400 / 1280 = 1.875 across and 1080 / 720 = 1.5 down.
        assertEquals(2400 / 1280.0, LayoutScaler.getWidthRatio(), 1e-9);
        assertEquals(1.5, LayoutScaler.getHeightRatio(), 1e-9);

        // isLandscape follows the display rotation, not the landscape qualifier: rotation 0 reads
        // as portrait and 270 as landscape on the same screen.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        assertFalse(LayoutScaler.isLandscape(activity));
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertTrue(LayoutScaler.isLandscape(activity));
    }

    @Test
    public void mainThreadUtilRunsInlineOnMainAndPostsFromAWorker() throws Exception {
        List<String> ran = new ArrayList<>();
        // The test thread counts as the main thread under Robolectric, so the task runs at once,
        // before runOnMainThread returns.
        MainThreadUtil.runOnMainThread(() -> ran.add("main"));
        assertEquals(Arrays.asList("main"), ran);

        // From a worker thread the task is posted to the main looper instead; it records whether
        // it ran on the main thread.
        Thread worker = new Thread(() -> MainThreadUtil.runOnMainThread(() -> ran.add(MainThreadUtil.isMainThread() ? "posted" : "worker")));
        worker.start();
        worker.join();
        // After join the posted task still has not run, because Robolectric's main looper holds
        // queued work until it is idled.
        assertEquals(1, ran.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("main", "posted"), ran);
    }

    @Test
    public void rootDetectorFindsTestKeysAndSuPackages() {
        // With the default build tags and no su package, the device is not seen as rooted.
        assertFalse(RootDetector.isDeviceRooted(context));
        ShadowBuild.setTags("test-keys");
        assertTrue(RootDetector.isDeviceRooted(context));
        // Resetting the tags to release-keys isolates the second signal: an installed su-manager
        // package alone marks the device rooted.
        ShadowBuild.setTags("release-keys");
        install("eu.chainfire.supersu");
        assertTrue(RootDetector.isDeviceRooted(context));
    }
}
