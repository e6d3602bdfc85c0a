/*
 * Exit confirmation with commit and cancel buttons plus a tappable close image whose picture can
 * be loaded from a URI. Each of the three controls calls its own optional listener and then
 * dismisses. Because each control reports a different which value, one listener object can serve
 * all three. The caller sets the listeners, may call loadImage, and must call show() itself.
 */
package com.cytavo.isherpa.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.cytavo.isherpa.R;
import com.alrelix.protocol.ServerApi;

public class ExitEventDialog extends Dialog {

    private Button commitButton, cancelButton;

    private DialogInterface.OnClickListener commitListener;
    private DialogInterface.OnClickListener cancelListener;
    private DialogInterface.OnClickListener closeListener;

    private ImageView closeImage;

    public ExitEventDialog(Context context) {
        super(context);

        //
        // 배경을 투명하게한다.
        //
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_exit_event);

        setupButtons();
    }

    private void setupButtons() {
        commitButton = (Button)findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The commit callback runs before dismiss(), so the dialog is still showing while
                // it executes.
                if(commitListener != null) {
                    commitListener.onClick(ExitEventDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                dismiss();
            }
        });
        cancelButton = (Button)findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cancelListener != null) {
                    cancelListener.onClick(ExitEventDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });

        // The same ImageView is both the close control and the target of loadImage, so the loaded
        // picture is what the user taps to close.
        closeImage = (ImageView)findViewById(R.id.iv_exit_popup);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(closeListener != null) {
                    // BUTTON_NEUTRAL differs from BUTTON_POSITIVE and BUTTON_NEGATIVE, so a shared
                    // listener can tell the close image apart.
                    closeListener.onClick(ExitEventDialog.this, DialogInterface.BUTTON_NEUTRAL);
                }
                dismiss();
            }
        });
    }

    public void setOnCommitListener(DialogInterface.OnClickListener listener) {
        commitListener = listener;
    }

    /**
     * Loads the image at imageUri into the close image through ServerApi. Any exception is printed
     * and swallowed, so a bad URI does not stop the dialog from working.
     */
    public void loadImage(String imageUri) {
        try {
            ServerApi.loadImage(imageUri, closeImage);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any previous cancel listener; null leaves only the dismissal.
     */
    public void setCancelClickListener(final DialogInterface.OnClickListener listener) {
        cancelListener = listener;
    }

    /**
     * Replaces any previous close listener; null leaves only the dismissal.
     */
    public void setOnCloseListener(final DialogInterface.OnClickListener listener) {
        closeListener = listener;
    }
}
