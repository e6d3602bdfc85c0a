/*
 * Holds a download progress layout. The progress bar, percent text and memory text are public so
 * the caller can update them, and the cancel button's visibility follows the constructor flag.
 * Nothing is shown or wired here: the caller attaches a cancel listener and calls show().
 */
package com.cytavo.isherpa.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytavo.isherpa.R;

public class FileDownloadDialog extends Dialog{

	public Button cancelButton;
	public TextView percentText, memoryText;
	public ProgressBar progressBar;

	public Context context;
	
	public FileDownloadDialog(Context context, boolean visiableCancel) {
		super(context);
		
		this.context = context;

		//
		// 배경을 투명하게한다.
		//
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.dialog_filedownload);

		cancelButton = (Button)findViewById(R.id.btn_cancle);
		percentText = (TextView)findViewById(R.id.tv_current_percent);
		memoryText = (TextView)findViewById(R.id.tv_cuttent_memory);
		// When the flag is false the button is set to GONE, so the hidden button takes no layout
		// space.
		if(visiableCancel != true) {
			cancelButton.setVisibility(View.GONE);
		}
		else {
			cancelButton.setVisibility(View.VISIBLE);
		}

		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
	}
}
