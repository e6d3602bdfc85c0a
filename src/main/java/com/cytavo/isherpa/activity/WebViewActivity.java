/*
 * Hosts a WebView that shows server pages and links them to native features: a title bar, a
 * JavaScript bridge and a photo attach flow. Launch extras give the first URL, the title and a
 * type string. The type picks the layout. Together with each URL reported by onPageFinished, it
 * also sets pageType, which both the on-screen back button and the hardware back key branch on.
 * Photo attach starts when the page calls mf_FileAttach, goes through gallery or camera results
 * into a single temp file, an optional crop and an upload, and ends with a mf_FileAttachCallback
 * call back into the page. Bridge methods run on a WebView thread, so the ones that touch views or
 * dialogs post their work with runOnUiThread.
 */
package com.cytavo.isherpa.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.dialog.AlertPopupDialog;
import com.cytavo.isherpa.dialog.LoadingDialogHelper;
import com.cytavo.isherpa.dialog.StudyTraceSortDialog;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.ChromeClient;
import com.alrelix.log.Logger;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.HeaderInfo;
import com.alrelix.vo.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warnings for turning on JavaScript and adding a JavaScript interface, both
 * of which initViews does.
 */
@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class WebViewActivity extends BaseActivity {
	// ------------------------------------------------------------------
	// Data
	private Context 		activityContext			= null;			// 액티비티 Context
	// Made visible in onPageStarted and hidden in onPageFinished, so it tracks every page load,
	// including back navigations.
	public ProgressBar 			progressBar 			= null;			// ProgressBar

	// Created and configured once in initViews; every navigation, page-function call and back step
	// goes through this instance.
	private WebView 			webView 				= null;			// WebView
	// Handed to ChromeClient along with browserLayout; onKeyDown asks chromeClient whether this
	// overlay is showing before doing any page navigation.
	private RelativeLayout		overlayLayout;							// WebChromeClient 사용되는 팝업 오버레이
	private RelativeLayout		browserLayout;
	private ChromeClient 		chromeClient;							// WebChromeClient

	// Read once by initViews, which loads it and checks it for the join page; PageMove starts a
	// fresh activity with a new value instead of changing this one.
	public String 				introPage 				= "";			// 로딩 시작 시 이동시킬 웹 페이지
	// Besides the title, it selects the layout, which title bar widgets get bound, and the branch
	// taken in updateTitleMenu, completeEdit and showSortDialog.
	public String 				type		 			= "";			// 액티비티 타입 - 타이틀 설정시 사용
	public String 				title 					= "";			// 화면 타이틀
	public String 				targetActivity 			= "";			// 인텐트로 전달된 대상 액티비티
	public boolean 				isInitialized 			= false;
	// Public flag set by onReceivedError for any page in this WebView.
	public boolean 				pageError 				= false;		// 페이지 로딩했을때 에러 발생했는지 여부를 판가름하는 변수
	// Set by updateTitleMenu: 1 list, 2 write, 3 detail, 4 event or any unlisted type, 5 trial
	// apply, 6 other FreeLearning pages, 7 member pages. It stays 0 until the first page finishes,
	// which sends both back handlers to their fallback branch.
	private int					pageType;								// 페이지 타입

	// Name of the current temp image; createTempImageFile sets it from the clock, and
	// getTempImageFile blanks it when no file is queued.
	private String				imageFileName;							// 임시 이미지 파일 이름
	// Either "Y" or "N" after an upload; it is passed as the first argument of
	// mf_FileAttachCallback.
	private String				attachResult;							// 공부흔적 파일 첨부 후 리스폰스 Result
																		// 갤러리 request code
	private final int 			galleryRequestCode 		= 0x000B;
																		// 카메라 request code
	private final int 			cameraRequestCode 		= 0x000C;
																		// 잘라내기 request code
	private final int 			cropRequestCode			= 0x000D;
																		// 잘라내기 요청 여부
	private boolean 			cropRequested 			= false;
																		// 잘라내기에서 자를때 가로 세로 비율
	private int cropAspectWidth = 1, cropAspectHeight = 1;
	// Built lazily on first use and then reused, so its button listeners are attached only once.
	private Dialog 				cameraDialog; 							// 카메라 다이얼로그
	// Incremented for each finished detail page whose URL holds "idx=", and reset to 0 by most
	// back paths and by the write complete and cancel buttons. On a detail page, back steps the
	// history this many times.
	private int commentBackCount; 										// 상세보기 이후 페이지 카운트 
	// Incremented for each finished list or write page under StudyTrace or Event; it is consumed
	// only when back is pressed on a list page of type Event.
	private int eventListBackCount;										// 공부흔적 게시글 리스트 카운트
	// Incremented for each finished member page; back on a member page (pageType 7) consumes it.
	private int eventBackCount;											// 회원 웹뷰 페이지 카운트

	// Index used by getTempImageFile into imageFileList; it is saved and restored with the
	// instance state.
	private int imageSelectIndex = 0;
	// Server-side file name from a successful upload; it is blanked on failure and sent as the
	// second callback argument.
	private String attachFileName;										// 사진 첨부 후 리턴 받는 파일 이름
	// 첨부할 이미지 파일 목록
	public ArrayList<File> imageFileList = new ArrayList<File>();
	// Longest edge, in pixels, above which decodeSampledBitmap subsamples.
	private int maxImageSize = 500;										// 리사이징할 크기
	// -------------------------------------------------------------------
	// 타이틀바 컨트롤러
	private ImageButton studySettingButton;
	// Title bar widgets are bound only when type is not quiz, and the setting, write, complete and
	// cancel buttons only for StudyTrace or Event. updateTitleMenu touches them only in that same
	// case, so they are never dereferenced unbound.
	private ImageButton studyWriteButton;
	private ImageButton backButton;
	private Button writeCompleteButton;
	private Button writeCancelButton;
	private TextView titleView;

	// -------------------------------------------------------------------
	// LifeCycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered before the intent check, so the activity is on the stack even when onCreate
		// returns early.
		ActivityStack.activities.add(this);

		Intent intent = getIntent();
		if (intent == null) {
			// Activity가 실행 준비가 되지 않았으므로 종료~
			return;
		}

		activityContext = this;

		// 데이터 가져오기 부터 ~
		introPage = intent.getStringExtra("intro_page"); // mIntroPage : 로딩할
															// 페이지
		title = intent.getStringExtra("title"); // mTitle : 화면 타이틀
		// Defaulting to "" means the many later type.equals calls never run on null.
		type = java.util.Objects.toString(intent.getStringExtra("type"), ""); // mType : 액티비티 타입 (없으면 "")
		targetActivity = intent.getStringExtra("target_activity"); // mTargetActivity
		Logger.log("WebViewActivity mIntroPage : " + introPage);
		Logger.log("WebViewActivity mTitle : " + title);
		Logger.log("WebViewActivity mType : " + type);
		Logger.log("WebViewActivity mTargetActivity : " + targetActivity);

		// 웹뷰 화면 설정
		if (type != null && type.equals("quiz")) {
			// For quiz, initViews also skips every title bar lookup, so none of the title bar
			// fields are set.
			setContentView(R.layout.act_webview_quiz);
		} else {
			setContentView(R.layout.act_webview);
		}

		// 초기화 시작
		initViews();
		Logger.log("WebViewActivity");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with deactivateApp in onPause so the app events library sees when this screen is
		// in the foreground.
		com.facebook.appevents.AppEventsLogger.activateApp(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		com.facebook.appevents.AppEventsLogger.deactivateApp(this);
	}

	// Suppresses lint's API-level check for the settings calls made below.
	@SuppressLint("NewApi")
	private void initViews() {
		
		// ----------------------------------------------------------------------------------------
		// 타이틀바 (공부흔적, 이벤트 일때)
		com.facebook.appevents.AppEventsLogger logger = com.facebook.appevents.AppEventsLogger.newLogger(this);
		
		// Back button and title apply to every non-quiz type. The extra study buttons are bound
		// only for the two board types, matching the views updateTitleMenu later shows and hides.
		if (type == null || !type.equals("quiz")) {
			backButton = (ImageButton) findViewById(R.id.icon_back);
			backButton.setOnClickListener(buttonClickListener);
			titleView = (TextView) findViewById(R.id.tv_toptitle);
			titleView.setText(title);
			if (type.equals("StudyTrace") || type.equals("Event")) {
				studySettingButton = (ImageButton) findViewById(R.id.icon_study_setting);
				studySettingButton.setOnClickListener(buttonClickListener);
				studyWriteButton = (ImageButton) findViewById(R.id.btn_study_write);
				studyWriteButton.setOnClickListener(buttonClickListener);
				writeCompleteButton = (Button) findViewById(R.id.btn_write_complete);
				writeCompleteButton.setOnClickListener(buttonClickListener);
				writeCancelButton = (Button) findViewById(R.id.btn_write_cancel);
				writeCancelButton.setOnClickListener(buttonClickListener);
			}
		}

		// -----------------------------------------------------------------------------------------
		// BrowserLayout : WebChromeClient 에 전달되는 레이아웃

		browserLayout = (RelativeLayout) findViewById(R.id.mainBrowserLayout);
		// The overlay and browser layouts go to ChromeClient, which shows pages or popups in them;
		// onKeyDown later closes that overlay first.
		overlayLayout = (RelativeLayout) findViewById(R.id.mainAdChildLayout);

		// ----------------------------------------------------------------------------------------
		// ProgressBar : 웹뷰 로딩 바
		progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);


		// -----------------------------------------------------------------------------------------
		// WebView : 웹뷰 설정 시작
		webView = (WebView) findViewById(R.id.web_WebView);

		// Zoom stays available by pinch while the built-in zoom buttons are hidden.
		WebSettings mWebSet = webView.getSettings();
		// 확대 축소 가능설정
		mWebSet.setSupportZoom(true);
		// 내장 줌 컨트롤 사용, 화면에는 표시하지 않음
		mWebSet.setBuiltInZoomControls(true);
		mWebSet.setDisplayZoomControls(false);

		// 자바스크립트 사용 허가
		mWebSet.setJavaScriptEnabled(true);
		// 자바스크립트가 window.open()을 사용할 수 있도록 설정
		mWebSet.setJavaScriptCanOpenWindowsAutomatically(true);

		// form 데이터 저장 안함
		mWebSet.setSaveFormData(false);
		// Database and DOM storage let page scripts keep local data; the database path set below
		// places it under a private app directory created by getDir.
		mWebSet.setDatabaseEnabled(true);
		mWebSet.setDomStorageEnabled(true);
		// 사용자 에이전트 문자열
		mWebSet.getUserAgentString();

		// 멀티 윈도우 사용
		mWebSet.setSupportMultipleWindows(true);

		// 전체 화면을 채우도록 사용
		mWebSet.setUseWideViewPort(true);

		mWebSet.setDatabasePath(getApplicationContext().getDir("isherpa",
				Context.MODE_PRIVATE).getPath());
		
		// 클라이언트 설정
		webView.setWebViewClient(new PageWebViewClient());

		// 크롬 클라이언트 설정
		chromeClient = new ChromeClient(this, overlayLayout, browserLayout);
		// The JsBridge added next is reachable from page script as the global object android; its
		// annotated methods run on a WebView thread, not the UI thread.
		webView.setWebChromeClient(chromeClient);

		// 자바스크립트 인터페이스 설정 - 웹에서 Java 연동을 위해
		webView.addJavascriptInterface(new JsBridge(), "android");
		// 스크롤 바 안보이게 설정
		webView.setVerticalScrollBarEnabled(false);

		// 회원가입 페이지 진입 로그
		if (introPage.contains("m_join.aspx")) {
			// Logs a join-step app event only when the first URL points at the join page.
			if (logger != null) {
				logger.logEvent("m_join_Step");
			}
		}

		// 최초 호출 웹 페이지로 이동!
		webView.loadUrl(introPage);

	}

	// -------------------------------------------------------------------
	// 공부흔적 상단 타이틀 및 버튼 연결 
	private View.OnClickListener buttonClickListener = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			// Dispatches by comparing the clicked view with each bound widget; for quiz these
			// fields are null and never match.
			if (v == studySettingButton) {
				showSortDialog(type);
			}
			if (v == studyWriteButton) {

				// Writing needs a logged-in user; otherwise a login alert is built with its cancel
				// button hidden and OK only dismissing.
				if (!LoginManager.getInstance().isLoggedIn()) {
					final AlertPopupDialog alertDialog = new AlertPopupDialog(
							WebViewActivity.this, "", getString(R.string.login_dialog),
							getString(R.string.confirm),
							null);
					alertDialog.cancelButton.setVisibility(View.GONE);
					alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});

				} else {
					if (webView != null) {
						// Runs the page's own mf_Write function, so the page decides how to open
						// the write form.
						webView.loadUrl("javascript:mf_Write()");
					}
				}
			}
			
			// The branches mirror onKeyDown, but they differ: the write page (2) has no branch
			// here and falls to the common case, and on trial apply (5) the count is reset before
			// a single step back.
			if (v == backButton) {
				// 뒤로가기 버튼 눌렀을 때 
				if (pageType == 3) {	// 상세보기 일때


					// Unwinds all the detail pages counted since the last reset. For example, two
					// detail loads with "idx=" leave the count at 2, so back steps twice and the
					// count returns to 0.
					if( commentBackCount != 0 ){		// 카운트 상세보기 갯수 만큼 다시 이전 페이지로 백
						for(int i = 0; i < commentBackCount; i++) {
							if( webView!=null ){
								webView.goBack();
							}
						}

						Logger.log("상세보기 카운트 0이 아닐 경우 : " + commentBackCount);
						commentBackCount = 0; // 카운트 초기화 
					} 	
					else {		// 카운트가 0인 경우 클릭 즉시 백
						goBack();
						Logger.log("상세보기 카운트 0 일 경우");
					}


				} 
				else if( pageType == 1 ){		// 1 공부흔적 '리스트'  이때...
					Logger.log("뒤로가기 버튼클릭 : 공부흔적 리스트");
					// 이벤트 처리
					if (type.equals("Event")) {	
						// Only the Event board uses its list counter; a StudyTrace list hands back
						// to onBackPressed instead.
						if( eventListBackCount == 0 ) {
							goBack();
							Logger.log("뒤로가기 공부흔적 리스트 카운트 0");

						} else {
							for(int i = 0; i < eventListBackCount ; i++ ) {
								if(webView!=null)
									webView.goBack();		// 해당 카운트 만큼 백 하는 로직			
							}
							Logger.log("뒤로가기 공부흔적 리스트 카운트 0이 아닐 경우 : " + eventListBackCount);
							eventListBackCount = 0;
						}
					} else {
						onBackPressed();
					}
				} else if (pageType == 5) {		// 7일 체험 신청하기  일때
					// The trial apply page discards any detail count and steps back once.
					if( commentBackCount != 0 ){
						commentBackCount = 0; // 카운트 초기화 

					}
					Logger.log("뒤로가기 버튼클릭 : 무료학습 7일 체험 신청하기");
					goBack();
				} else if( pageType == 7 ) { // 회원 페이지 일때
					// On member pages with no count, the activity is left only when the WebView
					// has no history.
					if( eventBackCount == 0 ){
						if( webView.canGoBack() ){
							webView.goBack();
						} else {
							onBackPressed();
						}

						Logger.log("뒤로가기 버튼 : 이벤트 웹뷰 카운트 0 일 경우");
					} else {
						for( int j = 0 ; j < eventBackCount ; j++ ){
							if( webView != null ){
								webView.goBack();
							}
						}
						eventBackCount = 0; // 카운트 초기화
						Logger.log("뒤로가기 버튼 : 이벤트 웹뷰 카운트 0이 아닐 경우 "+ eventBackCount );
					}	

				}
				else {		// 나머지 공통 웹뷰일 때 
					// Clears both counters so later detail or member pages start from 0, then
					// steps back or leaves the activity.
					if( commentBackCount != 0 ){
						commentBackCount = 0; // 카운트 초기화 
					}
					if( eventBackCount != 0 )
						eventBackCount = 0;
					Logger.log("뒤로가기 버튼클릭 : 나머지 기타 웹뷰일 때");

					if( webView.canGoBack() ){ // 웹뷰 이전 페이지가 있으면 이동, 아니면 종료 처리
						webView.goBack();
					} else {
						onBackPressed();
					}

				}
			}
			// Resets the detail count and asks the page's mf_StudyTraceInsert to submit the post.
			if (v == writeCompleteButton) {
				commentBackCount = 0; // 작성완료 버튼 클릭시 ; 카운트 초기화
				if (webView != null) {
					webView.loadUrl("javascript:mf_StudyTraceInsert()");
				} 
			}
			// Cancelling leaves the write page by one history step.
			if (v == writeCancelButton) {
				commentBackCount = 0; // 취소버튼 클릭 리스트로 이동 ; 카운트 초기화
				goBack();
			}
		}
	};


	// ------------------------------------------------------------------
	// CLASS - WebViewClient

	private class PageWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.log("onPageFinished url : " + url);

			// Every finished URL passes through updateTitleMenu, so pageType and the counters
			// change on each load, back steps included.
			updateTitleMenu(type, url);
			progressBar.setVisibility(View.GONE);
			LoadingDialogHelper.dismissLoading();

			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.log("onPageStart url : " + url);
			// Each page start shows both the progress bar and the loading dialog; onPageFinished
			// hides both.
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
			LoadingDialogHelper.showLoading(WebViewActivity.this, null);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Only sets the flag; the default handling still runs.
			pageError = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * intent: 스킴과 네이버 블로그 링크, 앱 서버가 아닌 페이지는 외부 앱으로 연다.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.log("shouldOverrideUrlLoading type : " + type);
			Logger.log("shouldOverrideUrlLoading url : " + url);

			// An intent: link is launched as an Android intent instead of being loaded, provided
			// it holds the #Intent; marker.
			if (url.startsWith("intent:")) {
				final int i = url.indexOf("#Intent;");
				// Without the marker, returning false lets the WebView try to load the URL itself.
				if (i < 0)
					return false;

				try {
					// Parses with URI_INTENT_SCHEME. Both a bad URI and a missing target app end
					// in the not-installed toast, and the link is still reported as handled.
					Intent customIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					Logger.log("shouldOverrideUrlLoading customIntent : " + customIntent);
					startActivity(customIntent);
				} catch (ActivityNotFoundException | java.net.URISyntaxException ex) {
					Toast.makeText(WebViewActivity.this, getString(R.string.not_install), Toast.LENGTH_SHORT).show();
				}
				return true;
			} else if (url.indexOf("blog.naver.com") > -1) {
				Logger.log("네이버블로그 공유(웹 인터넷) : " + url);
				try {
					// A URL containing the blog host opens in an outside app through ACTION_VIEW;
					// any failure is only printed, and the WebView still skips the load.
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			} else {
				// Every other URL goes to openForeignPageOutside, whose boolean becomes this
				// method's answer of whether the WebView skips loading.
				return openForeignPageOutside(url);
			}
			
		}
	}

	// Returns the queued temp file at imageSelectIndex. createTempImageFile always leaves exactly
	// one entry, so the index used in practice is 0. On an empty list it blanks imageFileName and
	// returns null.
	public File getTempImageFile() {
		Logger.log("공부흔적 웹뷰 getTempImageFile mImageFileList.size : " + imageFileList.size());

		if (imageFileList != null && imageFileList.size() > 0) {
			return imageFileList.get(imageSelectIndex);
		} else {
			imageFileName = "";
			return null;
		}

	}
	

	/**
	 * 이전 페이지
	 */
	private void goBack() {
		// A single history step; it does nothing when the WebView is null.
		if (webView != null) {
			webView.goBack();
		}
	}
	
	/**
	 * File을 비트맵으로 변환하되 파일 사이즈를 설정된 사이즈로 만들어서 새로운 비트맵으로 반환한다.
	 */
	private Bitmap decodeSampledBitmap(File bitmapFile) {
		// The first pass, with inJustDecodeBounds, reads only the dimensions without allocating
		// pixels.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);

		// Example: a 2000x1500 photo has a long edge of 2000, which is over 500, so scale is
		// 2000/500 = 4 and the decode comes out about 500x375. Integer division means 900 gives
		// scale 1 and a full-size decode.
		final int imageSize = Math.max(options.outWidth, options.outHeight);
		int scale = 1;
		if (imageSize > maxImageSize) {
			scale = imageSize / maxImageSize;
		}

		// The second pass decodes the pixels at the chosen sample size; the decoder rounds
		// inSampleSize down to a power of two.
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		options.inPurgeable = true;
		options.inDither = false;

		return BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
	}

	/**
	 * 이미지 첨부 카메라 dialog
	 */
	private void showCameraDialog() {
		// Built once with no title and a transparent background; the gallery, camera and cancel
		// buttons each dismiss it first.
		if (cameraDialog == null) {
			cameraDialog = new Dialog(this);
			cameraDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			cameraDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			cameraDialog.setContentView(R.layout.dialog_camera);
			cameraDialog.findViewById(R.id.btn_gellery).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cameraDialog.dismiss();

					// Opens a picker over external images; onActivityResult receives the chosen
					// URI under galleryRequestCode.
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
					intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, galleryRequestCode);
				}
			});
			cameraDialog.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cameraDialog.dismiss();
					// A fresh temp file must exist before the capture intent is built, because its
					// URI is the capture output.
					createTempImageFile();

					Uri imageUri;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						imageUri = FileProvider.getUriForFile(activityContext, getApplicationContext().getPackageName() + ".provider", getTempImageFile());
					} else {
						imageUri = Uri.fromFile(getTempImageFile());
					}

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					// The camera writes the full image to EXTRA_OUTPUT; onActivityResult then
					// reads that temp file rather than the returned data.
					intent.putExtra("return-data", true);

					startActivityForResult(intent, cameraRequestCode);

				}
			});
			cameraDialog.findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cameraDialog != null && cameraDialog.isShowing()) {
						cameraDialog.dismiss();
					}
				}
			});
		}
		cameraDialog.show();
	}

	private void createTempImageFile() {

		// Replaces the whole list, so there is only ever one temp file and earlier files are no
		// longer referenced.
		imageFileList = new ArrayList<File>();

		imageFileName = "share" + System.currentTimeMillis() + ".png";
		// The name comes from the current time in milliseconds, inside the temp folder of the
		// app's external files directory.
		File tempFile = new File(getExternalFilesDir("temp"), imageFileName);

		imageFileList.add(tempFile);
		Logger.log("공부흔적 웹뷰 MakeFile mImageFileList.size : " + imageFileList.size());
	}

	/**
	 * 이미지 crop 인텐트 호출
	 */
	private void startCrop() {
		// 분기 : 인텐트 있으면 크롭 호출, 없으면 서버로 업로드
		Intent tempIntent = new Intent("com.android.camera.action.CROP");
		tempIntent.setType("image/*");
		// Looks for any activity that handles the crop action for images; without one, the image
		// is uploaded uncropped.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(tempIntent, 0);
		if (list.size() == 0) { // 잘라낼 액티비티 없음~
			uploadImage();
		} else { // 잘라낼 액티비티 있구~
			// Input and output are the same temp file, so a finished crop overwrites it and
			// uploadImage sends the cropped result.
			tempIntent.setData(Uri.fromFile(getTempImageFile()));
			// 가로 세로 비율
			tempIntent.putExtra("aspectX", cropAspectWidth);
			tempIntent.putExtra("aspectY", cropAspectHeight);
			tempIntent.putExtra("output", Uri.fromFile(getTempImageFile()));
			Intent i = new Intent(tempIntent);
			ResolveInfo res = list.get(0);
			// Targets the first matching activity explicitly, so no chooser is shown.
			i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			startActivityForResult(i, cropRequestCode);
		}
	}

	/**
	 * 이미지 서버에 업로드 요청
	 */
	private void uploadImage() {

		Logger.log("공부흔적 웹뷰 doFinalProcess getTempImageFile : " + getTempImageFile());
		Logger.log("공부흔적 웹뷰 doFinalProcess mImgFilePath : " + imageFileName);

		LoadingDialogHelper.showLoading(WebViewActivity.this, null);
		// The Handler is created on the main thread, since uploadImage is called from
		// onActivityResult, so the result arrives on the main thread.
		ServerApi.getInstance().requestStudyTraceImageUpload("StudyTrace", getTempImageFile(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				LoadingDialogHelper.dismissLoading();

				// An empty response body is treated as a failure, the same as a non-200 result
				// code.
				if (msg == null || msg.obj.toString().equals("")) {
					Toast.makeText(WebViewActivity.this, getString(R.string.add_pic_fail), Toast.LENGTH_SHORT).show();
					attachResult = "N";
					attachFileName = "";
				} else {
					HeaderInfo imageInfo = new HeaderInfo().getHeaderInfoFile(msg.obj.toString());
					// Only result_code "200" counts as success; then the server's file name is
					// kept for the callback.
					if (imageInfo.result_code.equals("200")) {
						Toast.makeText(WebViewActivity.this, getString(R.string.add_pic_success), Toast.LENGTH_SHORT).show();
						attachResult = "Y";
						Logger.log("파일 첨부 성공 fileName : " + imageInfo.result_FileName);
						// 파일 첨부 리스폰스
						attachFileName = imageInfo.result_FileName;
					} else {
						Toast.makeText(WebViewActivity.this, getString(R.string.add_pic_fail), Toast.LENGTH_SHORT).show();
						attachResult = "N";
						attachFileName = "";
					}
				}

				if (webView != null) {
					// Example: success with file name p.png loads
					// javascript:mf_FileAttachCallback('Y','p.png'); failure sends ('N','').
					String uploadUrl = "javascript:mf_FileAttachCallback('" + attachResult + "','" + attachFileName + "')";
					Logger.log("uploadUrl : " + uploadUrl);
					webView.loadUrl(uploadUrl);
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the crop settings and the selected index across activity recreation, which can
		// happen while the camera or crop app is in front.
		outState.putBoolean("mCropRequested", cropRequested);
		outState.putInt("mCropAspectWidth", cropAspectWidth);
		outState.putInt("mCropAspectHeight", cropAspectHeight);
		outState.putInt("mImageSelectIndex", imageSelectIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the values saved in onSaveInstanceState under the same keys.
		cropRequested = savedInstanceState.getBoolean("mCropRequested");
		cropAspectWidth = savedInstanceState.getInt("mCropAspectWidth");
		cropAspectHeight = savedInstanceState.getInt("mCropAspectHeight");
		imageSelectIndex = savedInstanceState.getInt("mImageSelectIndex");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 과정 갤러리는 temp 파일에 복사, 카메라는 회전&크기보정 후 temp파일에 복사
		// -> 크롭이 있나?에 따라 크롭 인텐트 호출
		// -> 크롭이 없으면 바로 업로드 호출

		if (requestCode == galleryRequestCode && resultCode == RESULT_OK) {
			// A gallery result is a content URI, so its bytes are copied into a new temp file
			// before any crop or upload.
			Uri imageUri = data.getData();
			createTempImageFile();
			copyUriToFile(imageUri, getTempImageFile()); // imageUri를 temp파일에 저장

			if (cropRequested == false) {
				uploadImage();
			} else {
				startCrop();
			}
		} else if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
			// The camera has already written the temp file; it is downscaled and rotated upright
			// before the crop or upload.
			correctImageOrientation(getTempImageFile());
			if (cropRequested == false) {
				uploadImage();
			} else {
				startCrop();
			}
		} else if (requestCode == cropRequestCode && resultCode == RESULT_OK) {
			// The crop has overwritten the temp file in place, so the upload comes next.
			uploadImage();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * android.resource://, file://, content:// 로 부터 파일을 만든다.
	 * 
	 * @param uri
	 * @param output
	 */
	private void copyUriToFile(Uri uri, File output) {
		FileChannel src = null, dst = null;
		FileInputStream srcFile = null;
		FileOutputStream dstFile = null;
		try {
			// Any failure while opening, casting or copying is only printed, and the caller goes
			// on with whatever the output file holds.
			srcFile = (FileInputStream) getContentResolver().openInputStream(uri);
			dstFile = new FileOutputStream(output);
			src = srcFile.getChannel(); // 버퍼링 가능.
			dst = dstFile.getChannel(); // 버퍼링 가능.
			// Copies the whole source in one channel transfer, from position 0 for src.size()
			// bytes.
			src.transferTo(0, src.size(), dst);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes both channels and then both streams, each in its own try so one failed close
			// does not skip the rest.
			try {
				if (dst != null) {
					dst.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (src != null) {
					src.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (dstFile != null) {
					dstFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (srcFile != null) {
					srcFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 사진 회전값 보정
	 */
	private void correctImageOrientation(File tempCapturedImageFile) {
		// Decodes a downscaled copy, reads the EXIF orientation from the original file, rotates,
		// then writes the result over the temp file.
		Bitmap bitmap = decodeSampledBitmap(tempCapturedImageFile);
		ExifInterface exif;
		try {
			exif = new ExifInterface(tempCapturedImageFile.getAbsolutePath());
			// A missing tag reads as ORIENTATION_NORMAL, which maps to 0 degrees and leaves the
			// bitmap unrotated.
			int rotateValue = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int rotateDegree = exifOrientationToDegrees(rotateValue);
			Bitmap rotatePicture = rotateBitmap(bitmap, rotateDegree);
			saveBitmap(rotatePicture);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private int exifOrientationToDegrees(int exifOrientation) {
		// Maps only the three pure rotations; flips and any other value give 0.
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	private Bitmap rotateBitmap(Bitmap bitmap, int rotateDegree) {
		if (rotateDegree != 0 && bitmap != null) {
			final Matrix matrix = new Matrix();
			// Rotates about the bitmap's centre, and createBitmap sizes the output to the rotated
			// bounds; for 90 or 270, width and height swap.
			matrix.setRotate(rotateDegree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
			try {
				final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				// The source is recycled only when createBitmap returned a new object, so the
				// returned bitmap is never one that was recycled.
				if (bitmap != rotatedBitmap) {
					bitmap.recycle();
					bitmap = rotatedBitmap;
				}
			} catch (OutOfMemoryError ex) {
				// When memory runs out, the unrotated original is returned unchanged.
				ex.printStackTrace();
				// We have no memory to rotate. Return the original bitmap.
			}
		}
		return bitmap;
	}

	private void saveBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}

		// Writes over the current temp file; the false flag truncates rather than appends.
		File tempFile = getTempImageFile();
		try {
			FileOutputStream fos = new FileOutputStream(tempFile, false);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 웹뷰 타이틀 메뉴 변경을 위한 메쏘드
	 * 
	 * @param type
	 * @param loadUrl
	 */
	private void updateTitleMenu(String type, String loadUrl) {
		// Branches on type, then on substrings of the URL in a fixed order. The first match wins,
		// so a URL containing both List.aspx and View.aspx counts as a list. Under StudyTrace or
		// Event, a URL that matches none of the tests leaves pageType and the buttons as they
		// were.
		Logger.log("setTitleMenu type : " + type + ", loadUrl :" + loadUrl);

		if (type.equals("StudyTrace") || type.equals("Event")) {
			// 목록
			if (loadUrl.indexOf("List.aspx") > -1) {
				// The list page shows sort, write and back, and hides the complete and cancel
				// buttons.
				titleView.setText(getString(R.string.study_mark));
				studySettingButton.setVisibility(View.VISIBLE);
				studyWriteButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.VISIBLE);
				writeCompleteButton.setVisibility(View.GONE);
				writeCancelButton.setVisibility(View.GONE);
				// Both arms of the test add one, so every list load increases eventListBackCount
				// by one.
				pageType = 1; // 목록 리스트 페이지


				if( eventListBackCount != 0 )
					eventListBackCount++;	
				else 
					eventListBackCount++;
			} else if (loadUrl.indexOf("Write.aspx") > -1) {
				// 작성
				titleView.setText(getString(R.string.write));
				// The write page shows only complete and cancel; back is hidden, so leaving goes
				// through cancel or the hardware key.
				writeCompleteButton.setVisibility(View.VISIBLE);
				writeCancelButton.setVisibility(View.VISIBLE);
				studySettingButton.setVisibility(View.GONE);
				studyWriteButton.setVisibility(View.GONE);
				backButton.setVisibility(View.GONE);
				pageType = 2; // 작성 페이지

				// Write pages add to the same list counter, so back from an Event list also
				// unwinds the write pages visited since.
				if( eventListBackCount == 0 )
					eventListBackCount++;
				else 
					eventListBackCount++;
			} else if (loadUrl.indexOf("View.aspx") > -1) {
				// 상세보기
				titleView.setText(getString(R.string.detail_view));
				// Detail pages count toward commentBackCount only when the URL carries an idx=
				// parameter.
				backButton.setVisibility(View.VISIBLE);
				writeCompleteButton.setVisibility(View.GONE);
				writeCancelButton.setVisibility(View.GONE);
				studySettingButton.setVisibility(View.GONE);
				studyWriteButton.setVisibility(View.GONE);
				pageType = 3; // 상세보기 페이지

				if( loadUrl.indexOf("idx=") > -1 ){
					commentBackCount++;
				}
				Logger.log("isCommentBackCount : " + commentBackCount);

			} else if( loadUrl.indexOf("member") > -1 ){ // 회원 페이지, URL명으로 구분
				// Any URL containing member counts as a member page; the title is chosen from
				// login, join or edit markers, and is left unchanged for other member URLs.
				backButton.setVisibility(View.VISIBLE);
				writeCompleteButton.setVisibility(View.GONE);
				writeCancelButton.setVisibility(View.GONE);
				studySettingButton.setVisibility(View.GONE);
				studyWriteButton.setVisibility(View.GONE);
				pageType = 7; // 회원 페이지
				// 로그인 페이지
				if( loadUrl.indexOf("m_login") > -1 )
					titleView.setText(getString(R.string.login));
				// 회원가입 페이지  
				else if( loadUrl.indexOf("m_join") > -1 )
					titleView.setText(getString(R.string.milkt_join));
				// 학생 정보 수정 페이지
				else if( loadUrl.indexOf("m_Edit") > -1 )
					titleView.setText(getString(R.string.edit_student_info));
				// 카운트 처리
				eventBackCount++;

			} else if( loadUrl.indexOf("EventNew") > -1 ){ // 이벤트 페이지
				// Event pages get pageType 4, which both back handlers treat with their common
				// fallback.
				backButton.setVisibility(View.VISIBLE);
				writeCompleteButton.setVisibility(View.GONE);
				writeCancelButton.setVisibility(View.GONE);
				studySettingButton.setVisibility(View.GONE);
				studyWriteButton.setVisibility(View.GONE);
				pageType = 4; // 이벤트 웹뷰 페이지
				titleView.setText(getString(R.string.event));
			}

		} else if (type.equals("FreeLearning")) {
			// FreeLearning pages default to 6; only the trial apply URL gets 5.
			pageType = 6; // 기본 처리

			if( loadUrl.indexOf("TendaysExperienceApply") > -1 ){ // 7일 체험 신청하기
				pageType = 5;
			}

		} else if (type.equals("login")) {
			// 로그인 페이지
			if( loadUrl.indexOf("m_login") > -1 )
				titleView.setText(getString(R.string.login));
			// 회원가입 페이지  
			else if( loadUrl.indexOf("m_join") > -1 )
				titleView.setText(getString(R.string.milkt_join));
		} else {
			// Every type not named above, quiz included, gets pageType 4. The login type sets only
			// the title and leaves pageType unchanged.
			pageType = 4;
		}
	}

	/**
	 * 페이스북 공유
	 */
	private void shareToFacebook(final String title, final String shareMessage, final String shareLinkUrl,
			final String sharePictureUrl) {
		// shareLink runs only when isPackageInstalled reports this package; otherwise a
		// not-installed toast is shown.
		String packageName = "com.facebook.katana";

		boolean facebookInstalled = isPackageInstalled(this, packageName);
		if (facebookInstalled) {
			Logger.log("WebViewActivity 페이스북 앱 설치시");
			shareLink(title, shareMessage, shareLinkUrl, sharePictureUrl);
		} else {
			Logger.log("WebViewActivity 페이스북 앱 미설치시");
			Toast.makeText(this, getString(R.string.not_install), Toast.LENGTH_SHORT).show();
		}
	}

	// Puts the text on the clipboard as plain text and confirms with a toast; any failure is only
	// printed.
	private void copyToClipboard(Context context, String text) {
		try {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("label", text);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(context, context.getString(R.string.toast_text_clipboard_adress),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// An open ChromeClient overlay takes priority: it is closed and the key is consumed.
			if (chromeClient.isOverlayVisible()) {
				chromeClient.slideDownAndClose();
				return true;
			}
			// Same unwinding as the on-screen back button: step back commentBackCount times, or
			// once when the count is 0.
			if (pageType == 3) {

				if( commentBackCount != 0 ){		// 카운트 상세보기 갯수 만큼 다시 이전 페이지로 백
					for(int i = 0; i < commentBackCount; i++) {
						if( webView!=null ){
							webView.goBack();
						}
					}

					Logger.log("뒤로가기 하드웨어키 상세보기 카운트 0이 아닐 경우 : " + commentBackCount);
					commentBackCount = 0; // 카운트 초기화 
				} else {		// 카운트가 0인 경우 클릭 즉시 백
					goBack();
					Logger.log("뒤로가기 하드웨어키 상세보기 카운트 0 일 경우");
				}

			}else if( pageType == 1 ){		// 1 공부흔적 '리스트'  이때...
				Logger.log("뒤로가기 하드웨어키 공부흔적 리스트");

				// On a list, the detail count is discarded first, so later detail visits count
				// from 0.
				if( commentBackCount != 0 ) // 카운트 초기화 
					commentBackCount = 0;

				// 이벤트 처리
				if (type.equals("Event")) {
					if( eventListBackCount != 0 ) {
						for(int i = 0; i < eventListBackCount ; i++ ) { // 해당 카운트 만큼 백 하는 로직			
							if(webView!=null)
								webView.goBack();
						}

						Logger.log("뒤로가기 하드웨어키 공부흔적 리스트 카운트 0이 아닐 경우 : " + eventListBackCount);
						eventListBackCount = 0;
					} else {
						goBack();
						Logger.log("뒤로가기 하드웨어키 공부흔적 리스트 카운트 0");

					}
				} else {
					onBackPressed();
				}

			} else if( pageType == 2 ) {		// 작성 페이지 일때
				// On the write page, the detail count is cleared and back takes one history step.
				if( commentBackCount != 0 ) 
					commentBackCount = 0;

				Logger.log("뒤로가기 하드웨어키 : 글쓰기 웹뷰일 때 ");
				goBack();

			} else if( pageType == 5 ) {		// 7일 체험 신청하기 일때
				if( commentBackCount != 0 ) 
					commentBackCount = 0;

				Logger.log("뒤로가기 하드웨어키 : 공부흔적 상세보기 웹뷰일 때");
				goBack();

			}
			else if (pageType == 7) {		// 회원 페이지 웹뷰 일때 
				// With no member count, the activity is left only when the WebView has no history
				// to go back to.
				if( eventBackCount == 0 ){
					if( webView != null ){
						if( webView.canGoBack() ){
							webView.goBack();
						} else {
							onBackPressed();
						}
					}

					Logger.log("뒤로가기 버튼(하드웨어 키) : 이벤트 웹뷰 카운트 0 일 경우");
				} else {
					for( int j = 0 ; j < eventBackCount ; j++ ){
						if( webView != null ){
							webView.goBack();
						}
					}
					eventBackCount = 0; // 카운트 초기화
					Logger.log("뒤로가기 버튼(하드웨어 키) : 이벤트 웹뷰 카운트 0이 아닐 경우 "+ eventBackCount );

				}	
			}
			else {
				// For every other page type, back leaves through onBackPressed without stepping
				// the WebView history.
				Logger.log("뒤로가기 하드웨어키 : 나머지 기타 웹뷰일 때");

				if( commentBackCount != 0 ) 
					commentBackCount = 0;

				onBackPressed();
			}
		}
		// Only the overlay branch returns true; every other path returns false after its own
		// handling.
		return false;
	}

	// ---------------------------------------------------------------
	// Javascript Interface Class

	/**
	 * 웹 페이지에서 호출하는 JavaScript 인터페이스
	 */
	public class JsBridge {
		/**
		 * 회원 가입 완료 처리
		 */
		@JavascriptInterface
		public void GetUserid() {
			// Called by the page at the end of joining; it does no more than completeJoin.
			Logger.log("WebViewActivity Javascript GetUserid");
			completeJoin();
		}

		/**
		 * 회원 가입 완료시 페이스북 이벤트 로그 전송
		 */
		@JavascriptInterface
		public void completeJoin() {
			Logger.log("WebViewActivity Javascript completeJoin");
			// Logs the join-complete app event with the base context.
			com.facebook.appevents.AppEventsLogger logger = com.facebook.appevents.AppEventsLogger.newLogger(WebViewActivity.this.getBaseContext());
			if (logger != null) {
				logger.logEvent("m_join_Complete");
			}

			Log.d("xxxxxxxxxxxxxxxxx", "act_webview completeJoin");

		}

		/**
		 * 로그인 완료시 로그인 정보를 받아와서 로그인 처리
		 */
		@JavascriptInterface
		public void completeLogin(final String data) {
			// Login data from the page is parsed and applied on the UI thread; parse or login
			// errors are only printed.
			Logger.log("WebViewActivity Javascript completeLogin(data : " + data + ")");
			// 브리지 스레드에서 불리므로 로그인 처리(Handler, 다이얼로그)는 UI 스레드에서
			runOnUiThread(new Runnable() { public void run() {
			try {
				UserInfo userData = UserInfo.getJsonWebLoginInfo(data);

				doLogin(WebViewActivity.this, userData, false);

			} catch (Exception e) {
				e.printStackTrace();
			}
			}});
		}

		/**
		 * 회원 정보 수정 / 비밀번호 변경 결과 처리
		 */
		@JavascriptInterface
		public void completeEdit(final String data) {
			// Result handling runs on the UI thread because it loads URLs and shows dialogs.
			Logger.log("WebViewActivity Javascript completeEdit(data : " + data + ")");
			// 웹뷰와 다이얼로그는 UI 스레드에서만 다룬다
			runOnUiThread(new Runnable() { public void run() {
			try {
				// Expects a JSON object with result and msg; optString gives "" for a missing key,
				// and malformed JSON is only printed.
				JSONObject jobject = new JSONObject(data);
				String result = jobject.optString("result");
				String msg = jobject.optString("msg");

				// Success is matched case-insensitively ("y" or "Y"). The other results, "N", "E"
				// and "3", must match exactly, and any other value does nothing.
				if (result.toLowerCase().equals("y")) {
					if (type.equals("member_edit")) {
						// After a profile edit, the edit page is reloaded for the logged-in user
						// by appending the user id to memberEditUrl.
						String url = ServerApi.memberEditUrl + LoginManager.getInstance().getUserInfo().userid;

						webView.loadUrl(url);
					} else if (type.equals("pwd_change")) {
						final AlertPopupDialog alertDialog = new AlertPopupDialog(WebViewActivity.this, "",
								getString(R.string.pw_change_success),
								getString(R.string.notice),
								null);
						alertDialog.cancelButton.setVisibility(View.GONE);
						alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
								// After a password change, all activities are finished and
								// MainActivity is started fresh.
								finishAllActivities();
								Intent intent = new Intent(WebViewActivity.this, MainActivity.class);
								startActivity(intent);
							}
						});
						alertDialog.show();
					}
				} else if (result.equals("N")) {
					// "N" means the password was wrong; a fixed message is shown.
					final AlertPopupDialog alertDialog = new AlertPopupDialog(WebViewActivity.this, "",
							getString(R.string.pw_wrong),
							getString(R.string.confirm),
							null);
					alertDialog.cancelButton.setVisibility(View.GONE);
					alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				} else if (result.equals("E")) {
					// "E" shows the server's own msg text.
					final AlertPopupDialog alertDialog = new AlertPopupDialog(WebViewActivity.this, "", msg,
							getString(R.string.notice),
							null);
					alertDialog.cancelButton.setVisibility(View.GONE);
					alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				} else if (result.equals("3")) {
					// "3" also shows msg and, once it is dismissed, closes this activity.
					final AlertPopupDialog alertDialog = new AlertPopupDialog(WebViewActivity.this, "", msg,
							getString(R.string.notice),
							null);
					alertDialog.cancelButton.setVisibility(View.GONE);
					alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
							finish();
						}
					});
					alertDialog.show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			}});
		}

		/**
		 * 넘어가야 하는 페이지에 대한 string 처리 및 메뉴바 type 정의 
		 * @param moveUrl : url 값
		 * @param type : 메뉴바 버튼 무엇이 노출되야 되는지 
		 * @param title : 타이틀값
		 */
		@JavascriptInterface
		public void PageMove(String moveUrl, String type, String title) {
			Logger.log("WebViewActivity Javascript PageMove(moveUrl : " + moveUrl + ", type : " + type + ", title : "
					+ title + ")");

			// Closes this screen and starts a new WebViewActivity with the given URL, type and
			// title. target_activity is not passed on, so it arrives as null.
			WebViewActivity.this.finish();

			Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
			intent.putExtra("intro_page", moveUrl);
			intent.putExtra("type", type);
			intent.putExtra("title", title);
			startActivity(intent);
		}

		/**
		 * 화면 닫기
		 */
		@JavascriptInterface
		public void app_back() {
			Logger.log("WebViewActivity Javascript app_back");

			// Closes this screen, with no history step and no result.
			WebViewActivity.this.finish();
		}

		/**
		 * 공부 흔적 파일 첨부 호출 from Javascript
		 */
		@JavascriptInterface
		public void mf_FileAttach() {
			Logger.log("mf_FileAttach() 사진추가 자바스크립트 호출");

			// 자바스크립트 브리지 스레드에서 불리므로 다이얼로그는 UI 스레드에서 띄운다
			runOnUiThread(new Runnable() {
				public void run() {
					// The dialog must be shown from the UI thread because this bridge call arrives
					// on a WebView thread.
					showCameraDialog();
				}
			});

		}

		/**
		 * 로그인 여부 (Y or N)
		 */
		@JavascriptInterface
		public String mf_CertificationYn() {
			Logger.log("mf_CertificationYn");
			// Gives the page "Y" or "N" for login state.
			return LoginManager.getInstance().isLoggedIn() ? "Y" : "N";
		}

		/**
		 * 로그인한 사용자 아이디, 로그인 전이면 빈 문자열
		 */
		@JavascriptInterface
		public String mf_CertificationUser() {
			Logger.log("mf_CertificationUser");
			// Returns the user id only when logged in and user info exists; otherwise "".
			return LoginManager.getInstance().isLoggedIn()
					&& LoginManager.getInstance().getUserInfo() != null ? LoginManager.getInstance().getUserInfo().userid
					: "";
		}

		/**
		 * 공유하기 버튼 클릭 from Javascript
		 */
		@JavascriptInterface
		public void mf_shareButton() {
			// Only logs the click; nothing else is done.
			Logger.log("mf_shareButton click");
		}

		@JavascriptInterface
		public void shareFaceBook(final String title, final String shareMessage, final String shareLinkUrl, final String shareImageUrl) {
			Logger.log("shareFaceBook 자바스크립트 title : " + title);
			Logger.log("shareFaceBook 자바스크립트 shareMessage : " + shareMessage);
			Logger.log("shareFaceBook 자바스크립트 shareLinkUrl : " + shareLinkUrl);
			Logger.log("shareFaceBook 자바스크립트 shareImageUrl : " + shareImageUrl);

			// Moved to the UI thread because sharing may show a toast or start another app.
			runOnUiThread(new Runnable() {
				public void run() {
					shareToFacebook(title, shareMessage, shareLinkUrl, shareImageUrl);
				}
			});
		}

		/**
		 * url 클립보드 복사
		 * 
		 * @param url
		 */
		@JavascriptInterface
		public void mf_copyUrl(final String url) {
			Logger.log("mf_copyUrl url : " + url);

			// Clipboard access and the toast run on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					copyToClipboard(WebViewActivity.this, url);
				}
			});
		}

		/**
		 * 댓글 등록 완료 될시 From Javascript
		 */
		@JavascriptInterface
		public void mf_commentComplete() {
			// Only logs that a comment was posted.
			Logger.log("mf_commentComplete");
		}

		/**
		 *  공부흔적 웹뷰 및 하이퍼 텍스트에서 url 전달
		 * 
		 */
		@JavascriptInterface
		public void mf_WebBrowser(String url) {
			Logger.log("mf_WebBrowser url = " + url);

			// An empty or null URL is ignored; any other URL goes to ACTION_VIEW.
			if( !TextUtils.isEmpty(url) ){
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
			}

		}

	}

	/**
	 * 공부흔적 정렬 선택 다이얼로그
	 */
	private void showSortDialog(String type) {

		// The dialog exists only for the two board types; for any other type nothing is shown.
		if (type.equals("StudyTrace") || type.equals("Event")) {
			StudyTraceSortDialog studyTraceSortDialog = new StudyTraceSortDialog(this);
			studyTraceSortDialog.setType1Listener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each sort choice loads the URL from buildSortSearchUrl, and loads it only
					// when that URL is not empty.
					String sortLink = buildSortSearchUrl("Regdate");
					if (webView != null && !TextUtils.isEmpty(sortLink)) {
						webView.loadUrl(sortLink);
					}
				}
			});
			studyTraceSortDialog.setType2Listener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String sortLink = buildSortSearchUrl("Like");
					if (webView != null && !TextUtils.isEmpty(sortLink)) {
						webView.loadUrl(sortLink);
					}
				}
			});
			studyTraceSortDialog.setType3Listener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String sortLink = buildSortSearchUrl("Comment");
					if (webView != null && !TextUtils.isEmpty(sortLink)) {
						webView.loadUrl(sortLink);
					}
				}
			});
			studyTraceSortDialog.setType4Listener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The MyContent sort requires login; without it, a login alert is built in
					// place of the load.
					if (!LoginManager.getInstance().isLoggedIn()) {
						final AlertPopupDialog alertDialog = new AlertPopupDialog(
								WebViewActivity.this, "", getString(R.string.login_dialog),
								getString(R.string.confirm),
								null);
						alertDialog.cancelButton.setVisibility(View.GONE);
						alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
							}
						});

					} else {
						String sortLink = buildSortSearchUrl("MyContent");
						if (webView != null && !TextUtils.isEmpty(sortLink)) {
							webView.loadUrl(sortLink);
						}
					}
				}
			});
			// The four listeners are attached before the dialog is shown.
			studyTraceSortDialog.show();
		}
	}

	/**
	 * 정렬 타입별 공부흔적 목록 url 생성
	 * 
	 * @param type 정렬 타입
	 * @return 정렬 url, 알 수 없는 타입이면 빈 문자열
	 */
	private String buildSortSearchUrl(String type) {

		// Stays empty for a null, empty or unknown sort type, which the callers treat as nothing
		// to load.
		String sortLink = "";
		if (!TextUtils.isEmpty(type)) {
			if (type.equals("Regdate")) {
				// Logged in, the user id is appended to studyTraceListUrl before the search type.
				// For example, a logged-out Like sort gives studyTraceListUrl +
				// "&SearchType=Like".
				sortLink = (!LoginManager.getInstance().isLoggedIn() ? ServerApi.studyTraceListUrl
						: ServerApi.studyTraceListUrl + LoginManager.getInstance().getUserInfo().userid) + "&SearchType=Regdate";
			} else if (type.equals("Like")) {
				sortLink = (!LoginManager.getInstance().isLoggedIn() ? ServerApi.studyTraceListUrl
						: ServerApi.studyTraceListUrl + LoginManager.getInstance().getUserInfo().userid) + "&SearchType=Like";

			} else if (type.equals("Comment")) {
				sortLink = (!LoginManager.getInstance().isLoggedIn() ? ServerApi.studyTraceListUrl
						: ServerApi.studyTraceListUrl + LoginManager.getInstance().getUserInfo().userid) + "&SearchType=Comment";
			} else if (type.equals("MyContent")) {
				sortLink = (!LoginManager.getInstance().isLoggedIn() ? ServerApi.studyTraceListUrl
						: ServerApi.studyTraceListUrl + LoginManager.getInstance().getUserInfo().userid) + "&SearchType=MyContent";
			}
		}

		// Every sort URL built here, empty ones included, is logged before it is returned.
		Logger.log("isSortSearchTypeUrl : " + sortLink);
		return sortLink;
	}
}
