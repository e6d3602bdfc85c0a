/*
 * Keeps app settings and device values in one private SharedPreferences file. Each getter reopens
 * the file through prefs(ctx) and falls back to a fixed default when its key is absent. Each
 * setter writes a single key with a synchronous commit. Where a setter and its getter have
 * different names, such as saveToken and getGcmToken, both still use the same key constant, so a
 * rename must keep that key. The object holds no state besides the singleton itself.
 */
package com.alrelix.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 앱 설정값 저장소 (SharedPreferences). 값 하나는 키 하나에만 저장되고, 여러 이름으로 불리는 값은
 * 한 메서드를 거친다.
 */
public class BadgeStore {

    /**
     * File name passed to getSharedPreferences. Changing it opens a new, empty store, and every
     * getter then returns its default.
     */
    private static final String PREF_NAME = "badge_store";

    /**
     * These key strings are stored on the device. Editing one leaves any value saved under the old
     * name unreachable.
     */
    private static final String KEY_BADGE_COUNT = "badge_count";
    private static final String KEY_BADGE_INITIALIZED = "badge_initialized";
    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_SOUND_ENABLED = "sound_enabled";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_IMEI = "imei";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_ADMIN_EMAIL = "admin_email";
    private static final String KEY_ATTENDANCE_YN = "attendance_check_yn";
    private static final String KEY_MARKET_REVIEW_YN = "market_review_yn";
    private static final String KEY_MANGTO_COUNT = "mangto_count";
    private static final String KEY_EVENT_POPUP_ID = "event_popup_id";

    private static BadgeStore instance = null;

    /**
     * Synchronized so that two threads calling at once cannot create two instances. The instance
     * holds no Context, so callers pass one on every call.
     */
    public static synchronized BadgeStore getInstance() {
        if (instance == null) {
            instance = new BadgeStore();
        }
        return instance;
    }

    /**
     * Looks the store up on each call instead of caching it, so any Context may be passed.
     * MODE_PRIVATE limits access to this app.
     */
    private SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * commit() writes to disk before it returns and reports success. setDeviceId and setImei pass
     * that result back to callers, while the other String setters drop it.
     */
    private boolean putString(Context ctx, String key, String value) {
        return prefs(ctx).edit().putString(key, value).commit();
    }

    private String getString(Context ctx, String key, String defValue) {
        return prefs(ctx).getString(key, defValue);
    }

    // 뱃지
    public int getBadgeCount(Context ctx) {
        // Returns 0 before any count is saved. PushReceiver decrements this value and clamps it at
        // 0.
        return prefs(ctx).getInt(KEY_BADGE_COUNT, 0);
    }

    public void setBadgeCount(Context ctx, int count) {
        prefs(ctx).edit().putInt(KEY_BADGE_COUNT, count).commit();
    }


    public boolean isBadgeInitialized(Context ctx) {
        return prefs(ctx).getBoolean(KEY_BADGE_INITIALIZED, false);
    }

    public void setBadgeInitialized(Context ctx, boolean initialized) {
        prefs(ctx).edit().putBoolean(KEY_BADGE_INITIALIZED, initialized).commit();
    }

    // 푸시 / 소리 설정 (기본값 켜짐)
    public boolean isPushEnabled(Context ctx) {
        // With no value stored, push notifications count as on.
        return prefs(ctx).getBoolean(KEY_PUSH_ENABLED, true);
    }

    public void setPushEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean(KEY_PUSH_ENABLED, enabled).commit();
    }

    public boolean isSoundEnabled(Context ctx) {
        return prefs(ctx).getBoolean(KEY_SOUND_ENABLED, true);
    }

    public void setSoundEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean(KEY_SOUND_ENABLED, enabled).commit();
    }

    // 단말 정보
    public String getDeviceId(Context ctx) {
        return getString(ctx, KEY_DEVICE_ID, "");
    }

    public boolean setDeviceId(Context ctx, String deviceId) {
        return putString(ctx, KEY_DEVICE_ID, deviceId);
    }

    public String getImei(Context ctx) {
        return getString(ctx, KEY_IMEI, "");
    }

    public boolean setImei(Context ctx, String imei) {
        return putString(ctx, KEY_IMEI, imei);
    }

    // 푸시 토큰
    public void saveToken(Context ctx, String token) {
        putString(ctx, KEY_PUSH_TOKEN, token);
    }

    /**
     * Reads the key that saveToken writes.
     */
    public String getGcmToken(Context ctx) {
        return getString(ctx, KEY_PUSH_TOKEN, "");
    }

    // 관리자(문의) 메일
    public void setAdminEmail(Context ctx, String email) {
        putString(ctx, KEY_ADMIN_EMAIL, email);
    }

    /**
     * Reads the key that setAdminEmail writes.
     */
    public String getInquiryEmail(Context ctx) {
        return getString(ctx, KEY_ADMIN_EMAIL, "");
    }

    // 출석체크 여부 ("Y"/"N", 모르면 "")
    public void setAttendanceCheckYN(Context ctx, String yn) {
        putString(ctx, KEY_ATTENDANCE_YN, yn);
    }

    public String getAttendanceCheckYN(Context ctx) {
        return getString(ctx, KEY_ATTENDANCE_YN, "");
    }

    // 마켓 리뷰 여부 ("Y"/"N", 모르면 "")
    public void setMarketReviewYN(Context ctx, String yn) {
        putString(ctx, KEY_MARKET_REVIEW_YN, yn);
    }

    public String getMarketReviewYN(Context ctx) {
        return getString(ctx, KEY_MARKET_REVIEW_YN, "");
    }

    // 망토 개수
    public void setMangToCount(Context ctx, String count) {
        putString(ctx, KEY_MANGTO_COUNT, count);
    }


    public String getMangtoCount(Context ctx) {
        // Unlike the other String getters, the default here is "0", so a count that was never set
        // reads as zero, not empty.
        return getString(ctx, KEY_MANGTO_COUNT, "0");
    }

    // 다시 보지 않기로 한 이벤트 팝업 id
    public void saveEventId(Context ctx, String eventId) {
        putString(ctx, KEY_EVENT_POPUP_ID, eventId);
    }

    public String getEventPopupId(Context ctx) {
        return getString(ctx, KEY_EVENT_POPUP_ID, "");
    }
}
