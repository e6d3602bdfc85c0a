/*
 * Home screen with two tabs, note and quiz, whose fragments live in a ViewPager, plus header
 * buttons that open WebViewActivity pages, an auto-sliding banner pager, a flipping notice list,
 * and dialogs for login-gated features such as attendance, store review, manteau history and exit.
 * onCreate builds the tabs and pager, binds the views, starts the banner timer, asks for the event
 * popup and handles any push extras in the launch intent. onResume runs on every return to the
 * screen: it re-checks the stored flags, refreshes the badge and manteau count, reloads banners
 * and notices, and switches between the signed-out layout and the banner pager. Server calls go
 * through ServerApi, and their replies come back to Handler callbacks that parse msg.obj as a
 * string into value objects and then update views. The selected tab index is kept in AppSession's
 * current tab, so the TabHost and the ViewPager stay in step whichever one the user touches.
 */
package com.cytavo.isherpa.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cytavo.isherpa.PushIntentService;
import com.cytavo.isherpa.R;
import com.cytavo.isherpa.adapter.BannerPagerAdapter;
import com.cytavo.isherpa.adapter.FragmentListAdapter;
import com.cytavo.isherpa.config.AppConfig;
import com.cytavo.isherpa.dialog.AlertPopupDialog;
import com.cytavo.isherpa.dialog.AttendanceCheckDialog;
import com.cytavo.isherpa.dialog.ExitDefaultDialog;
import com.cytavo.isherpa.dialog.ExitEventDialog;
import com.cytavo.isherpa.dialog.ManteauListDialog;
import com.cytavo.isherpa.dialog.MarketReviewDialog;
import com.cytavo.isherpa.dialog.PromotionDialog;
import com.cytavo.isherpa.fragment.NoteFragment;
import com.cytavo.isherpa.fragment.QuizFragment;
import com.alrelix.constant.AppSession;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.Logger;
import com.alrelix.log.NetworkUtil;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.EventBannerInfo;
import com.alrelix.vo.EventVO;
import com.alrelix.vo.ExitAlertInfo;
import com.alrelix.vo.HeaderInfo;
import com.alrelix.vo.MainBannerVO;
import com.alrelix.vo.MangToListVO;
import com.alrelix.vo.NoticeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Listens to both its own pager and its own tab host, so that a swipe selects the matching tab and
 * a tab change moves the pager.
 */
public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener{
	
	/**
	 * Its tab contents are empty placeholder views; the visible fragments belong to tabPager.
	 */
	private TabHost tabHost;
    private ViewPager tabPager;
    /**
     * Built only on the first setupViewPager call and reused by every later call.
     */
    private FragmentListAdapter pagerAdapter;
    /**
     * Holds the most recently parsed notice response and is replaced by each loadNotices reply.
     */
    private NoticeInfo noticeInfo;
    
    private Button noteTabButton = null;
    private Button quizTabButton = null;
    
    /**
     * The exit dialogs are kept in fields so that a second back press while one is still showing
     * does not open another on top of it.
     */
    private ExitDefaultDialog exitDialog;
	private ExitEventDialog exitAlertDialog;
	/**
	 * Holds the instance used to parse the exit alert reply; the parsed result is a separate
	 * object returned by reqJson.
	 */
	private ExitAlertInfo exitAlertInfo;
	
    /**
     * All header buttons share buttonClickListener, which tells them apart by comparing view
     * identity with these fields.
     */
    private Button menuButton;
    private Button qnaButton;
    private Button joinButton;
    private Button loginButton;
    private Button talkButton;
    private Button manteauButton;
    /**
     * Pager for the top banners. It is hidden in onResume when NoteDatabase reports no stored
     * user.
     */
    private ViewPager bannerPager;
    private TextView manteauCountView;
    /**
     * Found by resource name in bindViews; showNotices fills it with one row per notice.
     */
    private ViewFlipper noticeFlipper = null;
    private boolean initialized = false;
    private LinearLayout userLayout;

    /**
     * Kept in a field so showAttendDialog can tell whether an attendance dialog is already visible
     * and avoid opening a duplicate.
     */
    private AttendanceCheckDialog attendDialog;
	/**
	 * Created in onCreate; the join button logs its click through it.
	 */
	private com.facebook.appevents.AppEventsLogger analytics;
    private MarketReviewDialog marketReviewDialog;
    
    /**
     * Filled from the launch intent extras in openPushWebView; if the web_view_yn extra is absent,
     * getBoolean yields false.
     */
    private boolean mPushWebViewYN;
    private String mPushWebViewUrl;
    private String mPushWebViewType;
    
    //banner
    private int mCurrentBannerPage = 0;
    /**
     * Replaced with a new adapter by every loadBanners result, including the offline and error
     * fallbacks.
     */
    private BannerPagerAdapter bannerAdapter;
    /**
     * BannerSlideTask moves the pager and must run on the main thread; BannerTimer fires on its
     * own background thread, so it posts the task through BannerHandler instead of touching views.
     */
    private Runnable BannerSlideTask;
    private Handler BannerHandler;
    private Timer BannerTimer;
    
  
    /**
     * Keyed by tab tag, "Tab1" for notes and "Tab2" for the quiz. Filled in setupTabs.
     */
    private HashMap<String, TabInfo> tabInfoMap = new HashMap<String, TabInfo>();

	/**
	 * Converts the tab's index into the pager page, so tab 1 selects page 1.
	 */
	@Override
    public void onTabChanged(String tabId) {
		// onCreate can restore a saved tab by tag before setupViewPager has assigned tabPager. The
		// catch keeps the resulting NullPointerException from crashing startup.
		try{
			tabPager.setCurrentItem(tabHost.getCurrentTab());
		}catch(Exception e) {
			e.printStackTrace();
		}
    }
	
    /**
     * Every branch except the menu one first checks the network and returns with a toast when it
     * is offline, so no page or request starts without a connection.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == menuButton) {
                Logger.log("슬라이드 메뉴 버튼 클릭");
                openMyMenu();
            }

            // Opens the study-trace page. Signed-out users get the bare list URL; signed-in users
            // get the same URL with their user id appended directly.
            if (view == qnaButton) {
                Logger.log("질답공유 버튼 클릭(TODO : 공부흔적 웹뷰로 개편)");
                if (!NetworkUtil.isNetworkAvailable(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                String url = "";
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                // If the user is signed in but getUserInfo returns null, no intro_page extra is
                // set, yet the activity below is still started.
                if (!LoginManager.getInstance().isLoggedIn()) {
                    url = ServerApi.studyTraceListUrl;
                    intent.putExtra("intro_page", url);
                } else {
                    if (LoginManager.getInstance().getUserInfo() != null) {
                        Logger.log("공부흔적 웹뷰 호출 시 USER ID : " + LoginManager.getInstance().getUserInfo().userid);
                        // The id is concatenated without a separator, so a base ending in "id="
                        // and user "abc" gives "...id=abc".
                        url = ServerApi.studyTraceListUrl + LoginManager.getInstance().getUserInfo().userid;
                        intent.putExtra("intro_page", url);
                    }
                }
                intent.putExtra("type", "StudyTrace");
                intent.putExtra("title", getString(R.string.study_mark));
                MainActivity.this.startActivity(intent);
            }

            // Opens the free-learning page, building the URL the same way as the study-trace
            // branch but from tenDaysExperienceUrl.
            if (view == talkButton) {
                Logger.log("이야기방 버튼 클릭(TODO : 무료학습 웹뷰로 개편)");
                if (!NetworkUtil.isNetworkAvailable(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                String url = "";
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                if (!LoginManager.getInstance().isLoggedIn()) {
                    url = ServerApi.tenDaysExperienceUrl;
                    intent.putExtra("intro_page", url);
                } else {
                    if (LoginManager.getInstance().getUserInfo() != null) {
                        Logger.log("무료학습 웹뷰 호출 시 USER ID : " + LoginManager.getInstance().getUserInfo().userid);
                        url = ServerApi.tenDaysExperienceUrl + LoginManager.getInstance().getUserInfo().userid;
                        intent.putExtra("intro_page", url);
                    }
                }
                intent.putExtra("type", "FreeLearning");
                intent.putExtra("title", getString(R.string.free_study));
                MainActivity.this.startActivity(intent);
            }

            // For signed-out visitors. It records an analytics event before opening the member
            // join page.
            if (view == joinButton) {
                Logger.log("학습생가입 버튼(비회원)");
                if (!NetworkUtil.isNetworkAvailable(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                analytics.logEvent("btn_join click");
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                intent.putExtra("intro_page", ServerApi.memberJoinUrl);
                intent.putExtra("title", getString(R.string.milkt_join));
                intent.putExtra("type", "join");
                MainActivity.this.startActivity(intent);
            }

            // Opens the member login page in WebViewActivity, passing the type "login" so that
            // page can tell which flow it is running.
            if (view == loginButton) {
                Logger.log("로그인 버튼(비회원)");
                if (!NetworkUtil.isNetworkAvailable(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                intent.putExtra("intro_page", ServerApi.memberLoginUrl);
                intent.putExtra("type", "login");
                intent.putExtra("title", getString(R.string.login));
                MainActivity.this.startActivity(intent);
            }

            // Signed-out users get a login prompt. Signed-in users get this month's manteau
            // history fetched from the server and shown as a list dialog.
            if (view == manteauButton) {
                Logger.log("망토 버튼");
                if (!NetworkUtil.isNetworkAvailable(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                // 비회원
                if (!LoginManager.getInstance().isLoggedIn()) {
                    final AlertPopupDialog alertDialog = new AlertPopupDialog(MainActivity.this, "", getString(R.string.login_request_dialog), getString(R.string.login), null);
                    // Replacing the OK button's listener means the dialog no longer closes by
                    // itself, so this handler dismisses it before opening the login page.
                    alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                            intent.putExtra("intro_page", ServerApi.memberLoginUrl);
                            intent.putExtra("type", "login");
                            intent.putExtra("title", getString(R.string.login));
                            MainActivity.this.startActivity(intent);
                        }
                    });
                    alertDialog.show();
                    return;
                }

                if (LoginManager.getInstance().getUserInfo() != null) {
                    Logger.log("이번 달 나의 망토내역 호출 시 USER ID : " + LoginManager.getInstance().getUserInfo().userid);
                    // The reply arrives on this Handler. The exception handler swallows any parse
                    // failure, including a null msg.obj, so the user then sees no dialog at all.
                    ServerApi.getInstance().requestMangtoList(LoginManager.getInstance().getUserInfo().userid,
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                try{
                                    Logger.log("reqAttendMangTo msg : " + msg);
                                    ArrayList<MangToListVO> list = new MangToListVO().setMangToList(msg.obj.toString());
                                    ManteauListDialog dialog = new ManteauListDialog(MainActivity.this, list);
                                    dialog.show();
                                }catch (Exception e) {
                                        e.printStackTrace();
                                }
                            }
                        }
                    );
                }
            }
        }
    };

    /**
     * Order matters here. The current tab is reset to 0 before setupViewPager reads it, and
     * setupViewPager must come before bindViews, because loadBanners (called from bindViews)
     * returns early while tabPager is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.activities.add(this);
        setContentView(R.layout.act_main);
        AppSession.getInstance().setCurrentTab(0);
        setupTabs(savedInstanceState);
        // Restores the tab tag saved in onSaveInstanceState. The setCurrentTab(0) call a few lines
        // below then selects the first tab again.
        if (savedInstanceState != null) {
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        setupViewPager();
        // Selecting tab 0 also moves the pager to page 0 through onTabChanged.
        tabHost.setCurrentTab(0);
        bindViews(savedInstanceState);
        checkUpdate(this);
        // Created after bindViews, so the join button's click handler finds it set.
        analytics = com.facebook.appevents.AppEventsLogger.newLogger(this);
        loadEventBanner();

        Logger.log("MainActivity");
        // Runs last in onCreate, so any push-requested web view opens on top of a fully built main
        // screen.
        openPushWebView();
    }

    /**
     * Cancelling the timer stops its background thread from posting more slide tasks once the
     * screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelBannerTimer();
    }

    /**
     * Both tab indicators come from the same btn_tab layout and differ only in background. Each
     * button's own click listener selects the tab and also stores its index in AppSession.
     */
    private void setupTabs(Bundle savedInstanceState) {
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        View noteTab = LayoutInflater.from(this).inflate(R.layout.btn_tab, null, false);
        noteTabButton = (Button) noteTab.findViewById(R.id.btn_base);
        noteTabButton.setBackgroundResource(R.drawable.btn_tab_note);
        noteTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabHost.setCurrentTab(0);
                AppSession.getInstance().setCurrentTab(0);
            }
        });

        View quizTab = LayoutInflater.from(this).inflate(R.layout.btn_tab, null, false);
        quizTabButton = (Button) quizTab.findViewById(R.id.btn_base);
        quizTabButton.setBackgroundResource(R.drawable.btn_tab_quiz);
        quizTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabHost.setCurrentTab(1);
                AppSession.getInstance().setCurrentTab(1);
            }
        });

        // Tabs get their indices from the order they are added: "Tab1" is index 0 (notes) and
        // "Tab2" is index 1 (quiz). These must match the fragment order in setupViewPager.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Tab1").setIndicator(noteTab);
        TabInfo tabInfo = new TabInfo("Tab1", NoteFragment.class, savedInstanceState);
        MainActivity.addTabWithContent(this, tabHost, tabSpec, tabInfo);
        tabInfoMap.put(tabInfo.tag, tabInfo);

        tabSpec = tabHost.newTabSpec("Tab2").setIndicator(quizTab);
        tabInfo = new TabInfo("Tab2", QuizFragment.class, savedInstanceState);
        MainActivity.addTabWithContent(this, tabHost, tabSpec, tabInfo);
        tabInfoMap.put(tabInfo.tag, tabInfo);

        // Registered after both tabs exist, so later tab changes are passed on to the pager.
        tabHost.setOnTabChangedListener(this);
    }

    /**
     * Static, but takes the activity so it can create the inner EmptyTabContentFactory, which
     * needs an enclosing MainActivity instance for "activity.new". The tabInfo argument is not
     * used in the body.
     */
    private static void addTabWithContent(MainActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        tabSpec.setContent(activity.new EmptyTabContentFactory(activity));
        tabHost.addTab(tabSpec);
    }

	/**
	 * The tag written here is read back in onCreate through setCurrentTabByTag.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("tab", tabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Records a tab's tag, its fragment class and the saved-state bundle passed to setupTabs;
	 * setupTabs stores each one in tabInfoMap.
	 */
	private class TabInfo {
		private String tag;
		private Class<?> contentClass;
		private Bundle arguments;
		
		TabInfo(String tag, Class<?> clazz, Bundle args) {
			this.tag = tag;
			this.contentClass = clazz;
			this.arguments = args;
		}
	}

    /**
     * Gives every tab a zero-sized blank view, because the real tab content is drawn by the
     * ViewPager, not by the TabHost.
     */
    private class EmptyTabContentFactory implements TabHost.TabContentFactory {
        private final Context context;

        public EmptyTabContentFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View view = new View(context);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }
    }

    /**
     * Asks the server how to confirm an exit. An mAlertYn of "Y" (any case) shows the image event
     * dialog; any other value shows the default dialog. A parse failure falls back to the default
     * dialog, and a null message shows nothing.
     */
    private void showExitAlert() {
        ServerApi.getInstance().requestExitAlert(
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg == null)
                            return;
                        try {
                            exitAlertInfo = new ExitAlertInfo();
                            // Declared final so the listeners below can read the image link after
                            // this method has returned.
                            final ExitAlertInfo alertInfo = exitAlertInfo.reqJson(msg.obj.toString());
                            if (alertInfo.mAlertYn.equalsIgnoreCase("Y")) {
                                // Returning here means repeated back presses while the dialog is
                                // open do not stack another one.
                                if (exitAlertDialog != null && exitAlertDialog.isShowing()) {
                                    return;
                                }
                                exitAlertDialog = new ExitEventDialog(MainActivity.this);
                                exitAlertDialog.loadImage(alertInfo.mImgPath);
                                exitAlertDialog.setCancelClickListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                exitAlertDialog.setOnCommitListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitApp();
                                    }
                                });
                                // Closing through the image opens mImgMoveUrl with an ACTION_VIEW
                                // intent, but only when it is non-empty, and then exits the app in
                                // both cases.
                                exitAlertDialog.setOnCloseListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!TextUtils.isEmpty(alertInfo.mImgMoveUrl)) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(alertInfo.mImgMoveUrl));
                                            MainActivity.this.startActivity(intent);
                                        }
                                        exitApp();
                                    }
                                });
                                exitAlertDialog.show();
                            } else {
                                if (exitDialog != null && exitDialog.isShowing()) {
                                    return;
                                }

                                exitDialog = new ExitDefaultDialog(MainActivity.this);
                                exitDialog.setCancelClickListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                exitDialog.setOnCommitListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitApp();
                                    }
                                });
                                exitDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (exitDialog != null && exitDialog.isShowing()) {
                                return;
                            }

                            exitDialog = new ExitDefaultDialog(MainActivity.this);
                            exitDialog.setCancelClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            exitDialog.setOnCommitListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exitApp();
                                }
                            });
                            exitDialog.show();
                        }

                    }
                }
        );
    }

    /**
     * Opened from the menu header button; this only starts MyMenuActivity.
     */
    public void openMyMenu() {
        startActivity(new Intent(this, MyMenuActivity.class));
    }

    /**
     * Runs every time the screen returns. The attendance and review checks use stored flags, while
     * the badge, manteau count, banners and notices are fetched again each time. On first launch,
     * banners are therefore requested from both bindViews and here.
     */
    @Override
    protected void onResume() {
        requestIntroLoginInfo(this);

        checkAttendance();
        checkMarketReview();

        updateBadgeCount();
        refreshMangToCount();
        loadBanners();
        super.onResume();
        ActivityStack.activities.add(this);

        // Without a stored user, the join/login layout replaces the banner pager. With a user, the
        // pager is rebound and the banners are shown.
        if (!NoteDatabase.getInstance(this).hasUser()) {
            userLayout.setVisibility(View.VISIBLE);
            bannerPager.setVisibility(View.GONE);
        } else {
            // Rebinding reuses the existing adapter and returns the pager to the tab index kept in
            // AppSession.
            setupViewPager();
            bannerPager.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.GONE);
        }

        loadNotices();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * bannerPager must be found before initBannerSlider and loadBanners, since both use it.
     * userLayout is assigned last and is first needed by onResume.
     */
    public void bindViews(Bundle savedInstanceState){
        manteauButton = (Button) findViewById(R.id.icon_manteau);
        manteauButton.setOnClickListener(buttonClickListener);

        manteauCountView = (TextView) findViewById(R.id.tv_manteau);

        // Looked up by resource name rather than R.id, so the "noticeViewFlipper" name in the
        // layout must not change.
        noticeFlipper = (ViewFlipper) findViewById(getResources().getIdentifier("noticeViewFlipper", "id", getPackageName()));
        bannerPager = (ViewPager) findViewById(R.id.pager_banner);
        initBannerSlider();
        loadBanners();

        menuButton = (Button) findViewById(R.id.btn_meunu);
        menuButton.setOnClickListener(buttonClickListener);

        qnaButton = (Button) findViewById(R.id.btn_qna);
        qnaButton.setOnClickListener(buttonClickListener);

        talkButton = (Button) findViewById(R.id.btn_talk);
        talkButton.setOnClickListener(buttonClickListener);

        joinButton = (Button) findViewById(R.id.btn_join);
        joinButton.setOnClickListener(buttonClickListener);

        loginButton = (Button) findViewById(R.id.btn_loginout);
        loginButton.setOnClickListener(buttonClickListener);

        userLayout = (LinearLayout) findViewById(R.id.linear_user);
    }

    /**
     * Signed-out users always see the fixed text "999+". For signed-in users, a result_code of
     * "200" shows the server count and saves it to BadgeStore; any other code, or a parse error,
     * shows a toast and leaves the text unchanged.
     */
    private void refreshMangToCount() {
        if (!LoginManager.getInstance().isLoggedIn()) {
            if (manteauCountView != null) {
                manteauCountView.setText("999+");
            }
            return;
        }

        if (LoginManager.getInstance().getUserInfo() != null) {
            Logger.log("나의 망토 개수 구하기 USER ID : " + LoginManager.getInstance().getUserInfo().userid);
            ServerApi.getInstance().requestMangtoMyTotalCount(LoginManager.getInstance().getUserInfo().userid, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try{
                        Logger.log("reqMangToMyTotalCount msg : " + msg);
                        HeaderInfo info = new HeaderInfo().getHeaderInfoMangTo(msg.obj.toString());
                        Logger.log("info_result_MangToCnt : " + info.result_MangToCnt);
                        if (info.result_code.equals("200")) {
                            // The count is written to BadgeStore only when the view exists, so a
                            // null view also skips saving it.
                            if (manteauCountView != null) {
                                manteauCountView.setText(info.result_MangToCnt);
                                BadgeStore.getInstance().setMangToCount(MainActivity.this, info.result_MangToCnt);
                            }
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.total_cnt_error), Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e) {
                        Toast.makeText(MainActivity.this, getString(R.string.total_cnt_error), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The stored count is passed to PushIntentService.setBadgeCount only when it is zero or more;
     * a negative value is only logged.
     */
    private void updateBadgeCount() {
        int badgeCount = BadgeStore.getInstance().getBadgeCount(this);
        if (badgeCount >= 0)
            PushIntentService.setBadgeCount(this, badgeCount);
        Logger.log("MainActivity BadgeCount : " + badgeCount);
    }

    /**
     * Each call builds two new fragment instances, but they are used only on the first call, when
     * the adapter is still null. Later calls rebind the existing adapter to the pager.
     */
    private void setupViewPager() {
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(this, NoteFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, QuizFragment.class.getName()));
        if (pagerAdapter == null) {
            pagerAdapter = new FragmentListAdapter(super.getSupportFragmentManager(), fragments);
        }

        if (tabPager == null) {
            // Looked up once and reused, so calls from onResume do not search the view tree again.
            tabPager = (ViewPager) super.findViewById(R.id.viewpager);
        }
        tabPager.setAdapter(pagerAdapter);
        tabPager.setOnPageChangeListener(this);
        tabPager.setCurrentItem(AppSession.getInstance().getCurrentTab());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Swiping to page n selects tab n. That fires onTabChanged, which asks for the same page, so
     * the two do not bounce back and forth.
     */
    @Override
    public void onPageSelected(int position) {
        tabHost.setCurrentTab(position);
        AppSession.getInstance().setCurrentTab(position);
    }

    /**
     * Does not call super, so the back key never closes the screen directly; leaving happens only
     * through a commit action in the exit dialog.
     */
    @Override
    public void onBackPressed() {
        showExitAlert();
    }

    //출석체크
    private void checkAttendance() {
        if (!LoginManager.getInstance().isLoggedIn()) return;
        if (LoginManager.getInstance().getUserInfo() != null) {
            String attendanceCheckYN = BadgeStore.getInstance().getAttendanceCheckYN(this);
            Logger.log("attendanceCheckYN : " + attendanceCheckYN);
            if (!TextUtils.isEmpty(attendanceCheckYN)) {
                showAttendDialog(attendanceCheckYN);
            }
        }
    }

    /**
     * 출석체크 Dialog
     * @param attendanceCheckYN
     */
    private void showAttendDialog(String attendanceCheckYN) {
        // Only "N" opens a dialog; the "Y" branch below does nothing.
        if ("N".equals(attendanceCheckYN)) {
            //알럿이 띄워져 있는 경우 방지
            if (attendDialog != null && attendDialog.isShowing()) {
                Logger.log("출석체크 알럿이 켜져있을 경우 RETURN");
                return;
            }
            attendDialog = new AttendanceCheckDialog(this);
            attendDialog.setOnConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming opens a second popup. Its OK button sends the attendance request
                    // and then dismisses at once, without waiting for the reply.
                    final AlertPopupDialog alertDialog = new AlertPopupDialog(MainActivity.this, "", getString(R.string.check_attend), getString(R.string.confirm), null);
                    alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        if(LoginManager.getInstance().getUserInfo() != null) {
                            ServerApi.getInstance().requestAttendMangto(MainActivity.this, LoginManager.getInstance().getUserInfo(), new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    try {
                                        Logger.log("reqAttendMangTo msg : " + msg);
                                        // The null check runs first, so an empty reply string is
                                        // reported as a failure before any parsing is tried.
                                        if (msg == null || msg.obj.equals("")) {
                                            Toast.makeText(MainActivity.this, getString(R.string.fail_give_cape), Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        HeaderInfo info = new HeaderInfo().getHeaderInfo(msg.obj.toString());
                                        // "200" stores the flag as "Y", so later resumes skip the
                                        // dialog, and refreshes the count. "10" means already
                                        // given and "1" means failure, each with a toast. Any
                                        // other code does nothing.
                                        if (info.result_code.equals("200")) {
                                            BadgeStore.getInstance().setAttendanceCheckYN(MainActivity.this, "Y");
                                            refreshMangToCount();
                                        } else if (info.result_code.equals("10")) {
                                            Toast.makeText(MainActivity.this, getString(R.string.already_cape), Toast.LENGTH_SHORT).show();
                                        } else if (info.result_code.equals("1")) {
                                            Toast.makeText(MainActivity.this, getString(R.string.fail_give_cape), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(MainActivity.this, getString(R.string.fail_give_cape), Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        alertDialog.dismiss();
                        }
                    });
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            });
            // Not cancelable, so the user can only leave the dialog through its own buttons.
            attendDialog.setCancelable(false);
            attendDialog.show();
        } else if ("Y".equals(attendanceCheckYN)) {
        }
    }

    /**
     * 리뷰 Dialog
     * @param reViewYN
     */
    private void showMarketReviewDialog(String reViewYN) {
        // Only "N" shows the dialog; any other non-empty flag is just logged.
        if ("N".equals(reViewYN)) {
            Logger.log("review - isMarketReViewDialog isMarketYN N");

            //알럿이 띄워져 있는 경우 방지
            if (marketReviewDialog != null && marketReviewDialog.isShowing()) {
                Logger.log("마켓리뷰 알럿이 켜져있을 경우 RETURN");
                return;
            }
            marketReviewDialog = new MarketReviewDialog(this);
            marketReviewDialog.setOnReviewListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (LoginManager.getInstance().getUserInfo() != null) {
                        ServerApi.getInstance().requestMangtoInsert(LoginManager.getInstance().getUserInfo().userid, "ReView", new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                try{
                                    Logger.log("reqReViewMangToInsert msg : " + msg);
                                    if (msg == null || msg.obj.equals("")) {
                                        Toast.makeText(MainActivity.this, getString(R.string.fail_give_cape), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    HeaderInfo info = new HeaderInfo().getHeaderInfo(msg.obj.toString());
                                    // Only a "200" reply marks the review as done and refreshes
                                    // the count. Any other reply leaves the flag "N", so the
                                    // dialog appears again on the next resume.
                                    if (info.result_code.equals("200")) {
                                        BadgeStore.getInstance().setMarketReviewYN(MainActivity.this, "Y"); //리뷰 달기 성공
                                        refreshMangToCount();
                                    } else {
                                        Toast.makeText(MainActivity.this, getString(R.string.fail_give_cape), Toast.LENGTH_SHORT).show();
                                    }
                                }catch (Exception e){
                                    Toast.makeText(MainActivity.this, getString(R.string.fail_give_cape), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);

                    dialog.dismiss();
                }
            });
            // Sends a "ReViewPutOff" request. A "200" reply also sets the flag to "Y", so putting
            // the review off also stops later prompts. Failures here are silent.
            marketReviewDialog.setOnPutOffListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (LoginManager.getInstance().getUserInfo() != null) {
                        ServerApi.getInstance().requestMangtoInsert(LoginManager.getInstance().getUserInfo().userid, "ReViewPutOff", new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                try{
                                    Logger.log("reqReViewMangToInsert msg : " + msg);
                                    if (msg == null || msg.obj.equals("")) return;
                                    HeaderInfo info = new HeaderInfo().getHeaderInfo(msg.obj.toString());
                                    if (info.result_code.equals("200")) {
                                        BadgeStore.getInstance().setMarketReviewYN(MainActivity.this, "Y"); //다음에 하기 성공
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    dialog.dismiss();
                }
            });
            marketReviewDialog.setCancelable(false);
            marketReviewDialog.show();
        } else {
            Logger.log("review - isMarketReViewDialog isMarketYN Y");
        }
    }


    /**
     * Skipped while updateDialog is set, so the event popup does not compete with an update
     * prompt.
     */
    private void loadEventBanner() {
        ServerApi.getInstance().requestEventBanners(
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg != null && !msg.obj.toString().equals("") && updateDialog == null) {
                            try {
                                eventBannerInfo = new EventBannerInfo();
                                eventBannerInfo = eventBannerInfo.reqJson(msg.obj.toString());

                                // The popup is suppressed when the image URI is empty or the
                                // literal text "null", or when the move URI is the literal text
                                // "null".
                                if (eventBannerInfo.eventInfo.event_popup_image_uri.equals("") ||
                                    eventBannerInfo.eventInfo.event_popup_image_uri.equals("null") ||
                                    eventBannerInfo.eventInfo.event_popup_move_uri.equals("null")) {
                                    return;
                                }
                                showEventPopup(eventBannerInfo.eventInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Not shown when the event id equals the id BadgeStore holds. The dialog is built once with
     * the first event it receives and reused by later calls; if it is already showing, the call
     * returns.
     */
    public void showEventPopup(EventVO event) {
        if (event == null) return;
        Log.d("xxxxxxxxxxxxxxxxx", "eventPopup ");

        if (!BadgeStore.getInstance().getEventPopupId(this).equals(event._id)) {
            if (eventPopupDialog == null) {
                eventPopupDialog = new PromotionDialog(MainActivity.this, event);
            } else if (eventPopupDialog.isShowing()) {
                return;
            }

            eventPopupDialog.show();
        }
    }


    /**
     * 마켓 리뷰
     *
     */
    private void checkMarketReview() {
        if (!LoginManager.getInstance().isLoggedIn()) return;
        if (LoginManager.getInstance().getUserInfo() != null) {
            String marketReViewYN = BadgeStore.getInstance().getMarketReviewYN(this);
            Logger.log("review - marketReViewYN : " + marketReViewYN);
            if (!TextUtils.isEmpty(marketReViewYN)) {
                showMarketReviewDialog(marketReViewYN);
            }
        }
    }

    /**
     * Both are set by the event banner flow: the dialog in showEventPopup and the parsed reply in
     * loadEventBanner.
     */
    private PromotionDialog eventPopupDialog = null;
    private EventBannerInfo eventBannerInfo = null;

    /**
     * A null list leaves the current rows in place. An empty list clears them and shows nothing.
     * One notice is shown without flipping, and two or more start flipping.
     */
    public void showNotices(ArrayList<NoticeInfo> aNotiList) {
        if(aNotiList == null) return;
        // drop rows added by an earlier call so notices are not repeated
        noticeFlipper.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(int idx = 0; idx < aNotiList.size(); idx++){
            NoticeInfo noticeInfo = aNotiList.get(idx);
            // Layout, ids and animations are all resolved by name with getIdentifier, so renaming
            // those resources breaks this lookup.
            LinearLayout noticeRowWrapper = (LinearLayout)inflater.inflate(getResources().getIdentifier("main_notice_row", "layout", getPackageName()), null);

            TextView tvTitle = (TextView)noticeRowWrapper.findViewById(getResources().getIdentifier("txt_notice", "id", getPackageName()));
            TextView tvRegDate = (TextView)noticeRowWrapper.findViewById(getResources().getIdentifier("txt_noti_regdate", "id", getPackageName()));

            tvRegDate.setText(noticeInfo.date);
            tvTitle.setText(noticeInfo.title);
            // The row keeps its NoticeInfo as its tag; the click handler reads it back from the
            // clicked view to fill the detail screen's extras.
            noticeRowWrapper.setTag(noticeInfo);
            noticeRowWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) return;
                    NoticeInfo notice = (NoticeInfo) v.getTag();
                    if (notice == null) return;
                    Intent intent = new Intent(MainActivity.this, MyMenuGuideNoticeDetailActivity.class);
                    intent.putExtra("title", notice.title);
                    intent.putExtra("reg_date", notice.date);
                    intent.putExtra("url", notice.url);
                    intent.putExtra("content", notice.content);
                    startActivity(intent);
                }
            });
            noticeFlipper.addView(noticeRowWrapper);
        }
        if (aNotiList.size() > 1) {
            noticeFlipper.setAnimationCacheEnabled(false);
            noticeFlipper.setInAnimation(AnimationUtils.loadAnimation(MainActivity.this, getResources().getIdentifier("switch_down", "anim", getPackageName())));
            noticeFlipper.setOutAnimation(AnimationUtils.loadAnimation(MainActivity.this, getResources().getIdentifier("switch_up", "anim", getPackageName()))); // Set the transition effects
            // Each notice stays up for 4500 + 1500 = 6000 ms before sliding to the next.
            noticeFlipper.setFlipInterval(4500 + 1500);
            noticeFlipper.startFlipping();
        }
    }

    // opens the web view requested by a push message
    private void openPushWebView() {
        // Works on the intent that launched this activity; nothing here reads an intent delivered
        // later.
        Intent pushIntent = getIntent();
        Bundle bundle = pushIntent.getExtras();
        if (bundle != null) {
            mPushWebViewYN = bundle.getBoolean("web_view_yn");
            mPushWebViewUrl = bundle.getString("web_view_url");
            mPushWebViewType = bundle.getString("web_view_type");
            Logger.log("MainActivity isPushWebViewLoad mPushWebViewYN = " + mPushWebViewYN );
            Logger.log("MainActivity isPushWebViewLoad mPushWebViewUrl = " + mPushWebViewUrl );
            Logger.log("MainActivity isPushWebViewLoad mPushWebViewType = " + mPushWebViewType );
            Uri parsedUri;
            // Nothing opens unless web_view_yn is true. A type other than the three handled below,
            // or an empty URL, also opens nothing. Types are matched without regard to case.
            if (!mPushWebViewYN) return;
            if (!TextUtils.isEmpty(mPushWebViewType)) {
                if (mPushWebViewType.equalsIgnoreCase("WV_STUDY")) {
                    //공부흔적 웹뷰
                    if (TextUtils.isEmpty(mPushWebViewUrl)) return;
                    parsedUri = Uri.parse(mPushWebViewUrl);

                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("intro_page", parsedUri.toString());
                    intent.putExtra("type", "StudyTrace");
                    intent.putExtra("title", getString(R.string.study_mark));
                    this.startActivity(intent);

                    Logger.log("isPushWebViewLoad 푸시 종류가 공부흔적 웹뷰 일 경우 = " + parsedUri.toString());

                } else if (mPushWebViewType.equalsIgnoreCase("WV_EXPERIENCE")) {
                    //무료학습 웹뷰
                    if (TextUtils.isEmpty(mPushWebViewUrl)) return;
                    // Signed-in users get "?userId=" plus their id appended, so URL U becomes
                    // "U?userId=abc". If their info is null, url stays "" but the activity is
                    // still started.
                    parsedUri = Uri.parse(mPushWebViewUrl);
                    String url = "";
                    if (!LoginManager.getInstance().isLoggedIn()) {
                        url = parsedUri.toString();
                    } else {
                        if (LoginManager.getInstance().getUserInfo() != null) {
                            url = parsedUri.toString() + "?userId=" + LoginManager.getInstance().getUserInfo().userid;
                        }
                    }

                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("intro_page", url);
                    intent.putExtra("type", "FreeLearning");
                    intent.putExtra("title", getString(R.string.free_study));
                    this.startActivity(intent);

                    Logger.log("isPushWebViewLoad 푸시 종류가 무료학습 웹뷰 일 경우 = " + url);

                } else if (mPushWebViewType.equalsIgnoreCase("WV_EVENT")) {
                    //이벤트 웹뷰
                    if (TextUtils.isEmpty(mPushWebViewUrl)) return;
                    // The URL goes to WebViewActivity unchanged, the same as for WV_STUDY, but
                    // with the type "Event".
                    parsedUri = Uri.parse(mPushWebViewUrl);

                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("intro_page", parsedUri.toString());
                    intent.putExtra("type", "Event");
                    intent.putExtra("title", getString(R.string.event));
                    this.startActivity(intent);

                    Logger.log("isPushWebViewLoad 푸시 종류가 이벤트 웹뷰 일 경우 = " + parsedUri.toString());
                }
            }
        }
    }

    /**
     * 배너 슬라이드 처리
     */
    private void initBannerSlider() {
        BannerHandler = new Handler();
        BannerSlideTask = new Runnable() {
            @Override
            public void run() {
                if (bannerAdapter == null || mCurrentBannerPage == bannerAdapter.getCount() - 1)
                    mCurrentBannerPage = 0;
                else
                    mCurrentBannerPage++;

                Logger.log("isBannerAutoSetting mCurrentPage = " + mCurrentBannerPage );

                if (bannerPager != null) {
                    bannerPager.setCurrentItem(mCurrentBannerPage, true);
                }
            }
        };

        // Called once from bindViews, so each MainActivity has a single banner timer, which
        // onDestroy cancels.
        scheduleBannerTimer();
    }

    /**
     * The first slide happens 3000 ms after scheduling and then every 5000 ms. The TimerTask runs
     * on the Timer's background thread and only posts the slide task.
     */
    private void scheduleBannerTimer() {
        BannerTimer = new Timer();
        BannerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (BannerHandler == null || BannerHandler == null) return;
                BannerHandler.post(BannerSlideTask);
            }
        }, 3000, 5000);
    }

    /**
     * Clearing the field after cancelling turns a second call into a no-op.
     */
    private void cancelBannerTimer() {
        if (BannerTimer != null) {
            BannerTimer.cancel();
            BannerTimer = null;
        }
    }

    /**
     * Returns early while tabPager is unset. Offline, it makes no request and shows a single
     * bundled default banner. Online, it requests the "NoteBanner" list; a null list or any
     * exception falls back to the same default banner with a toast.
     */
    private void loadBanners() {
        if (tabPager == null) return;
        // network error
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            ArrayList<MainBannerVO> defaultLocalData = new ArrayList<MainBannerVO>();
            MainBannerVO banner = new MainBannerVO();
            banner.setBannerImageUrl("drawable://"+R.drawable.img_banner_default);
            banner.setBannerLink(AppConfig.DEFAULT_BANNER_LINK);
            defaultLocalData.add(banner);

            bannerAdapter = new BannerPagerAdapter(MainActivity.this);
            bannerAdapter.setCount(defaultLocalData.size());
            bannerAdapter.setBanners(defaultLocalData);
            bannerPager.setAdapter(bannerAdapter);
            return;
        }

        ServerApi.getInstance().requestBannerList(
                "NoteBanner",
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            // The header's result code is only logged; the banner list is parsed
                            // from the same string whatever that code is.
                            HeaderInfo hInfo = new HeaderInfo().getHeaderInfo(msg.obj.toString());
                            Logger.log("reqBannerListData msg : " + msg + ", resultCode : " + hInfo.result_code);
                            ArrayList<MainBannerVO> bannerList = new MainBannerVO().setMainBannerList(msg.obj.toString());
                            bannerAdapter = new BannerPagerAdapter(MainActivity.this);
                            if (bannerList != null) {
                                // The adapter is given its page count before its banners, and
                                // every path sets both before attaching the adapter to the pager.
                                bannerAdapter.setCount(bannerList.size());

                            } else {
                                Logger.log("데이터를 불러오지 못했을 경우 디폴트 경로 및 배너이미지 세팅");
                                Toast.makeText(MainActivity.this, getString(R.string.banner_data_error), Toast.LENGTH_SHORT).show();
                                bannerList = new ArrayList<MainBannerVO>();
                                MainBannerVO banner = new MainBannerVO();
                                banner.setBannerImageUrl("drawable://"+R.drawable.img_banner_default);
                                banner.setBannerLink(AppConfig.DEFAULT_BANNER_LINK);
                                bannerList.add(banner);

                                bannerAdapter.setCount(bannerList.size());
                            }
                            bannerAdapter.setBanners(bannerList);
                            // Attaching a new adapter replaces the old pages. mCurrentBannerPage
                            // is not reset here.
                            bannerPager.setAdapter(bannerAdapter);
                        } catch (Exception e) {
                            Logger.log("에러가 났을 경우 디폴트 경로 및 배너이미지 세팅");
                            Toast.makeText(MainActivity.this, getString(R.string.banner_data_error), Toast.LENGTH_SHORT).show();
                            ArrayList<MainBannerVO> defaultLocalData = new ArrayList<MainBannerVO>();
                            MainBannerVO banner = new MainBannerVO();
                            banner.setBannerImageUrl("drawable://"+R.drawable.img_banner_default);
                            banner.setBannerLink(AppConfig.DEFAULT_BANNER_LINK);
                            defaultLocalData.add(banner);

                            bannerAdapter = new BannerPagerAdapter(MainActivity.this);
                            bannerAdapter.setCount(defaultLocalData.size());
                            bannerAdapter.setBanners(defaultLocalData);
                            bannerPager.setAdapter(bannerAdapter);

                            e.printStackTrace();
                        }
                     }
                }
        );
    }

    /**
     * A null message or an empty reply string leaves the notices already shown. The parse and
     * showNotices calls sit outside any try block, so their exceptions are not caught here.
     */
    private void loadNotices() {
        ServerApi.getInstance().requestNotiList(
                1,
                3,
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg == null)
                            return;

                        if (msg.obj.toString().equals(""))
                            return;

                        noticeInfo = new NoticeInfo();
                        noticeInfo = noticeInfo.reqJson(msg.obj.toString());
                        // A null notiList is ignored by showNotices, so the flipper keeps its
                        // previous rows.
                        showNotices(noticeInfo.notiList);
                    }
                }
        );
    }
}
