// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm, not served here).
// There is no GCM server: register() issues a registration id itself and hands it to the app's
// GCMBaseIntentService (the one the manifest declares), as GCM would; the service stores it.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFS_NAME = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        // GCM needs Android 2.2 (API 8) or later.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("GCM needs API level 8, this device has " + Build.VERSION.SDK_INT);
        }
    }

    public static void checkManifest(Context context) {
        if (findServiceClass(context) == null) {
            throw new IllegalStateException("The manifest declares no service extending GCMBaseIntentService");
        }
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id given");
        }
        String serviceClass = findServiceClass(context);
        if (serviceClass == null) {
            throw new IllegalStateException("The manifest declares no service extending GCMBaseIntentService");
        }
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context, serviceClass);
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.startService(intent);
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    // Set only by setRegisteredOnServer in the library, which the app never calls.
    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String findServiceClass(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo service : info.services) {
                    try {
                        Class<?> type = Class.forName(service.name, false, context.getClassLoader());
                        if (GCMBaseIntentService.class.isAssignableFrom(type)) {
                            return service.name;
                        }
                    } catch (ClassNotFoundException e) {
                        // not one of this app's classes
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // own package: always found
        }
        return null;
    }
}
