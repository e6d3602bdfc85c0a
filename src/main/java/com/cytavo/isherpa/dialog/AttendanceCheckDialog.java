/*
 * Shows a borderless dialog with a single attendance button. Pressing it reports BUTTON_POSITIVE
 * to an optional listener and then dismisses the dialog. The listener is read at click time, so
 * setOnConfirmListener may be called before or after show().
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

// 출석 체크 다이얼로그
public class AttendanceCheckDialog extends Dialog {

    // 출석 버튼
    private Button btnAttendance;
    // 확인 버튼 리스너
    private DialogInterface.OnClickListener confirmListener;

    // 생성자
    public AttendanceCheckDialog(Context context) {
        super(context);
        // 타이틀바를 없앤다
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 다이얼로그 주위를 투명하게 만든다
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // 다이얼로그 레이아웃을 Inflate 시킨다.
        setContentView(R.layout.dialog_attendance_check);
        // 버튼 초기화
        setupButton();
    }

    // 버튼 초기화
    private void setupButton() {
        btnAttendance = (Button) findViewById(R.id.btn_attendance);
        btnAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the button still dismisses the dialog, so a tap always closes
                // it.
                if (confirmListener != null) {
                    confirmListener.onClick(AttendanceCheckDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                AttendanceCheckDialog.this.dismiss();
            }
        });
    }

    // 확인 버튼 리스너 설정
    public void setOnConfirmListener(DialogInterface.OnClickListener listener) {
        // Replaces any earlier listener; passing null stops the callback but not the dismissal.
        confirmListener = listener;
    }
}
