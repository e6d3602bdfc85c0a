package com.alrelix.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.cytavo.isherpa.TestSupport;
import com.cytavo.isherpa.activity.SiboongApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each setting is written by one caller under one name and read by another under another name:
 * the value must come back, and survive a new BadgeStore (a new process reads the same file).
 */
@RunWith(RobolectricTestRunner.class)
public class BadgeStoreTest {

    private Context ctx;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void valuesWrittenByOneCallerAreReadByTheOther() {
        BadgeStore store = BadgeStore.getInstance();
        // 아직 아무것도 저장되지 않음
        assertEquals("", store.getEventPopupId(ctx));
        assertEquals("", store.getAttendanceCheckYN(ctx));
        assertEquals("", store.getMarketReviewYN(ctx));
        assertEquals("0", store.getMangtoCount(ctx));

        // BaseActivity (로그인) -> MyMenuGuideActivity (문의 메일)
        store.setAdminEmail(ctx, "help@isherpa.test");
        // BaseActivity / MyMenuProfileActivity -> MainActivity.checkAttendance / 리뷰 팝업
        store.setAttendanceCheckYN(ctx, "N");
        store.setMarketReviewYN(ctx, "N");
        // MainActivity (망토 개수) -> MyMenuActivity
        store.setMangToCount(ctx, "12");
        // PromotionDialog (다시 보지 않기) -> MainActivity
        store.saveEventId(ctx, "ev7");
        // MyFirebaseMessagingService.onNewToken -> BaseActivity (PushManager.register)
        store.saveToken(ctx, "token-1");
        // IntroActivity (뱃지 지우기) -> 알림 서비스
        store.setBadgeCount(ctx, 5);

        TestSupport.resetApp();
        store = BadgeStore.getInstance();
        assertEquals("help@isherpa.test", store.getInquiryEmail(ctx));
        assertEquals("N", store.getAttendanceCheckYN(ctx));
        assertEquals("N", store.getMarketReviewYN(ctx));
        assertEquals("12", store.getMangtoCount(ctx));
        assertEquals("ev7", store.getEventPopupId(ctx));
        assertEquals("token-1", store.getGcmToken(ctx));
        assertEquals(5, store.getBadgeCount(ctx));

        // SiboongApplication keeps the first device id it made, and the IMEI it read
        SiboongApplication app = (SiboongApplication) RuntimeEnvironment.getApplication();
        String deviceId = app.getDeviceId(ctx);
        assertEquals(12, deviceId.length());
        assertEquals(deviceId, app.getDeviceId(ctx));
        assertEquals(deviceId, store.getDeviceId(ctx));
        store.setImei(ctx, "350000000000001");
        assertEquals("350000000000001", app.getImei(ctx));
    }
}
