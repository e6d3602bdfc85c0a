// Stand-in for the Facebook SDK's FacebookSdk (not served here): this build talks to no Facebook
// server, so there is nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
