// Stand-in for the IGAWorks Common SDK's IgawCommon (not served here): session tracking for an
// analytics service that this build does not talk to, so the calls do nothing.
package com.igaworks;

import android.app.Activity;
import android.app.Application;

public final class IgawCommon {

    private IgawCommon() {
    }

    public static void autoSessionTracking(Application application) {
    }

    public static void startSession(Activity activity) {
    }

    public static void endSession() {
    }
}
