package com.alrelix.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alrelix.database.BadgeStore;

/**
 * 푸시 알림을 지웠을 때 불림: 뱃지가 붙은 푸시면 저장된 뱃지 수를 하나 줄인다 (0 아래로는 내려가지 않음).
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("BadgeYN", false)) {
            int count = BadgeStore.getInstance().getBadgeCount(context);
            BadgeStore.getInstance().setBadgeCount(context, Math.max(0, count - 1));
        }
    }
}
