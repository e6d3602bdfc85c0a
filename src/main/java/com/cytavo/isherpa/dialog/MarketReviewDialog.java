/*
 * Asks the user to review now or later, using two buttons that share one click listener and tell
 * themselves apart by view identity. The review button reports which=1 and the put-off button
 * reports which=2 to their own optional listeners, then the dialog dismisses.
 */
package com.cytavo.isherpa.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.cytavo.isherpa.R;

public class MarketReviewDialog extends Dialog {

	private Button reviewButton, putOffButton;

	private DialogInterface.OnClickListener reviewListener;
	private DialogInterface.OnClickListener putOffListener;

	public MarketReviewDialog(Context context) {
		super(context);
		//
		// 배경을 투명하게한다.
		//
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.dialog_market_review);

		setupButtons();
	}

	private void setupButtons() {
		reviewButton = (Button)findViewById(R.id.btn_review);
		reviewButton.setOnClickListener(clickListener);
		putOffButton = (Button)findViewById(R.id.btn_review_putOff);
		putOffButton.setOnClickListener(clickListener);
	}

	// 리뷰 클릭 리스너
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view == reviewButton) {
				if(reviewListener != null) {
					// 1 and 2 are plain values, not DialogInterface.BUTTON_* constants, so
					// listeners must compare against these numbers.
					reviewListener.onClick(MarketReviewDialog.this, 1);
				}
				dismiss();
			}

			if(view == putOffButton) {
				if(putOffListener != null) {
					putOffListener.onClick(MarketReviewDialog.this, 2);
				}
				dismiss();
			}
		}
	};
	public void setOnReviewListener(DialogInterface.OnClickListener listener) {
		reviewListener = listener;
	}
	public void setOnPutOffListener(DialogInterface.OnClickListener listener) {
		putOffListener = listener;
	}
}
