/*
 * A settings screen with push and sound toggles, a study-data reset, the app version and a
 * privacy-policy link. setupViews wires each row: the toggles start from BadgeStore's stored
 * values and write back on every click. The reset row's confirm button calls resetStudyData. It
 * asks the server to reset the current user's lecture data, and on a "200" result it recreates the
 * local unit-note table and removes the app's external files directory.
 */
package com.cytavo.isherpa.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.dialog.AlertPopupDialog;
import com.cytavo.isherpa.dialog.LoadingDialogHelper;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.FileStore;
import com.alrelix.log.Logger;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.HeaderInfo;
import com.alrelix.vo.UserInfo;

import java.io.File;

//알림 및 앱 설정
public class MyMenuSettingActivity extends BaseActivity {

    /**
     * This is the container of the data-reset section; setupViews hides it for logged-out users.
     */
    private LinearLayout contentLayout = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity joins the shared ActivityStack.activities list before its layout is set.
        ActivityStack.activities.add(this);
        setContentView(R.layout.act_guide_setting);
        setupViews(savedInstanceState);
        Logger.log("MyMenuSettingActivity");
    }

    public void setupViews(Bundle savedInstanceState) {

        TextView tv_toptitle = findViewById(R.id.tv_toptitle);
        tv_toptitle.setText(getString(R.string.setting));
        ImageButton icon_back = findViewById(R.id.icon_back);
        icon_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        contentLayout = (LinearLayout) findViewById(R.id.linear_content_init);

        //알림 설정
        TextView tv_push_setting = (TextView) ((View)findViewById(R.id.row_guide_title)).findViewById(R.id.tv_vw_tl);
        tv_push_setting.setText(getString(R.string.push_setting));

        // Every row uses the same inner ids, tv_vw_tl and tg_check, so each child is looked up
        // inside its own row view rather than the activity.
        View vw_push_alarm = (View)findViewById(R.id.row_guide_push);
        TextView tv_push_alarm = (TextView) vw_push_alarm.findViewById(R.id.tv_vw_tl);
        tv_push_alarm.setText(getString(R.string.push_alarm));

        final ToggleButton pushToggleB = (ToggleButton) vw_push_alarm.findViewById(R.id.tg_check);
        // The toggle starts from the stored value.
        pushToggleB.setChecked(BadgeStore.getInstance().isPushEnabled(this));
        // ToggleButton flips its state before onClick runs, so isChecked is already the new value:
        // off, then a tap, gives true, and setPushEnabled(true) is called.
        pushToggleB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pushToggleB.isChecked()) {
                    BadgeStore.getInstance().setPushEnabled(MyMenuSettingActivity.this, true);
                } else {
                    BadgeStore.getInstance().setPushEnabled(MyMenuSettingActivity.this, false);
                }
            }
        });

        //앱 소리 설정
        TextView tv_sound_setting = (TextView) ((View)findViewById(R.id.row_guide_sound_title)).findViewById(R.id.tv_vw_tl);
        tv_sound_setting.setText(getString(R.string.app_sound_setting));

        View vw_sound_alarm = (View)findViewById(R.id.row_guide_sound);
        TextView tv_sound_alarm = (TextView) vw_sound_alarm.findViewById(R.id.tv_vw_tl);
        tv_sound_alarm.setText(getString(R.string.sound_on));

        final ToggleButton soundToggleB = (ToggleButton) vw_sound_alarm.findViewById(R.id.tg_check);
        soundToggleB.setChecked(BadgeStore.getInstance().isSoundEnabled(this));
        soundToggleB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundToggleB.isChecked()) {
                    BadgeStore.getInstance().setSoundEnabled(MyMenuSettingActivity.this, true);
                } else {
                    BadgeStore.getInstance().setSoundEnabled(MyMenuSettingActivity.this, false);
                }
            }
        });

        //데이터 초기화
        TextView tv_data_setting = (TextView) ((View)findViewById(R.id.row_guide_title2)).findViewById(R.id.tv_vw_tl);
        tv_data_setting.setText(getString(R.string.init_study_data));

        View vw_contents_device = (View)findViewById(R.id.row_guide_contents);
        TextView tv_contents_device = (TextView) vw_contents_device.findViewById(R.id.tv_vw_tl);
        tv_contents_device.setText(getString(R.string.all_delete_study_data));

        TextView versionView = (TextView)findViewById(R.id.tv_version);
        // app.versionName comes from the base class, so "1.2" is shown as "v1.2".
        versionView.setText("v"+app.versionName);

        vw_contents_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertPopupDialog dialog = new AlertPopupDialog(MyMenuSettingActivity.this, "", getString(R.string.delete_study_data), getString(R.string.confirm), null);
                // The confirm dialog can't be cancelled by back or an outside touch, so only its
                // buttons close it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Any exception from resetStudyData is printed, and the screen stays as it
                        // is.
                        try {
                            resetStudyData();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });

        // The data-reset section is hidden when logged out, because resetStudyData needs the current
        // user's userid.
        if (!LoginManager.getInstance().isLoggedIn()) {
            contentLayout.setVisibility(View.GONE);
        }

        ((LinearLayout)findViewById(R.id.menu_privacy_policy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // web browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy_policy)));
                // The privacy-policy URL from the string resources is handed to whatever app
                // handles ACTION_VIEW for it.
                startActivity(intent);
            }
        });
    }

    public void showErrorDialog(final String msg) {
        // A null or empty message falls back to the generic init_fail text, which is why
        // resetStudyData passes "" for an empty reply.
        String errMsg = getString(R.string.init_fail);
        if (msg != null && !msg.equals("")) {
            errMsg = msg;
        }
        final AlertPopupDialog dialog = new AlertPopupDialog(MyMenuSettingActivity.this, "", errMsg, getString(R.string.confirm), null);
        dialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void resetStudyData() {
        UserInfo userInfo = LoginManager.getInstance().getUserInfo();
        ServerApi.getInstance().requestLectureInit(userInfo.userid, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The loading dialog is dismissed first, for every reply.
                LoadingDialogHelper.dismissLoading();
                if (msg == null || msg.obj.toString().equals("")) {
                    showErrorDialog("");
                } else {
                    HeaderInfo headerInfo = new HeaderInfo();
                    headerInfo.getHeaderInfo(msg.obj.toString());
                    // Local data is cleared only when the server returns "200"; any other code
                    // builds the error dialog with the server's message.
                    if (headerInfo.result_code.equals("200")) {
                        NoteDatabase.getInstance(MyMenuSettingActivity.this).recreateUnitNoteTable();
                        File cacheDir = getExternalFilesDir(null);
                        // The external files directory is renamed to a sibling named after the
                        // current time in milliseconds, and only that renamed copy is deleted.
                        File renameDir = new File(cacheDir.getParent(), "" + System.currentTimeMillis());
                        // If the rename fails, nothing is deleted and no success dialog is built,
                        // although the note table has already been recreated.
                        if (cacheDir.renameTo(renameDir)) {
                            FileStore.deleteDirectory(renameDir);
                            // The success dialog's OK button also closes the settings screen.
                            final AlertPopupDialog dialog = new AlertPopupDialog(MyMenuSettingActivity.this, "", getString(R.string.success_request), getString(R.string.confirm), null);
                            dialog.okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                        }

                    } else {
                        showErrorDialog(headerInfo.result_msg);
                    }
                }
            }
        });
    }
}
