package com.alrelix.log;

import android.util.Log;

/**
 * 앱 로그. log 하나에 여러 이름(info, l, print, error, screen)이 붙어 있다.
 */
public class Logger {

    private static final String TAG = "ISHERPA_APP";

    public static void log(String msg) {
        Log.d(TAG, "" + msg);
    }

    public static void info(String msg) {
        log(msg);
    }

    public static void l(String msg) {
        log(msg);
    }

    public static void print(String msg) {
        log(msg);
    }

    public static void error(String msg) {
        log(msg);
    }

    // 화면 진입 기록
    public static void screen(String screenName) {
        log("screen : " + screenName);
    }
}
