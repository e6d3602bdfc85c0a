/*
 * Presents a two-button confirm dialog with a commit choice and a cancel choice. Each button first
 * calls its own optional listener, passing BUTTON_POSITIVE or BUTTON_NEGATIVE as the which
 * argument, and then dismisses. The dialog does not show itself, so the caller sets the listeners
 * and calls show(). Listeners are looked up at click time, so setting them after construction
 * takes effect.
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

public class ExitDefaultDialog extends Dialog {

    private Button commitButton, cancelButton;

    private DialogInterface.OnClickListener commitListener;
    private DialogInterface.OnClickListener cancelListener;

    public ExitDefaultDialog(Context context) {
        super(context);

        //
        // 배경을 투명하게한다.
        //
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_exit_default);

        setupButtons();
    }

    private void setupButtons() {
        commitButton = (Button)findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss(), so it still sees the dialog as showing when
                // it is called.
                if(commitListener != null) {
                    commitListener.onClick(ExitDefaultDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                dismiss();
            }
        });
        cancelButton = (Button)findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel follows the same order as commit: callback first, then dismissal.
                if(cancelListener != null) {
                    cancelListener.onClick(ExitDefaultDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
    }

    /**
     * Replaces any previous commit listener; null leaves only the dismissal.
     */
    public void setOnCommitListener(DialogInterface.OnClickListener listener) {
        commitListener = listener;
    }

    /**
     * Replaces any previous cancel listener; null leaves only the dismissal.
     */
    public void setCancelClickListener(DialogInterface.OnClickListener listener) {
        cancelListener = listener;
    }
}
