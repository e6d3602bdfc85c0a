// Stand-in for the Facebook SDK's AppLinkData (not served here): the app link an activity was
// started with, read from the "al_applink_data" bundle of its intent; null when there is none.
package com.facebook.applinks;

import android.app.Activity;
import android.content.Intent;

public class AppLinkData {

    private AppLinkData() {
    }

    public static AppLinkData createFromActivity(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null || intent.getBundleExtra("al_applink_data") == null) {
            return null;
        }
        return new AppLinkData();
    }
}
