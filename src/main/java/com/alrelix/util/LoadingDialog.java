/*
 * Wraps ProgressDialog so a caller can build, label and display a loading dialog in one call, then
 * keep the returned instance to dismiss it later.
 */
package com.alrelix.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 요청 중에 띄우는 로딩 다이얼로그 (LoadingDialogHelper 가 하나만 띄운다).
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * The dialog is already showing when this returns; indeterminate true gives a spinner with no
     * progress value.
     */
    public static LoadingDialog show(Activity activity, String title, String message, boolean indeterminate) {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.show();
        return dialog;
    }
}
