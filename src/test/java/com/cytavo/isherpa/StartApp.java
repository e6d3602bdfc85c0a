/*
 * Launches the app as the launcher would, inside Robolectric, and prints its first screen. It
 * starts the stub server, resolves the MAIN/LAUNCHER activity within the app's own package, and
 * builds that activity through its lifecycle. It then answers any permission request with a grant,
 * runs the main looper once and walks the window's view tree. Everything is printed to standard
 * out; the method makes no assertions.
 */
package com.cytavo.isherpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The README's start command: Robolectric plays Android's part and no more. It has created the
 * application named in the manifest; this resolves the MAIN/LAUNCHER activity, starts it with the
 * stub server running, lets the user allow the permission dialog, and prints what the first
 * screen shows. Left out of the test run (see pom.xml); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Runs before anything else touches the app, because startServer also drops the singletons
        // an earlier application left behind.
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the lookup to this app, so resolveActivity finds the manifest's
        // launcher activity and not another package's.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        // The intent is made explicit with the resolved class, so the built activity receives the
        // same launch intent it resolved from.
        launch.setClassName(app, info.activityInfo.name);
        // setup() drives create, start, postCreate, resume and visible, so any permission request
        // made during start-up is already recorded below.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        // Null when the activity asked for nothing, for instance when it already holds its
        // permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("permission dialog: " + Arrays.toString(asked.requestedPermissions) + " -> allow");
            // Granted on the application before the callback, so permission checks made inside
            // onRequestPermissionsResult see them as held.
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        // The condition is true at once, so this idles the main looper a single time and does not
        // wait on worker threads.
        TestSupport.waitFor(() -> true);

        System.out.println("application: " + app.getClass().getName());
        System.out.println("first screen: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the tree depth first with a constant indent and skips an invisible view together with
     * its children. A non-empty TextView prints its text. A pager with an adapter prints its
     * position, e.g. item 0 of 5 gives "page 1 of 5". Any other leaf with an id prints its entry
     * name. ViewGroups print nothing themselves but are still descended into.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            ViewPager pager = (ViewPager) view;
            System.out.println(indent + "pager: page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount());
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
