// Stand-in for the Facebook SDK's Profile (not served here). A profile comes with a Facebook
// sign-in, which the app never starts, so there is no current profile.
package com.facebook;

public final class Profile {

    private Profile() {
    }

    public static Profile getCurrentProfile() {
        return null;
    }
}
