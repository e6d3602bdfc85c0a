/*
 * Builds and immediately shows an alert with an optional title, a message, a cancel button and an
 * OK button, all set up in the constructor. The cancel button either dismisses the dialog or runs
 * the caller's listener. The OK button only gets its label here; both buttons are public so
 * callers can attach more behaviour.
 */
package com.cytavo.isherpa.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cytavo.isherpa.R;

public class AlertPopupDialog extends Dialog {

	private TextView titleView, messageView;

	public Button cancelButton, okButton;

	public AlertPopupDialog(Context context, String title, String message, String okText, View.OnClickListener listener) {
		super(context);

		//
		// 배경을 투명하게한다.
		//
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.dialog_alert);

		//
		// 타이틀 설정
		//
		titleView = (TextView)findViewById(R.id.tv_title);
		// The title row starts collapsed, so a null or empty title takes no space.
		titleView.setVisibility(View.GONE);
		if(title != null && !title.equals("")) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}

		//
		// 메시지 설정
		//
		messageView = (TextView)findViewById(R.id.tv_message);
		messageView.setText(message);

		//
		// 취소 버튼 설정
		//
		cancelButton = (Button)findViewById(R.id.btn_cancle);
		// A caller's listener replaces the default dismissal, so that listener has to dismiss the
		// dialog itself if it should close.
		if(listener == null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
		}
		else {
			cancelButton.setOnClickListener(listener);
		}

		okButton = (Button)findViewById(R.id.btn_ok);
		okButton.setText(okText);

		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException here. Showing is skipped while the activity is finishing, so no
		// dialog is opened on a screen that is going away.
		Activity activity = (Activity)context;
		if(activity.isFinishing() != true) {
			show();
		}
	}
}
