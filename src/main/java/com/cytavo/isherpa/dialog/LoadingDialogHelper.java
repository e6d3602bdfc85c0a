/*
 * Keeps at most one loading dialog for the whole app in a static field. showLoading creates the
 * dialog only when none exists, and dismissLoading closes it and clears the field. Shows and
 * dismisses must therefore be paired for the next show to work.
 */
package com.cytavo.isherpa.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.alrelix.util.LoadingDialog;

public class LoadingDialogHelper {

    // 로딩 다이얼로그
    private static LoadingDialog loadingDialog;

    /**
     * 다이얼로그를 생성한다(동적으로)
     *
     * @param activity 컨텍스트
     * @param listener 취소시에 동작할 리스너
     */
    public static void showLoading(final Activity activity, DialogInterface.OnCancelListener listener) {
        try {
            // Repeated calls while a dialog exists are ignored, even when they come from a
            // different activity.
            if (null != loadingDialog) {
                return;
            }

            // 캔슬 리스너
            if (null == listener) {
                // This default listener clears the static field on cancel. A caller-supplied
                // listener does not, so after such a cancel, dismissLoading must be called before
                // another showLoading will display anything.
                listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        // 캔슬시에 다이얼로그를 제거한다.
                        loadingDialog = null;
                    }
                };
            }

            // 다이얼로그 생성
            boolean cancelable = (listener != null);

            // When activity is null, nothing is shown and the field stays null.
            if (activity == null) {
                return;
            }

            loadingDialog = LoadingDialog.show(activity, "", "", true);
            loadingDialog.setCancelable(cancelable);

            if (cancelable && listener != null) {
                loadingDialog.setOnCancelListener(listener);
            }
        } catch (Exception e) {
            // A failed show leaves the field empty so a later call can try again.
            loadingDialog = null;
        }
    }

    /**
     * 다이얼로그를 제거한다.
     */
    public static void dismissLoading() {
        try {
            if (loadingDialog == null) {
                return;
            }
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            if (loadingDialog != null) {
                loadingDialog = null;
            }
        }
    }
}
