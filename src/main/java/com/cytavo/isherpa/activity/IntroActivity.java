/*
 * Runs app startup and is the first screen on launch. On the very first run it clears the badge
 * and all notifications. On API 23 and up it waits for storage and phone-state permission, either
 * granted already (checkPermissions) or granted later (onRequestPermissionsResult). Only then does
 * initialize start the Facebook SDK and the application. A stored auto-login user gets a loading
 * layout that fades in and then logs in. Anyone else gets a five-page swipe tutorial whose last
 * page offers trial, join and login. Back press asks the server which exit dialog to show.
 */
package com.cytavo.isherpa.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cytavo.isherpa.MyFirebaseMessagingService;
import com.cytavo.isherpa.R;
import com.cytavo.isherpa.config.AppConfig;
import com.cytavo.isherpa.dialog.ExitDefaultDialog;
import com.cytavo.isherpa.dialog.ExitEventDialog;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.Logger;
import com.alrelix.log.PermissionUtil;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.ExitAlertInfo;
import com.alrelix.vo.UserInfo;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends BaseActivity {

    private ViewPager viewPager;

    private boolean started = false;
    /**
     * Both exit dialogs are kept in fields so that a back press while one is still showing is
     * ignored instead of stacking a second dialog.
     */
    private ExitDefaultDialog notifyDialog;
    private ExitEventDialog imageDialog;
    /**
     * Index of the indicator child that is drawn as selected. onPageSelected turns this child back
     * to the plain background before it marks the new page, so the value must track the pager
     * position. setupViews resets it to 0 along with the indicators.
     */
    private int currentPage;

    /**
     * Replaced on every exit-alert reply and used only to parse that reply.
     */
    private ExitAlertInfo exitAlertInfo;

    /**
     * pageCount must equal the length of pageLayouts. The adapter reports this many pages and
     * indexes pageLayouts by position up to pageCount - 1, and setupViews builds one indicator per
     * page.
     */
    private final int pageCount = 5;
    private int[] pageLayouts = { R.layout.act_main_bg01, R.layout.act_main_bg02, R.layout.act_main_bg03,
            R.layout.act_main_bg04, R.layout.act_main_bg05 };

    /**
     * Kept because when permissions still have to be requested, initialize runs later from
     * onRequestPermissionsResult, which has no Bundle of its own.
     */
    private Bundle savedState;
    private Context context;
    private LinearLayout pageMarkLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (SiboongApplication) getApplication();
        // Registers this screen in the application's activity list right after the cast, before
        // anything else uses app.
        app.activities.add(this);

        savedState = savedInstanceState;
        context = this;



        // The first-run branch below is guarded by a flag stored through BadgeStore and set at its
        // end, so on later launches it is skipped.
        Logger.log("IntroActivity BadgeCount : " + BadgeStore.getInstance().getBadgeCount(context));

        // A short toast marks builds whose configured server URL equals the fixed test address.
        if (AppConfig.serverUrl.equals("http://test-server.example")) {
            Toast.makeText(this, "테스트 서버 시붕이앱", Toast.LENGTH_SHORT).show();
        }

        // 초기 앱 실행시 한번만 실행
        if (!BadgeStore.getInstance().isBadgeInitialized(context)) {
            MyFirebaseMessagingService.setBadgeCount(context, 0);
            BadgeStore.getInstance().setBadgeCount(context, 0);

            // 생성된 Noti 를 모두 취소
            NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notiManager.cancelAll();

            BadgeStore.getInstance().setBadgeInitialized(context, true);
        }

        // On API 23 and up, initialize waits until both runtime permissions are granted. If they
        // are not, checkPermissions starts the request and onRequestPermissionsResult
        // continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermissions()) {
                initialize(savedInstanceState);
            } else {
                Logger.log("퍼미션이 모두 허용되지 않으면 실행할수 없습니다.");
            }
        } else {
            initialize(savedInstanceState);
        }
    }

    private boolean checkPermissions() {

        // Asks for both permissions at once, and only the denied ones are requested again below.
        String[] deniedPermissions = PermissionUtil.getDeniedPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);

        if (deniedPermissions.length > 0) { // 부여받지 못한 권한이 1개 이상일 경우
            Logger.log("IntroActivity :: checkPermissions 부여받지 못한 권한이 1개 이상일 경우");
            // Request code 101 is not checked by onRequestPermissionsResult. Returning false
            // leaves the screen without a layout until that callback runs.
            ActivityCompat.requestPermissions(this, deniedPermissions, 101);
            return false;
        } else {

            Logger.log("IntroActivity :: checkPermissions 부여받지 못한 권한이 없을 경우");

            if (app != null) {
                app.deviceId = app.getDeviceId(getApplicationContext());
                app.imei = app.getImei(getApplicationContext());
                app.androidId = app.getAndroidId(getApplicationContext());
                // An empty IMEI makes the Android ID the device key. Otherwise deviceId and IMEI
                // are concatenated, for example deviceId "A1" and IMEI "35" give "A135". The same
                // derivation is repeated in onRequestPermissionsResult.
                app.deviceKey = "".equals(app.imei) ? app.androidId : app.deviceId + app.imei;
            }

            Logger.log("IntroActivity :: checkPermissions 퍼미션 권한허가 m_strIMEI = " + app.imei + ", m_deviceID = " + app.deviceKey);

            return true;
        }
    }

    private void initialize(Bundle savedInstanceState){

        // The SDK is initialized before activateApp and the event logger below use it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        com.facebook.applinks.AppLinkData.createFromActivity(this);
        AppEventsLogger.newLogger(this).logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);

        // app.init runs at most once while app.initialized is set. If it fails, the method returns
        // before any layout is set, so neither the tutorial nor the sound happens.
        if (!app.initialized) {
            if (!app.init(IntroActivity.this)) {
                return;
            }
        }
        // Only a stored user with isAutoLogin set skips the tutorial. A null user or one without
        // auto-login sees the pager.
        UserInfo userInfo = NoteDatabase.getInstance(IntroActivity.this).getUser();
        if (userInfo != null && userInfo.isAutoLogin) {
            // 자동로그인
            setContentView(R.layout.act_loading);
            playIntroFade(userInfo);
        } else {
            setContentView(R.layout.act_intro);

            setupViews(savedInstanceState);
        }


        // Called after either layout is chosen, so the sound plays on both the auto-login and the
        // tutorial path.
        playBrandSound();

        Logger.log("IntroActivity");
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Paired with deactivateApp in onPause so the SDK sees each foreground period.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppEventsLogger.deactivateApp(this);
    }


    @Override
    public void onBackPressed() {
        // Back press never closes this screen directly. Exiting only happens through a dialog's
        // commit or close listener.
        showExitAlert();
    }

    /**
     * The server reply decides the dialog. mAlertYn "Y" (any case) gives the image dialog,
     * anything else the default one. An empty reply or one that fails to parse also falls back to
     * the default dialog.
     */
    private void showExitAlert() {
        // The request is asynchronous. A Handler built with no arguments binds to the current
        // thread's looper, so handleMessage and the dialog work below run on the UI thread.
        ServerApi.getInstance().requestExitAlert(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // An empty reply (no answer) reads as mAlertYn "N", so the default dialog shows.
                if (msg != null) {
                    try {
                        exitAlertInfo = new ExitAlertInfo();
                        // Parsing the reply text can throw, and so can a null msg.obj or a null
                        // mAlertYn. Each of these lands in the catch block, which shows the
                        // default dialog.
                        final ExitAlertInfo alertInfo = exitAlertInfo.reqJson(msg.obj.toString());
                        if (alertInfo.mAlertYn.equalsIgnoreCase("Y")) {
                            // Each dialog type has its own guard. A default dialog already showing
                            // does not stop an image dialog from opening, and the reverse is also
                            // true.
                            if (imageDialog != null && imageDialog.isShowing()) {
                                // 현재 다이얼로그가 떠있으므로 재요청 금지
                                return;
                            }
                            imageDialog = new ExitEventDialog(IntroActivity.this);
                            imageDialog.loadImage(alertInfo.mImgPath);
                            imageDialog.setCancelClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // 취소
                                    dialogInterface.dismiss();
                                }
                            });
                            imageDialog.setOnCommitListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // 종료
                                    exitApp();
                                }
                            });
                            // Tapping the image opens mImgMoveUrl through ACTION_VIEW when it is
                            // non-empty. It then always exits, so an empty URL just exits.
                            imageDialog.setOnCloseListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // 이미지 클릭시
                                    if (!TextUtils.isEmpty(alertInfo.mImgMoveUrl)) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(alertInfo.mImgMoveUrl));
                                        startActivity(intent);
                                    }
                                    // 종료
                                    exitApp();

                                }
                            });
                            imageDialog.show();
                        } else {
                            if (notifyDialog != null && notifyDialog.isShowing()) {
                                // 현재 다이얼로그가 떠있으므로 재요청 금지
                                return;
                            }
                            // 기본 종료 다이얼로그 출력
                            notifyDialog = new ExitDefaultDialog(IntroActivity.this);
                            notifyDialog.setCancelClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // 취소
                                    dialogInterface.dismiss();
                                }
                            });
                            notifyDialog.setOnCommitListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // 확인
                                    exitApp();
                                }
                            });
                            notifyDialog.show();
                        }
                    } catch (Exception e) {
                        // Repeats the else branch, so any failure while building or showing the
                        // image dialog still ends with the default exit dialog.
                        e.printStackTrace();
                        // 기본 종료 다이얼로그 출력
                        if (notifyDialog != null && notifyDialog.isShowing()) {
                            // 현재 다이얼로그가 떠있으므로 재요청 금지
                            return;
                        }
                        notifyDialog = new ExitDefaultDialog(IntroActivity.this);
                        notifyDialog.setCancelClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 취소
                                dialogInterface.dismiss();
                            }
                        });
                        notifyDialog.setOnCommitListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 확인
                                exitApp();
                            }
                        });
                        notifyDialog.show();
                    }
                }
            }
        });
    }

    private void playBrandSound() {
        // The sound is skipped entirely when the user has turned it off in the stored settings.
        if (!BadgeStore.getInstance().isSoundEnabled(this)) {
            return;
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Read once here, so later volume changes do not affect this playback. SoundPool takes
        // 0..1, so the volume index is scaled by the stream's maximum.
        final float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // One stream on the music channel. load is asynchronous, so play waits for the
        // load-complete callback instead of running right after load.
        SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        final int soundId = soundPool.load(this, R.raw.brand_sound, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Plays once at priority 1, with loop 0 and rate 1.0, using the volume captured
                // above.
                soundPool.play(soundId, volume, volume, 1, 0, 1f);
            }
        });


    }

    public void setupViews(Bundle savedInstanceState) {
        pageMarkLayout = (LinearLayout) findViewById(R.id.page_mark);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter gets the application context, so pages are inflated with it. The button
        // listeners inside still start activities from IntroActivity.this.
        IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(getApplicationContext());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pageMarkLayout.getChildAt(currentPage).setBackgroundResource(R.drawable.indicator_bg);
                pageMarkLayout.getChildAt(position).setBackgroundResource(R.drawable.indicator_on);
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Clearing first keeps the child indexes equal to the page positions if setupViews runs
        // again. onPageSelected depends on that when it calls getChildAt(position).
        pageMarkLayout.removeAllViews();
        currentPage = 0;
        for (int i = 0; i < pageCount; i++) {
            ImageView pageMarkImage = new ImageView(getApplicationContext());
            int size = (int) getResources().getDimension(R.dimen.page_mark_image_size);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Every indicator, including the first, gets the same left margin, so the row starts
            // indented by one margin.
            params.leftMargin = (int) getResources().getDimension(R.dimen.page_mark_image_margin);
            pageMarkImage.setLayoutParams(params);
            // Only index 0 starts highlighted, which matches currentPage = 0 and the pager's first
            // page.
            pageMarkImage.setBackgroundResource(i == 0 ? R.drawable.indicator_on : R.drawable.indicator_bg);
            pageMarkLayout.addView(pageMarkImage);
        }
    }

    /**
     * 자동로그인
     */
    public void playIntroFade(final UserInfo info) {
        // Fades from fully transparent to opaque over 800 ms. doLogin runs only in onAnimationEnd,
        // so login starts after the fade finishes.
        final Animation animationFadeIn = new AlphaAnimation(0.0f, 1.0f);
        // The container is looked up by resource name at run time, so the act_loading layout must
        // contain an id named fl_intro.
        FrameLayout fl_intro = (FrameLayout) findViewById(getResources().getIdentifier("fl_intro", "id", getPackageName()));
        animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                doLogin(IntroActivity.this, info, true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });
        animationFadeIn.setDuration(800);
        fl_intro.startAnimation(animationFadeIn);
    }

    /**
     * Inflates one layout per position from pageLayouts. It wires buttons only on the last page
     * and keeps no state across saves.
     */
    private class IntroPagerAdapter extends PagerAdapter {

        private Context context;

        public IntroPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(View pager, int position) {
            // Pages are inflated with a null parent and then added to the pager at index 0, and
            // destroyItem removes the same view.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View pageView;


            // With five pages this is position 4, the only page that has the trial, join and login
            // buttons.
            if (position == (pageCount - 1)) {
                pageView = inflater.inflate(pageLayouts[position], null);
                ((ImageButton) pageView.findViewById(R.id.btn_experience)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // 체험하기
                        Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                        startActivity(intent);
                        // The trial path finishes this screen, so back from MainActivity does not
                        // return here. Join and login keep it on the back stack.
                        finish();
                    }

                });
                ((ImageButton) pageView.findViewById(R.id.btn_join)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // 회원가입
                        Intent intent = new Intent(IntroActivity.this, WebViewActivity.class);
                        // Join and login both open WebViewActivity with a start URL, a type tag
                        // and a title under the same extra keys. MyMenuActivity uses the same
                        // keys.
                        intent.putExtra("intro_page", ServerApi.memberJoinUrl);
                        intent.putExtra("type", "join");
                        intent.putExtra("title", IntroActivity.this.getString(R.string.milkt_join));
                        startActivity(intent);
                    }

                });
                ((ImageButton) pageView.findViewById(R.id.btn_login)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // 로그인

                        Intent intent = new Intent(IntroActivity.this, WebViewActivity.class);
                        intent.putExtra("intro_page", ServerApi.memberLoginUrl);
                        intent.putExtra("type", "login");
                        intent.putExtra("title", IntroActivity.this.getString(R.string.login));
                        startActivity(intent);
                    }

                });
            } else {
                pageView = inflater.inflate(pageLayouts[position], null);
            }
            ((ViewPager) pager).addView(pageView, 0);
            return pageView;
        }

        @Override
        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View pager, Object obj) {
            return pager == obj;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter saves no state of its own, and restoreState above
            // does nothing.
            return null;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Logger.log("IntroActivity :: onRequestPermissionsResult - " + grantResults.toString());

        List<String> deniedPermissions = new ArrayList<>();

        // permissions[i] is paired with grantResults[i]. Each denied entry is collected, so one
        // denial is enough to fail.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permission);
            }
        }

        // An interrupted request comes back with empty arrays and counts as not granted.
        if (grantResults.length > 0 && deniedPermissions.isEmpty()) {
            Logger.log("IntroActivity :: onRequestPermissionsResult 권한 허가");

            if (app != null) {
                app.deviceId = app.getDeviceId(getApplicationContext());
                app.imei = app.getImei(getApplicationContext());
                app.androidId = app.getAndroidId(getApplicationContext());
                app.deviceKey = "".equals(app.imei) ? app.androidId : app.deviceId + app.imei;
            }

            Logger.log("IntroActivity :: onRequestPermissionsResult 퍼미션 권한허가 m_strIMEI = " + app.imei + ", m_deiceID = " + app.deviceKey);

            // Resumes the startup that onCreate deferred, using the Bundle saved there.
            initialize(savedState);
        } else {
            Logger.log("IntroActivity :: onRequestPermissionsResult 권한 거부");
            Toast.makeText(this,getString(R.string.not_permission), Toast.LENGTH_LONG ).show();

            // Any denial, or an interrupted request, shows a long toast and closes the screen, so
            // the app cannot go on without both permissions.
            finish();
        }
    }
}
