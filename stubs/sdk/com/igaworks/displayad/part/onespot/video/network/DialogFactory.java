// Plain stand-in for the IGAWorks display-ad SDK's DialogFactory: the video ad's progress spinner and its
// confirm dialog (title, message, one or two buttons), built in code.
package com.igaworks.displayad.part.onespot.video.network;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogFactory {
	public static int createTheme(Context context) {
		return android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar;
	}

	public static class ProgressDialog extends Dialog {
		public ProgressDialog(Context context, int theme) {
			super(context, theme);
			setContentView(new ProgressBar(context));
		}
	}

	public static class ConfirmDialog extends Dialog {
		/** widthRatio: the dialog's width as a share of the screen's; typeface null keeps the default. */
		public ConfirmDialog(Context context, int theme, String title, String message, float widthRatio,
				String okLabel, View.OnClickListener okListener, boolean dimBehind, Typeface typeface) {
			this(context, theme, title, message, widthRatio, okLabel, okListener, null, null, dimBehind, typeface);
		}

		/** cancelLabel null gives a dialog with the ok button only. */
		public ConfirmDialog(Context context, int theme, String title, String message, float widthRatio,
				String okLabel, View.OnClickListener okListener, String cancelLabel, View.OnClickListener cancelListener,
				boolean dimBehind, Typeface typeface) {
			super(context, theme);
			int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setPadding(padding, padding, padding, padding);
			root.setBackgroundColor(Color.WHITE);

			TextView titleView = new TextView(context);
			titleView.setText(title);
			titleView.setTextColor(Color.BLACK);
			titleView.setTextSize(18);
			titleView.setTypeface(typeface, Typeface.BOLD);
			root.addView(titleView);

			TextView messageView = new TextView(context);
			messageView.setText(message);
			messageView.setTextColor(Color.DKGRAY);
			messageView.setTypeface(typeface);
			messageView.setPadding(0, padding, 0, padding);
			root.addView(messageView);

			LinearLayout buttons = new LinearLayout(context);
			buttons.setGravity(Gravity.END);
			if (cancelLabel != null) {
				buttons.addView(button(context, cancelLabel, cancelListener));
			}
			buttons.addView(button(context, okLabel, okListener));
			root.addView(buttons);

			setContentView(root);
			int width = (int) (context.getResources().getDisplayMetrics().widthPixels * widthRatio);
			getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (!dimBehind) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		}

		private static Button button(Context context, String label, View.OnClickListener listener) {
			Button button = new Button(context);
			button.setText(label);
			button.setOnClickListener(listener);
			return button;
		}
	}
}
