/*
 * Displays an event popup as soon as it is constructed, filled from an EventVO with either an
 * image loaded from a URI or plain text. The move button opens the event link in WebViewActivity
 * and dismisses. The close button dismisses and, when the toggle is checked, stores the event id
 * through BadgeStore. Only the close path stores the id, so checking the toggle and then tapping
 * move does not record it.
 */
package com.cytavo.isherpa.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.activity.WebViewActivity;
import com.alrelix.protocol.ServerApi;
import com.alrelix.database.BadgeStore;
import com.alrelix.log.Logger;
import com.alrelix.vo.EventVO;

public class PromotionDialog extends Dialog {

    // 이미지 항목
    private ImageView popupImage;
    // 체크박스
    private ToggleButton checkBox;
    // 텍스트 항목
    private TextView messageText;
    // 이동, 닫기 버튼
    private Button moveButton, closeButton;

    public PromotionDialog(final Context context, final EventVO event) {
        super(context);

        //
        // 배경을 투명하게한다.
        //
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_promotion_popup);

        //
        // 체크 박스
        //
        checkBox = (ToggleButton)findViewById(R.id.cb_check);
        // The empty handler leaves the ToggleButton's own toggling in place; its state is read
        // only when the close button is pressed.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //
        // 이벤트 이미지
        //
        popupImage = (ImageView)findViewById(R.id.iv_popup_image);
        messageText = (TextView)findViewById(R.id.tv_popup_message);
        // event.type must be non-null. Only the exact value "image" selects the image path; any
        // other value, for example "IMAGE", shows event_popup_text instead.
        if(event.type.equals("image")) {
            messageText.setVisibility(View.GONE);
            popupImage.setVisibility(View.VISIBLE);
            Logger.log("info.event_popup_image_uri : " + event.event_popup_image_uri);
            ServerApi.loadImage(event.event_popup_image_uri, popupImage);
        }
        else {
            popupImage.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(event.event_popup_text);
        }

        //
        // 이동 버튼
        //
        moveButton = (Button)findViewById(R.id.btn_move);
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null or empty move URI the button does nothing and the dialog stays open.
                if(event.event_popup_move_uri == null || event.event_popup_move_uri.equals("")) {
                    return;
                }

                // URI 이동
                Uri uri = Uri.parse(event.event_popup_move_uri);
                Intent intent = new Intent(context, WebViewActivity.class);
                // The parsed link is passed as a string under "intro_page", with "Event" as the
                // type and the localized event title.
                intent.putExtra("intro_page", uri.toString());
                intent.putExtra("type", "Event");
                intent.putExtra("title", context.getString(R.string.event));

                context.startActivity(intent);

                dismiss();
                return;
            }
        });

        //
        // 닫기 버튼
        //
        closeButton = (Button)findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing does not change the toggle, so its checked state is still valid for
                // the check below.
                dismiss();

                // 체크되어 있으면 이벤트 아이디를 저장한다.
                if(checkBox.isChecked()) {
                    BadgeStore.getInstance().saveEventId(context, event._id);
                }
            }
        });

        // Constructing the dialog is enough to display it, so the context must be able to host a
        // window at this point.
        show();
    }

}
