/*
 * Filters a list of runtime permissions down to the ones not yet granted. The result keeps the
 * order in which they were passed.
 */
package com.alrelix.log;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtil {

    // 주어진 권한 중 아직 허용되지 않은 것만 돌려준다 (모두 허용이면 빈 배열)
    public static String[] getDeniedPermissions(Activity activity, String... permissions) {
        ArrayList<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // The array is sized to the number denied, so it is zero-length when everything is
        // granted.
        return denied.toArray(new String[denied.size()]);
    }
}
