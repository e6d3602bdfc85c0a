// Stand-in for the Facebook SDK's AppEventsConstants (not served here): the event name the app logs.
package com.facebook.appevents;

public final class AppEventsConstants {

    public static final String EVENT_NAME_ACTIVATED_APP = "fb_mobile_activate_app";

    private AppEventsConstants() {
    }
}
