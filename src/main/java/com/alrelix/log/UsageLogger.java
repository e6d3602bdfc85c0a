package com.alrelix.log;

/**
 * 서버 요청 기록. 디버그 빌드(setDebugMode(true))에서만 로그로 남긴다.
 */
public class UsageLogger {

    private static UsageLogger instance = null;

    private boolean debugMode = false;

    public static UsageLogger getInstance() {
        if (instance == null) {
            instance = new UsageLogger();
        }
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    // kind: "req" 등 기록 종류, text: 요청 내용
    public void record(String kind, String text) {
        if (debugMode) {
            Logger.log(kind + " : " + text);
        }
    }
}
