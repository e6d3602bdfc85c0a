package com.alrelix.database;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.activity.WebViewActivity;

public class ChromeClient extends WebChromeClient {
    private Activity activity;
    private WebViewActivity webActivity;
    private RelativeLayout overlayLayout, windowContainer;

    /**
     * Set when the popup fails to load a page and cleared by the next onPageFinished, so it is
     * true only between an error and the following finished page.
     */
    public boolean loadFailed = false;
    /**
     * The current popup WebView; null until the first onCreateWindow and replaced on each later
     * one.
     */
    private WebView webView;

    public ChromeClient(Activity activity, RelativeLayout overlayLayout, RelativeLayout windowContainer){
        this.activity = activity;
        // The cast requires the activity to be a WebViewActivity, otherwise a ClassCastException
        // is thrown; its progressBar is driven by the callbacks below.
        this.webActivity = (WebViewActivity) activity;

        this.overlayLayout = overlayLayout;
        this.windowContainer = windowContainer;
    }

    public void slideDownAndClose() {
        // 슬라이드 다운 애니메이션을 생성합니다.
        Animation slideDownAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
        overlayLayout.startAnimation(slideDownAnimation);

        // 애니메이션이 끝난 후 윈도우를 숨깁니다.
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                overlayLayout.setVisibility(View.INVISIBLE);
                overlayLayout.clearAnimation();
                // 여기서 윈도우가 닫혔음을 웹뷰에 알려줍니다.
                webView.loadUrl("javascript:window.close()");
            }
        });
    }


    // 오버레이가 보이는 여부 확인
    public boolean isOverlayVisible() {
        // INVISIBLE and GONE both count as not visible.
        return  (overlayLayout.getVisibility() == View.VISIBLE);
    }


    /**
     * 팝업창을 종료
     */
    @Override
    public void onCloseWindow(WebView window) {
        overlayLayout.clearAnimation();
        overlayLayout.setVisibility(View.INVISIBLE);
        windowContainer.removeAllViews();
        // Only the popup is destroyed; a close request from any other WebView using this client
        // just hides the overlay and empties the container.
        if (window == webView) window.destroy();
    }

    /**
     * 새 창 요청 시 팝업용 WebView를 생성하여 오버레이에 띄움
     */
    @SuppressLint("NewApi")
    @Override

    public boolean onCreateWindow( WebView view, boolean dialog, boolean userGesture, Message resultMsg)
    {
        // 기존 팝업 창 제거
        windowContainer.removeAllViews();
        // A popup that opens another window is itself the requesting view, so it is kept alive
        // while it is dropped from the container; any other previous popup is destroyed.
        if (webView != null && webView != view) webView.destroy();

        // 오버레이 레이아웃을 보이게 설정
        overlayLayout.setVisibility(View.VISIBLE);

        // 새로운 WebView 생성 및 설정
        this.webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows( true );

        settings.setUseWideViewPort(false);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);

        // Routing the popup back to this object lets it open further windows, show alerts and
        // close itself through the same overlay.
        webView.setWebChromeClient( this );
        webView.setWebViewClient( new WebViewClient() {

            /**
             * progress 숨김 및 fail flag 초기화
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, including the local error page, so the reset below
                // ends the failure state set in onReceivedError.
                webActivity.progressBar.setVisibility(View.GONE);
                if(loadFailed){
                    loadFailed = false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webActivity.progressBar.setVisibility(View.VISIBLE);
            }

            /**
             * 에러 발생 시 connection error 화면을 호출하고, fail flag를 활성화
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Loads the local error page into the popup; the next finished page then clears
                // loadFailed again.
                loadFailed = true;

                // connection error 화면 로드
                webView.loadUrl( "file:///android_asset/connection_error.html" );

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            /**
             * refresh:// 스키마 요청 시 뒤로 가기, 불가하면 slide down 후 종료
             */
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {

                // if scheme is refresh://, back 또는 slide down & close 실행
                if(url.startsWith("refresh://")){
                    if( view.canGoBack() ) {
                        // 현재 페이지에서 back이 가능하면 back을 수행
                        view.goBack();
                    } else {
                        slideDownAndClose();
                    }

                    return true;
                }else{
                    // Other URLs get the default result, false, so the popup loads them in place.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });

        webView.setLayoutParams(new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT
                                                               , RelativeLayout.LayoutParams.MATCH_PARENT
                                                               ));
        windowContainer.addView(webView);

        // WebView에 대한 요청 메시지 설정
        final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(webView);
        resultMsg.sendToTarget();

        webView.requestFocus();

        // 애니메이션 생성 및 적용
        Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
        overlayLayout.startAnimation(slideUpAnimation);

        // True tells WebView the new window was created.
        return true;
    }

    /**
     * Grants 1024 * 1024 * 5 = 5,242,880 bytes on every request, whatever estimatedSize is; the L
     * suffix makes the product a long, as updateQuota expects.
     */
    @Override
    @SuppressLint("NewApi")
    public void onExceededDatabaseQuota(String url,String databaseIdentifier,
                                        long currentQuota,
                                        long estimatedSize,
                                        long totalUsedQuota,
                                        WebStorage.QuotaUpdater quotaUpdater) {
        // 데이터베이스 쿼터를 5MB로 설정
        quotaUpdater.updateQuota(1024 * 1024 * 5L);
    }

    /**
     * 웹화면에서 window.alert 발생시 alert 창 띄워줌.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // No dialog is built once the activity is finishing, since showing a window for a
        // finishing activity can throw a BadTokenException.
        if(!activity.isFinishing()) {
            // Not cancelable, so the OK button is the only way to confirm the JsResult and let the
            // page's script continue.
            new AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { result.confirm(); }
                            }
                    ).setCancelable(false)
                    .create()
                    .show();
        }
        // Returning true tells WebView the alert is handled here, so its own dialog is not shown.
        return true;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        super.onProgressChanged(webView, newProgress);

        // newProgress runs from 0 to 100 and is mirrored onto the activity's bar for any WebView
        // using this client.
        webActivity.progressBar.setProgress(newProgress);
    }
}
