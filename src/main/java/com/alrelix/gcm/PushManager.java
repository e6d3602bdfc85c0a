package com.alrelix.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.alrelix.constant.LoginManager;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.UserInfo;
import com.cytavo.isherpa.activity.SiboongApplication;

/**
 * 푸시 토큰 등록과 푸시 수신 확인을 서버에 보낸다. 응답은 쓰지 않는다.
 */
public class PushManager {

    private static PushManager instance = null;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /* 로그인한 사용자 id, 없으면 "" */
    private static String userId() {
        UserInfo user = LoginManager.getInstance().getUserInfo();
        return (user != null && user.userid != null) ? user.userid : "";
    }

    /* 푸시 토큰을 사용자·단말 정보와 함께 서버에 등록 */
    public void register(Context context, String token, SiboongApplication app) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        ServerApi.getInstance().addGcmKey(userId(), app.osVersion, token, app.deviceKey, null);
    }

    /* 푸시를 받았음을 서버에 알림 */
    public void reportReceived(String pushId) {
        ServerApi.getInstance().receivePush(userId(), pushId, null);
    }
}
