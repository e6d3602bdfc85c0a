/*
 * Shows the my-menu screen: a greeting with profile image, two account buttons and three shortcut
 * buttons. onCreate sets up a transparent, untitled, portrait window and binds every view to one
 * shared listener. updateLoginViews sets the greeting styling and the account button labels. The
 * listener reads those labels back to decide between editing member info or joining, and between
 * logging in or logging out. Logout clears the stored user, the login state and the session,
 * finishes the app's activities and restarts at IntroActivity.
 */
package com.cytavo.isherpa.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.dialog.AlertPopupDialog;
import com.alrelix.constant.AppSession;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.NoteDatabase;
import com.alrelix.layout.CircleImageView;
import com.alrelix.log.Logger;
import com.alrelix.log.NetworkUtil;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.UserInfo;

/**
 * My-menu screen. updateLoginViews runs on every resume and switches it between logged-in and
 * guest content, so returning from login or logout refreshes it.
 */
public class MyMenuActivity extends BaseActivity {
    private ImageView backgroundImage, closeIcon, plusIcon;
    private TextView messageText;
    private Button joinButton, loginButton;
    private CircleImageView profileImage;

    /**
     * Public fields, bound in initViews to the three shortcut buttons: study room, guide and
     * settings.
     */
    public ImageButton studyButton, guideButton, settingButton;

    /**
     * One listener for all views, dispatched by identity. The join and login buttons act on their
     * current label, so the text set in updateLoginViews is the state they read.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The checks are separate ifs, not else-ifs. Each view matches at most one, so only
            // one branch runs per click.
            if (view == closeIcon) {
                onBackPressed();
            }
            if (view == joinButton) {
                // Only the join/edit button checks the network. On no connection it shows a toast
                // and opens nothing.
                if (!NetworkUtil.isNetworkAvailable(MyMenuActivity.this)) {
                    Toast.makeText(MyMenuActivity.this,
                            getString(R.string.network_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent;

                // The label equals the edit-info string only after updateLoginViews ran in the
                // logged-in state. Then the edit-check URL gets the current user's id as a
                // memberId query parameter, and any other label opens the join page.
                if (((Button) view).getText().toString()
                        .equals(getString(R.string.edit_student_info))) {


                    intent = new Intent(MyMenuActivity.this,
                            WebViewActivity.class);
                    intent.putExtra("intro_page", ServerApi.memberEditCheckUrl + "?memberId=" + LoginManager.getInstance().getUserInfo().userid);
                    intent.putExtra("type", "member_edit");
                    intent.putExtra("title", getString(R.string.edit_student_info));

                } else {
                    intent = new Intent(MyMenuActivity.this,
                            WebViewActivity.class);
                    intent.putExtra("intro_page", ServerApi.memberJoinUrl);
                    intent.putExtra("type", "join");
                    intent.putExtra("title", getString(R.string.milkt_join));
                }
                startActivity(intent);

            }
            if (view == loginButton) {
                if (((Button) view).getText().toString().equals(getString(R.string.login))) {
                    Intent intent = new Intent(MyMenuActivity.this, WebViewActivity.class);
                    intent.putExtra("intro_page", ServerApi.memberLoginUrl);
                    intent.putExtra("type", "login");
                    intent.putExtra("title", getString(R.string.login));
                    startActivity(intent);
                } else {
                    // Confirming runs logout, which clears the stored user and restarts at
                    // IntroActivity.
                    final AlertPopupDialog dialog = new AlertPopupDialog(MyMenuActivity.this, "", getString(R.string.logout_request), getString(R.string.confirm), null);
                    dialog.okButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // 로그아웃
                            logout();
                        }
                    });
                    dialog.show();
                }
            }
            // The plus icon is visible only while logged in, so this path opens the profile screen
            // only for a logged-in user.
            if (view == plusIcon) {
                Intent intent = new Intent(MyMenuActivity.this, MyMenuProfileActivity.class);
                startActivity(intent);
            }
            if (view == studyButton) {
                // Guests are sent to the login dialog instead of the study room. Guide and
                // settings open for everyone.
                if (LoginManager.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(MyMenuActivity.this, MyMenuStudyRoomActivity.class);
                    startActivity(intent);
                } else {
                    showLoginDialog(MyMenuActivity.this);
                }
            }
            if (view == guideButton) {
                Intent intent = new Intent(MyMenuActivity.this, MyMenuGuideActivity.class);
                startActivity(intent);
            }
            if (view == settingButton) {
                Intent intent = new Intent(MyMenuActivity.this, MyMenuSettingActivity.class);
                startActivity(intent);
            }
        }
    };

    public void initViews(Bundle savedInstanceState) {
        profileImage = (CircleImageView) findViewById(R.id.iv_myimage);
        backgroundImage = (ImageView) findViewById(R.id.iv_bg);
        backgroundImage.setDrawingCacheEnabled(false);

        messageText = (TextView) findViewById(R.id.tv_message);
        closeIcon = (ImageView) findViewById(R.id.icon_close);
        closeIcon.setOnClickListener(clickListener);
        joinButton = (Button) findViewById(R.id.btn_select01);
        joinButton.setOnClickListener(clickListener);
        loginButton = (Button) findViewById(R.id.btn_select02);
        loginButton.setOnClickListener(clickListener);
        plusIcon = (ImageView) findViewById(R.id.iv_plus);
        // Hidden until updateLoginViews decides the login state on resume.
        plusIcon.setVisibility(View.GONE);
        plusIcon.setOnClickListener(clickListener);

        studyButton = (ImageButton) findViewById(R.id.mymenu_nonmember_study_btn);
        studyButton.setOnClickListener(clickListener);

        guideButton = (ImageButton) findViewById(R.id.mymenu_nonmember_study_btn2);
        guideButton.setOnClickListener(clickListener);

        settingButton = (ImageButton) findViewById(R.id.mymenu_nonmember_study_btn3);
        settingButton.setOnClickListener(clickListener);
    }

    public void logout() {
        // The stored user is deleted only if one exists, so logging out twice does not touch an
        // empty store.
        if (NoteDatabase.getInstance(MyMenuActivity.this).hasUser()) {
            NoteDatabase.getInstance(MyMenuActivity.this).deleteUser();
        }

        // The in-memory user, the logged-in flag and the session are cleared before the activities
        // finish and the intro restarts.
        LoginManager.getInstance().setUserInfo(null);
        LoginManager.getInstance().setLoggedIn(false);
        AppSession.getInstance().clearSession();

        finishAllActivities();
        Intent i = new Intent(MyMenuActivity.this, IntroActivity.class);
        startActivity(i);
    }

    public void updateLoginViews() {
        if (LoginManager.getInstance().isLoggedIn()) {

            // 사용자 정보 가져오기.
            plusIcon.setVisibility(View.VISIBLE);

            if (LoginManager.getInstance().getUserInfo() != null) {
                UserInfo info = LoginManager.getInstance().getUserInfo();
                // The count comes from BadgeStore as a string and is placed into the greeting
                // as-is.
                String count = BadgeStore.getInstance().getMangtoCount(this);

                String message = String.format(getString(R.string.total_cnt_cape), info.nick_name, count);
                int totalLen = message.length();
                // The nickname is bolded as the first nameLen characters, so this works only if
                // the format string starts with the nickname.
                int nameLen = info.nick_name.length();
                // The coloured range is the count's characters that come before the last 6. For a
                // 30-character message and a 3-character count, that is 9 and 21 to 24.
                int countEndOffset = count.length() + 6;

                // A null or empty URL gives the default profile drawable. Otherwise the image is
                // loaded from the server into the view.
                if (info.profile_img_url != null && !info.profile_img_url.equals("")) {
                    Logger.log("MyMenuActivity profileImageUrl : " + info.profile_img_url);

                    ServerApi.loadImage(info.profile_img_url, profileImage);
                } else {
                    profileImage.setBackgroundResource(R.drawable.profile_photo_default_2);
                }

                Spannable styledMessage = new SpannableString(message);
                styledMessage.setSpan(new ForegroundColorSpan(Color.parseColor("#ee6d6d")),
                        totalLen - countEndOffset, totalLen - 6,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styledMessage.setSpan(new StyleSpan(Typeface.BOLD), 0, nameLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageText.setText(styledMessage);
            }
            // These labels are the state the click listener compares against, so they must use the
            // same string resources as its checks.
            joinButton.setText(getString(R.string.edit_student_info));
            loginButton.setText(getString(R.string.logout));
        } else {
            plusIcon.setVisibility(View.GONE);
            // The notice is formatted with no arguments, so the text is taken unchanged from the
            // resource.
            String message = String.format(getString(R.string.not_login_notice));
            Spannable styledMessage = new SpannableString(message);

            profileImage.setBackgroundResource(R.drawable.mymenu_nonmember_img);
            // Colour and bold both cover index 8 up to 14 before the end, so for a 40-character
            // notice that is characters 8 to 26. The notice must be at least 22 characters long
            // for this range to be valid.
            styledMessage.setSpan(new ForegroundColorSpan(Color.parseColor("#ee6d6d")),
                    8, message.length() - 14,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledMessage.setSpan(new StyleSpan(Typeface.BOLD), 8, message.length() - 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageText.setText(styledMessage);
            joinButton.setText(getString(R.string.siboong_join));
            loginButton.setText(getString(R.string.login));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.activities.add(this);

        // requestWindowFeature has to run before setContentView below, because Android rejects it
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // A failure to lock the orientation is swallowed, so the screen still opens in whatever
        // orientation it has.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) {
        }
        setContentView(R.layout.act_mymenu_main);

        initViews(savedInstanceState);
        Logger.log("MyMenuActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the VM for a garbage collection after teardown. This is only a hint, and the VM may
        // ignore it.
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLoginViews();
    }
}
