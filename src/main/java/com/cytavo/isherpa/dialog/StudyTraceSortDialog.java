/*
 * Shows a title-less sort menu with four choice buttons and a cancel button, all handled by one
 * shared click listener. Callers register one DialogInterface listener per choice through the
 * setters. Tapping choice n calls its listener, if one is set, with this dialog and n as the which
 * argument, then dismisses the dialog. Cancel only dismisses. The setters work before or after the
 * buttons are bound, because the listener fields are read at click time.
 */
package com.cytavo.isherpa.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.cytavo.isherpa.R;

/**
 * 학습추적 메뉴 정렬 다이얼로그
 * */
public class StudyTraceSortDialog extends Dialog {
	private Button type1Button;
	private DialogInterface.OnClickListener type1Listener;
	private Button type2Button;
	private DialogInterface.OnClickListener type2Listener;
	private Button type3Button;
	private DialogInterface.OnClickListener type3Listener;
	private Button type4Button;
	private DialogInterface.OnClickListener type4Listener;
	private Button cancelButton;

	// 생성자
	public StudyTraceSortDialog(Context context) {
		super(context);
		
		// The feature must be requested before setContentView, as the platform requires. The
		// transparent background leaves the frame to the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dialog_studytrace_sort);
		
		// This must run after setContentView, because findViewById searches the content that was
		// just set.
		bindButtons();
	}
	
	// 버튼을 등록
	private void bindButtons() {
		type1Button = (Button)findViewById(R.id.btn_type1);
		type1Button.setOnClickListener(clickListener);
		
		type2Button = (Button)findViewById(R.id.btn_type2);
		type2Button.setOnClickListener(clickListener);
		
		type3Button = (Button)findViewById(R.id.btn_type3);
		type3Button.setOnClickListener(clickListener);
		
		type4Button = (Button)findViewById(R.id.btn_type4);
		type4Button.setOnClickListener(clickListener);
		
		cancelButton = (Button)findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(clickListener);
	}
	
	/**
	 * The handler tells buttons apart by reference. Field initializers run before the constructor
	 * body, so this listener already exists when bindButtons attaches it.
	 */
	private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == type1Button) {
				if (type1Listener != null) {
					// The which value is the choice number, e.g. 3 for the third button, so a
					// single callback can tell the choices apart if it is set on several of them.
					type1Listener.onClick(StudyTraceSortDialog.this, 1);
				}
				StudyTraceSortDialog.this.dismiss();
			}
			
			if (view == type2Button) {
				if (type2Listener != null) {
					type2Listener.onClick(StudyTraceSortDialog.this, 2);
				}
				StudyTraceSortDialog.this.dismiss();
			}
			
			if (view == type3Button) {
				if (type3Listener != null) {
					type3Listener.onClick(StudyTraceSortDialog.this, 3);
				}
				StudyTraceSortDialog.this.dismiss();
			}
			
			if (view == type4Button) {
				if (type4Listener != null) {
					type4Listener.onClick(StudyTraceSortDialog.this, 4);
				}
				StudyTraceSortDialog.this.dismiss();
			}
			
			if (view == cancelButton) {
				StudyTraceSortDialog.this.dismiss();
			}
		}
	};
	
	public void setType1Listener(DialogInterface.OnClickListener callback) {
		type1Listener = callback;
	}
	public void setType2Listener(DialogInterface.OnClickListener callback) {
		type2Listener = callback;
	}
	public void setType3Listener(DialogInterface.OnClickListener callback) {
		type3Listener = callback;
	}
	public void setType4Listener(DialogInterface.OnClickListener callback) {
		type4Listener = callback;
	}
	
}
