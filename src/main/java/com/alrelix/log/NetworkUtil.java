/*
 * Classifies the active network as none, Wi-Fi-like or mobile through ConnectivityManager. The
 * boolean helpers all derive from that single result, so every caller agrees on what counts as
 * connected.
 */
package com.alrelix.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    // 연결 없음 0, 와이파이 등 1, 모바일 데이터 2
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both give TYPE_NONE.
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        // Any connected type other than TYPE_MOBILE, such as Ethernet, counts as TYPE_WIFI.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? TYPE_MOBILE : TYPE_WIFI;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkType(context) != TYPE_NONE;
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    // 모바일 데이터로 받을 때는 다운로드 전에 묻는다
    public static boolean needDownloadConfirm(Context context) {
        return getNetworkType(context) == TYPE_MOBILE;
    }
}
