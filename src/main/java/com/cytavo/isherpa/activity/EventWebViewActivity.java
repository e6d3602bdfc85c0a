/*
 * Shows a web page named by the launching intent and lets that page call back into the app.
 * onCreate reads the "intro_page", "title" and "type" extras, sets the layout, loads the stored
 * user and then calls setupViews, which configures the WebView, registers WebAppInterface under
 * the name "android" and loads the first page. EventWebViewClient shows the progress bar and
 * loading dialog when each page starts, hides them when it finishes, and records load errors. Page
 * script reports edit and login results, asks for login state and the user id, or asks to close or
 * move to another screen through the bridge methods. The "type" extra decides how a successful
 * edit result is handled.
 */
package com.cytavo.isherpa.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.dialog.AlertPopupDialog;
import com.cytavo.isherpa.dialog.LoadingDialogHelper;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.Logger;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이벤트 웹페이지를 보여주는 화면이다.
 */
public class EventWebViewActivity extends BaseActivity {

    /**
     * Assigned in onCreate before setupViews, so it exists by the time the first load fires
     * onPageStarted.
     */
    public ProgressBar progressBar = null;
    private WebView webView = null;
    public String pendingUrl = "";
    public String introPage;
    /**
     * Read only by completeEditOnUi: "member_edit" reloads the edit page on success, and
     * "pwd_change" shows the success popup.
     */
    public String type;
    public String title;
    public ToggleButton toggleButton = null;

    /**
     * Loaded once from NoteDatabase in onCreate; GetUserid sends its userid back to the page.
     */
    public UserInfo userInfo = null;

    public boolean isLoginPending2 = false;

    /**
     * Set by onReceivedError; nothing in this class clears it, so it stays true after the first
     * failed load.
     */
    public boolean hasLoadError = false;

    /**
     * 닫기 버튼과 타이틀을 설정하고, WebView 를 구성하여 시작 페이지를 로딩한다.
     */
    @SuppressLint("NewApi")
    private void setupViews() {

        // 닫기 버튼이 눌러졌을경우 Activity 종료하기
        ImageButton icon_back = (ImageButton) findViewById(R.id.icon_back);
        // Goes through onBackPressed rather than finish, so back handling defined in the activity
        // hierarchy also applies to the on-screen close icon.
        icon_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();

            }
        });

        TextView tv_title_information = (TextView) findViewById(R.id.tv_toptitle);
        tv_title_information.setText(title);

        webView = (WebView) findViewById(R.id.web_WebView);

        // Pinch zoom works through the built-in controls, but their on-screen zoom buttons are
        // hidden.
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setSupportZoom(true);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setDisplayZoomControls(false);

        mWebSettings.setSaveFormData(false);
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        // JavaScript must be on for the page to reach the "android" bridge object registered
        // below.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSupportMultipleWindows(true);

        String userAgent = mWebSettings.getUserAgentString();
        mWebSettings.setUseWideViewPort(true);


        webView.setWebViewClient(new EventWebViewClient());
        // With a WebChromeClient set, alert() calls from the page show the WebView's default
        // dialog, because this override only delegates to the superclass.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        mWebSettings.setDomStorageEnabled(true);
        userAgent = mWebSettings.getUserAgentString();
        mWebSettings.setSupportMultipleWindows(true);
        // getDir creates the app-private "isherpa" directory if it is missing, so the database
        // path always points at an existing folder.
        String databasePath = this.getApplicationContext()
                .getDir("isherpa", Context.MODE_PRIVATE).getPath();

        mWebSettings.setDatabasePath(databasePath);


        webView.setVerticalScrollBarEnabled(false);

        // Registered before loadUrl, so the first page's script can already call window.android
        // methods such as completeEdit or mf_CertificationYn.
        webView.addJavascriptInterface(new WebAppInterface(), "android");

        webView.loadUrl(introPage);
    }

    /**
     * KeyEvent 함수
     * 시스템내 버튼을 눌렸을때를 수용하는 부분이다.
     *
     * @method KeyDown
     * @param keyCode	키보드내의 숫자 및 시스템 상 제공되는 특수 키들의 code 번호이다.
     * @param event		이벤트
     *
     * @return	boolean 을 반환한다.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        // Back steps through the WebView history first and finishes the screen only when there is
        // no earlier page left.
        if(keyCode == KeyEvent.KEYCODE_BACK){

            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                this.finish();
            }
        }

        return false;
    }



    /**
     * Ties page loading to the screen: it drives the loading indicators, notes errors, and lets
     * openForeignPageOutside claim URLs before the WebView loads them.
     */
    private class EventWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, final KeyEvent event) {
            // Returning true keeps the WebView from handling back itself, and only ACTION_DOWN
            // calls goBack, so one press (down plus up) moves back one page rather than two.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    view.goBack();
                }
                return true;
            } else {
                return super.shouldOverrideKeyEvent(view, event);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Paired with onPageStarted: every load shows both indicators and each finished load
            // hides them again.
            progressBar.setVisibility(View.GONE);
            LoadingDialogHelper.dismissLoading();

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            LoadingDialogHelper.showLoading(EventWebViewActivity.this, null);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only marks the failure; the default handling in super still runs.
            hasLoadError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // openForeignPageOutside runs first; when it returns true the WebView does not load
            // the URL, otherwise the default handling decides.
            return openForeignPageOutside(url) || super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Adds this instance to the shared ActivityStack.activities list before any early return,
        // so it is listed even when there is no intent.
        ActivityStack.activities.add(this);

        Intent intent = getIntent();
        // Without an intent the method returns before setContentView, so no layout or WebView is
        // set up.
        if(intent == null) return;

        introPage = intent.getStringExtra("intro_page");
        title = intent.getStringExtra("title");
        type = intent.getStringExtra("type");


        setContentView(R.layout.act_event_webview);
        Logger.log("EventWebViewActivity");

        // Must come before setupViews, because the loadUrl at the end of setupViews triggers
        // onPageStarted, which uses progressBar.
        progressBar = (ProgressBar) findViewById(R.id.progress_event_horizontal);
        userInfo = NoteDatabase.getInstance(this).getUser();
        setupViews();
    }
    @Override
    public void onResume(){
        super.onResume();

    }



    public class WebAppInterface {

        /**
         * 웹페이지에서 회원정보 수정 결과를 전달받아 처리한다.
         */
        @JavascriptInterface
        public void completeEdit( final String data) {
            // 자바스크립트 브리지 스레드에서 불리므로 UI 스레드에서 처리한다
            runOnUiThread(new Runnable() {
                public void run() {
                    completeEditOnUi(data);
                }
            });
        }

        /**
         * Expects JSON such as {"result":"Y","msg":"..."}. The result code picks the outcome:
         * "y"/"Y" (any case) means success handled by type, "N" shows the wrong-password popup,
         * "E" shows msg, and "3" shows msg and closes the screen. optString gives "" for a missing
         * key, so other codes do nothing.
         */
        private void completeEditOnUi( final String data) {
            try{
                JSONObject obj = new JSONObject(data);
                String result = obj.optString("result");
                String msg = obj.optString("msg");
                final AlertPopupDialog popupDefault;
                if(result.toLowerCase().equals("y")) {

                    if(type.equals("member_edit")){
                        // Reloads the edit page for the logged-in user, with the userid appended
                        // to memberEditUrl.
                        String editUrl = ServerApi.memberEditUrl + LoginManager.getInstance().getUserInfo().userid;
                        webView.loadUrl(editUrl);
                    }else if(type.equals("pwd_change")){
                        final AlertPopupDialog popup = new AlertPopupDialog(EventWebViewActivity.this, "", getString(R.string.pw_change_success), getString(R.string.notice), null);
                        popup.cancelButton.setVisibility(View.GONE);
                        popup.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popup.dismiss();

                                // Closes the other screens before starting MainActivity, so the
                                // user returns to a fresh main screen after the password change.
                                finishAllActivities();
                                Intent intent = new Intent(EventWebViewActivity.this, MainActivity.class);
                                startActivity(intent);

                            }
                        });
                        popup.show();
                    }

                }else if(result.equals("N")){
                    popupDefault = new AlertPopupDialog(EventWebViewActivity.this, "", getString(R.string.pw_wrong),  getString(R.string.confirm), null);
                    popupDefault.cancelButton.setVisibility(View.GONE);
                    popupDefault.okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            popupDefault.dismiss();
                        }
                    });
                    popupDefault.show();


                }else if(result.equals("E")){

                    popupDefault = new AlertPopupDialog(EventWebViewActivity.this, "", msg,  getString(R.string.notice),   null);
                    popupDefault.cancelButton.setVisibility(View.GONE);
                    popupDefault.okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            popupDefault.dismiss();
                        }
                    });
                    popupDefault.show();

                }
                else if(result.equals("3")){



                    popupDefault = new AlertPopupDialog(EventWebViewActivity.this, "", msg,  getString(R.string.notice),   null);
                    popupDefault.cancelButton.setVisibility(View.GONE);
                    popupDefault.okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            popupDefault.dismiss();

                            // Code "3" closes this screen only after the user confirms the popup.
                            finish();
                        }
                    });
                    popupDefault.show();

                }



            } catch (JSONException e) {
                // A failure to parse or handle the result is only printed; the user sees no popup.
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        /**
         * 웹페이지에서 회원가입 완료를 알려온다.
         */
        @JavascriptInterface
        public void completeJoin() {
            // Only logs the call; no app state changes.
            Log.d("xxxxxxxxxxxxxxxxx", "act_event_webview completeJoin");

        }


        @JavascriptInterface
        public void completeLogin(final String data) {
            runOnUiThread(new Runnable() {
                public void run() {
                    completeLoginOnUi(data);
                }
            });
        }

        /**
         * Builds a UserInfo from the page's login JSON and passes it to doLogin with false; if
         * parsing or login throws, it is printed and no login happens.
         */
        private void completeLoginOnUi(final String data) {
            try{
                UserInfo myUserInfo = null;
                try {

                    myUserInfo = UserInfo.getJsonWebLoginInfo(data);

                    doLogin(EventWebViewActivity.this, myUserInfo, false);

                }catch(Exception e) {
                    e.printStackTrace();
                }

            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface()
        public String mf_CertificationYn() {
            Logger.log("mf_CertificationYn");
            String str = "N";

            // Runs on the bridge thread and returns "Y" or "N" to the calling script straight
            // away.
            if(LoginManager.getInstance().isLoggedIn() ){
                str = "Y";
            }
            return str;
        }

        @JavascriptInterface()
        public String mf_CertificationUser() {
            Logger.log("mf_CertificationUser");


            // Returns the userid only when logged in and user info exists; otherwise the script
            // gets an empty string.
            if(LoginManager.getInstance().isLoggedIn() && LoginManager.getInstance().getUserInfo() != null){
                return LoginManager.getInstance().getUserInfo().userid;
            }else{
                return "";
            }
        }

        @JavascriptInterface
        public void app_back() {
            finish();

        }
        @JavascriptInterface
        public void PageMove(String moveUrl, String type, String title) {
            Log.d("xxxxxxxxxxxxxxx ", "moveUrl : "+moveUrl);
            Log.d("xxxxxxxxxxxxxxx ", "type : "+type);
            Log.d("xxxxxxxxxxxxxxx ", "title : "+title);
            // finish does not stop this method, so the new WebViewActivity still starts with the
            // same three extra keys this screen reads in onCreate.
            finish();


            Intent intent = new Intent(EventWebViewActivity.this, WebViewActivity.class);
            intent.putExtra("intro_page",moveUrl);
            intent.putExtra("type",type);
            intent.putExtra("title",title);
            startActivity(intent);
        }

        @JavascriptInterface
        public void GetUserid() {
            Log.d("xxxxxxxxxxx","GetUserid");
            // loadUrl must run on the UI thread, so the reply is posted to the WebView rather than
            // run on the bridge thread.
            webView.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            String userID = "";
                            if(userInfo != null && !userInfo.equals("")){
                                userID = userInfo.userid.toString();
                            }
                            // Answers by calling the page function mf_SetUserid with the stored
                            // id, or with an empty string when no user was loaded.
                            webView.loadUrl("javascript:mf_SetUserid('"+userID+"')");
                        }
                    }
            );
        }
    }

}
