/*
 * Shows one notice. onCreate reads the title, registration date and page URL from the launching
 * Intent, then setupViews fills the header views and loads the URL in an embedded WebView. The
 * inner WebViewClient ties a loading dialog to page loads: it is shown when a page starts and
 * dismissed when it finishes.
 */
package com.cytavo.isherpa.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.dialog.LoadingDialogHelper;
import com.alrelix.log.Logger;

//공지사항 디테일
public class MyMenuGuideNoticeDetailActivity extends BaseActivity {
    /**
     * Assigned in setupViews; null before that.
     */
    private WebView webView = null;
    private String title;
    private String regDate;
    /**
     * The "" default is replaced in onCreate by getStringExtra, which returns null when the Intent
     * has no "url" extra.
     */
    private String url = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_guide_notice_detail);

        // Adds this screen to the shared ActivityStack.activities list; nothing in this class
        // removes it.
        ActivityStack.activities.add(this);

        Intent intent = getIntent();
        if(intent != null) {
            title = intent.getStringExtra("title");
            regDate = intent.getStringExtra("reg_date");
            url = intent.getStringExtra("url");
        }

        // Must run after the extras are read, because it copies title and regDate into the views
        // and loads url.
        setupViews(savedInstanceState);

        Logger.log("MyMenuGuideNoticeDetailActivity title : "+title);
        Logger.log("MyMenuGuideNoticeDetailActivity reg_date : "+regDate);
        Logger.log("MyMenuGuideNoticeDetailActivity url : "+url);

        Logger.log("MyMenuGuideNoticeDetailActivity");
    }

    //set WebView class
    private class NoticeWebViewClient extends WebViewClient {
        /**
         * These overrides only delegate to super, so key handling, errors and in-page links keep
         * WebView's default behaviour.
         */
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }

        // Url 이동 완료 되었을 때 타는 함수
        public void onPageFinished(WebView view, String url) {
            Logger.log("MyMenuGuideNoticeDetailActivity onPageFinished url : " + url);
            // Pairs with showLoading in onPageStarted, so each page load opens and closes the
            // dialog once.
            LoadingDialogHelper.dismissLoading();
            super.onPageFinished(view, url);
        }

        // Url 이동 중일 때 타는 함수
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.log("MyMenuGuideNoticeDetailActivity onPageStarted url : "+ url);
            super.onPageStarted(view, url, favicon);
            // Runs for every page start, including links followed inside the notice, not only the
            // first load.
            LoadingDialogHelper.showLoading(MyMenuGuideNoticeDetailActivity.this, null);
        }

        // 에러가 발생 했을 때 타는 함수
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors are only passed on; the loading dialog is closed only from onPageFinished.
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        // 웹 페이지에서 Url 이동 시 타는 함수
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The default result is false, so the WebView loads the new URL itself instead of
            // handing it to another app.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public void setupViews(Bundle savedInstanceState) {
        TextView tv_toptitle = (TextView)findViewById(R.id.tv_toptitle);
        // The top bar shows the fixed announcement label; the notice's own title goes into
        // tv_title below.
        tv_toptitle.setText(getString(R.string.announcement));

        TextView nt_title = (TextView)findViewById(R.id.tv_title);
        nt_title.setText(title);
        TextView nt_reg_date = (TextView)findViewById(R.id.tv_noti_regdate);
        nt_reg_date.setText(regDate);

        ImageButton icon_back = (ImageButton)findViewById(R.id.icon_back);
        icon_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        webView = findViewById(R.id.web_WebView);

        // Zoom is turned off and JavaScript is turned on for the notice page.
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        // Without multiple-window support (set below), a popup or a new-window link loads in this
        // WebView, since the plain chrome client opens no window of its own.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSaveFormData(false);

        // DOM storage and the web database are enabled so that scripts on the page can keep data
        // locally.
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new NoticeWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webSettings.setDomStorageEnabled(true);
        webSettings.getUserAgentString();

        webSettings.setSupportMultipleWindows(false);
        // getDir creates the app-private "isherpa" directory if needed, and web database files are
        // kept there.
        webSettings.setDatabasePath(getApplicationContext().getDir("isherpa", Context.MODE_PRIVATE).getPath());
        webView.setVerticalScrollBarEnabled(false);

        // Loading comes last, after both clients are set, so the first load already reaches
        // onPageStarted and shows the loading dialog.
        webView.loadUrl(url);
    }
}
