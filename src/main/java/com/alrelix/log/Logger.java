/*
 * Thin wrappers over android.util.Log with one fixed tag. Prepending "" turns a null message into
 * the text "null".
 */
package com.alrelix.log;

import android.util.Log;

/**
 * 앱 로그.
 */
public class Logger {

    private static final String TAG = "ISHERPA_APP";

    public static void log(String msg) {
        Log.d(TAG, "" + msg);
    }

    public static void error(String msg) {
        Log.e(TAG, "" + msg);
    }

    // 화면 진입 기록
    public static void screen(String screenName) {
        log("screen : " + screenName);
    }
}
