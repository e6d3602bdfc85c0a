package com.alrelix.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.activity.NotificationProcessActivity;

/**
 * 앱이 앞에 있을 때 받은 푸시를 보여주는 팝업. 확인을 누르면 알림을 누른 것과 같이
 * NotificationProcessActivity 가 같은 extras 로 이동을 처리하고, 확인 없이 닫으면 알림을 지운 것과 같이
 * PushReceiver 가 뱃지를 줄인다.
 */
public class ShowMsg extends Activity {

    private boolean routed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_show_msg);

        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.tv_message)).setText(getIntent().getStringExtra("msg"));
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routed = true;
                Intent intent = new Intent(ShowMsg.this, NotificationProcessActivity.class);
                intent.putExtras(getIntent());
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!routed && isFinishing()) {
            sendBroadcast(new Intent(this, PushReceiver.class).putExtras(getIntent()));
        }
    }
}
