// Stand-in for the Facebook SDK's AccessToken (not served here). Only a Facebook sign-in makes a
// token, and the app never starts one, so there is no current token.
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private final Set<String> permissions = new HashSet<String>();

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
