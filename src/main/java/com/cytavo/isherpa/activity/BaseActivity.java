/*
 * Base screen that bundles shared login handling, Facebook link sharing, app-update checks, push
 * registration and app exit. onCreate stores the SiboongApplication instance in app and runs its
 * one-time init, which builds the activity list that finishAllActivities and exitApp walk. doLogin
 * is the main login path. Offline, it restores the user saved in NoteDatabase. Online, it posts
 * the user through ServerApi and, on result code 200, rewrites the saved user, badge flags and
 * push registration before routing to the main screen or the password-change screen. Facebook
 * callbacks are wired by shareLink and receive results through onActivityResult, and an IgawCommon
 * session is started on each resume and ended on each pause.
 */
package com.cytavo.isherpa.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.config.AppConfig;
import com.cytavo.isherpa.dialog.AlertPopupDialog;
import com.cytavo.isherpa.dialog.LoadingDialogHelper;
import com.alrelix.protocol.ServerApi;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.NoteDatabase;
import com.alrelix.gcm.PushManager;
import com.alrelix.log.FileStore;
import com.alrelix.log.Logger;
import com.alrelix.log.NetworkUtil;
import com.alrelix.vo.HeaderInfo;
import com.alrelix.vo.UserInfo;
import com.alrelix.vo.VersionCheckInfo;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gcm.GCMRegistrar;
import com.igaworks.IgawCommon;

import java.io.File;
import java.util.List;

public class BaseActivity extends FragmentActivity {

	/**
	 * Set in onCreate and null before it, so finishAllActivities, exitApp, checkUpdate and
	 * registerGcm all need onCreate to have run.
	 */
	public SiboongApplication app;

	// 페이스북 공유
	private CallbackManager			mCallbackManager;
	/**
	 * Built by initFacebook, so each shareLink call gets a new dialog and a new callback manager.
	 */
	private ShareDialog		 		mShareDialog;
	/**
	 * When false, shareLink falls back to ShareApi.share, which also needs a current Facebook
	 * profile and the publish_actions permission.
	 */
	private boolean					mCanPresentShareDialog;
	// 버전 체크 다이얼로그
	public AlertPopupDialog updateDialog = null;

	public String customerCenterTel = "tel:1500-0000";

	/**
	 * Uses the runtime class, so log tags name the subclass rather than BaseActivity.
	 */
	public final String TAG = this.getClass().getSimpleName();

	boolean isChecked = false;

	/**
	 * Walks every installed package looking for an exact, case-sensitive name match, skipping null
	 * entries and null names; returns false when nothing matches.
	 */
	public static boolean isPackageInstalled( Context context, String packagename ) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages( PackageManager.GET_ACTIVITIES );

		for ( PackageInfo pInfo : packages ) {
			if ( pInfo != null ) {
				if ( pInfo.packageName != null ) {
					if ( pInfo.packageName.equals( packagename ) ) {
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Facebook login and share results come back through onActivityResult. mCallbackManager
		// stays null until the first shareLink, and until then results go only to the superclass.
		if ( mCallbackManager != null ) {
			mCallbackManager.onActivityResult( requestCode, resultCode, data );
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Creates a new callback manager and registers a login callback that only logs, plus
	 * mShareCallback on a new ShareDialog. shareLink calls this on every share, so registration is
	 * repeated each time.
	 */
	private void initFacebook() {
		mCallbackManager = CallbackManager.Factory.create();

		com.facebook.login.LoginManager mFacebookManager = com.facebook.login.LoginManager.getInstance();
		mFacebookManager.registerCallback( mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onCancel() {
				Logger.log( "registerCallback login - onCancel" );
			}

			@Override
			public void onError( FacebookException exception ) {
				Logger.log( "registerCallback login - onError : " + exception.toString() );
				exception.printStackTrace();
			}

			@Override
			public void onSuccess( LoginResult result ) {
				Logger.log( "registerCallback login - onSuccess" );
			}
		} );

		mShareDialog = new ShareDialog( this );
		mShareDialog.registerCallback( mCallbackManager, mShareCallback );
		mCanPresentShareDialog = ShareDialog.canShow( ShareLinkContent.class );
	}

	/**
	 * True only when there is a current access token and its granted permissions include
	 * publish_actions.
	 */
	private boolean hasPublishPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null && accessToken.getPermissions().contains( "publish_actions" );
	}

	/**
	 * Result handler that only logs; shareLink uses it for both the dialog path and the direct
	 * ShareApi path.
	 */
	private FacebookCallback<Sharer.Result> mShareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onCancel() {
			Logger.log("mShareCallback - onCancel");
		}

		@Override
		public void onError( FacebookException error ) {
			Logger.log( "mShareCallback - onError : " + String.format( "Error: %s", error.toString() ) );
		}

		@Override
		public void onSuccess( Sharer.Result result ) {
			Logger.log( "mShareCallback - onSuccess" );
		}
	};


	public String getLectureDirPath(Context context, String lectureId, String gradeCode ) {
		// Requires a logged-in user: the sub-directory comes from the current user's id, while
		// lectureId is passed separately to createDirPath.
		String subDirPath = ServerApi.getSubDirPath( context, FileStore.getFileName(LoginManager.getInstance().getUserInfo().userid), gradeCode );

		return ServerApi.createDirPath( context, subDirPath, lectureId );
	}

	// 실행 중인 액티비티 모두 종료
	public void finishAllActivities() {
		// The count is read once and entries are fetched by index, so the list must not shrink
		// while the loop runs. Null entries are skipped.
		int cnt = app.activities.size();

		for ( int idx = 0; idx < cnt; idx++ ) {
			Activity act = app.activities.get(idx);

			if ( act != null ) {
				act.finish();
			}
		}
	}

	//로그인이 필요한 화면에 비로그인 상태로 접속했을 때 안내창 띄우는 부분
	public void showLoginDialog( final Activity activity ) {

		// Single-button notice: the cancel button is hidden and confirm only dismisses the dialog.
		// The activity argument serves only as the dialog context.
		final AlertPopupDialog dialog = new AlertPopupDialog( activity, "", getString( R.string.login_dialog ), getString( R.string.confirm ), null );
		dialog.cancelButton.setVisibility( View.GONE );
		dialog.okButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				dialog.dismiss();
			}
		} );
	}

	//로그인 처리 후 메인화면 또는 인트로 화면으로 이동하는 부분
	public void doLogin( final Activity activity, UserInfo userInfo, boolean autoLogin ) {

		Logger.log("BaseActivity doLogin");

		if ( userInfo == null ) {
			if ( autoLogin ) {
				// Runs before the login flag is cleared below, because requestIntroLoginInfo only
				// contacts the server while isLoggedIn is still true. The intro screen then
				// replaces this one.
				requestIntroLoginInfo(activity);
				Intent intent = new Intent(activity, IntroActivity.class);
				startActivity( intent );
				finish();
			}

			LoginManager.getInstance().setLoggedIn(false);
			return;
		}

		if(!NetworkUtil.isNetworkAvailable(activity)) {
			//네트워크가 되지 않는 상태에서 User 정보가 있는 경우 메인화면으로, 없는 경우에는 인트로 화면으로 이동.
			if(NoteDatabase.getInstance(activity).hasUser()){
				// A saved user row whose read returns null leads to no navigation and leaves the
				// login flag unchanged.
				if(NoteDatabase.getInstance(activity).getUser() != null){
					LoginManager.getInstance().setLoggedIn(true);
					LoginManager.getInstance().setUserInfo( NoteDatabase.getInstance( activity ).getUser() );
					// Screens recorded in app.activities are finished before MainActivity starts,
					// so it does not open on top of them.
					finishAllActivities();
					Intent intent = new Intent( activity, MainActivity.class );
					startActivity( intent );
				}
			}else{
				LoginManager.getInstance().setLoggedIn(false);
				Intent intent = new Intent( activity, IntroActivity.class );
				startActivity( intent );
				finish();
			}
		} else {
			// The user and login flag are set before the request. They therefore stay set while
			// the reply is pending, and on a rejected login until showLoginFailure clears the
			// flag.
			LoadingDialogHelper.showLoading( activity, null );
			LoginManager.getInstance().setUserInfo(userInfo);
			LoginManager.getInstance().setLoggedIn(true);
			// 서버에 로그인 정보 요청
			ServerApi.getInstance().requestLoginInfo( activity, userInfo, new Handler() {
				@Override
				public void handleMessage( Message msg ) {
					Logger.log( "reqLoginInfo msg : " + msg );
					LoadingDialogHelper.dismissLoading();
					// An empty reply counts as a failure. The reply is parsed together with the
					// posted userInfo, and only result_code "200" counts as success.
					if ( msg != null && !msg.obj.toString().equals( "" ) ) {
						UserInfo info = UserInfo.getUserInfoJson( userInfo, msg.obj.toString() );
						if ( info != null && info.headerInfo.result_code.equals( "200" ) ) {
							//로그인에 성공하면 기존 사용자 정보를 지우고 다시 저장.
							if ( NoteDatabase.getInstance( activity ).hasUser() ) {
								//db에 저장된 유저가 있으면 지우고 삽입.
								NoteDatabase.getInstance( activity ).deleteUser();
							}

							NoteDatabase.getInstance( activity ).insertUser( info );
							LoginManager.getInstance().setUserInfo(info);

							// The admin email and the attendance and market-review flags from the
							// reply are cached in BadgeStore.
							BadgeStore.getInstance().setAdminEmail( activity, info.admin_email );
							BadgeStore.getInstance().setAttendanceCheckYN( activity, info.mAttendanceCheck );
							BadgeStore.getInstance().setMarketReviewYN( activity, info.mMarketReViewCheck);

							// registerGcm starts GCM registration when the device has no id yet,
							// and otherwise passes the current id to PushManager. The token kept
							// in BadgeStore is then registered for this account as well.
							registerGcm();

							String gcmToken = BadgeStore.getInstance().getGcmToken( activity );
							Logger.log( "BaseActivity  doLogin token : " + gcmToken );
							PushManager.getInstance().register( activity, gcmToken, app );

							// Runs on its own thread, so the navigation below does not wait for
							// the sample folder to be deleted.
							clearSampleCache(activity);

							// When pwdYN is true, the password-change page opens on top without
							// closing other screens. Its URL is passwordChangeUrl plus the user
							// id, e.g. userid abc gives passwordChangeUrl + "?memberId=abc".
							// Otherwise the listed screens close and MainActivity starts.
							if ( info.pwdYN ) {
								Intent pwdChangeIntent = new Intent( activity, WebViewActivity.class );
								String pwdChangeUrl = ServerApi.passwordChangeUrl + "?memberId=" + info.userid;
								pwdChangeIntent.putExtra( "intro_page", pwdChangeUrl );
								pwdChangeIntent.putExtra( "type", "pwd_change" );
								pwdChangeIntent.putExtra( "title", getString(R.string.pw_change_title) );
								startActivity( pwdChangeIntent );
							} else {
								finishAllActivities();
								Intent intent = new Intent( activity, MainActivity.class );
								startActivity( intent );

							}
						} else {
							// The server answered with a non-200 code, so its result_msg becomes
							// the alert text.
							showLoginFailure( activity, info.headerInfo.result_msg, autoLogin);
						}
					} else {
						showLoginFailure( activity, "", autoLogin );
					}
				}
			} );
		}
	}

	//안내창 띄우는 부분
	public void showAlert( final Activity activity, String text ) {
		// Same single-button notice as showLoginDialog, but with caller-supplied text and a fixed
		// confirm label.
		final AlertPopupDialog dialog = new AlertPopupDialog( activity, "", text, "확인", null );
		dialog.cancelButton.setVisibility( View.GONE );
		dialog.okButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				dialog.dismiss();
			}
		} );
	}

	/**
	 * 웹뷰의 페이지 이동: 앱 서버(AppConfig.serverUrl)가 아닌 곳은 자바스크립트 브리지가 없는 외부 브라우저로 연다.
	 * @return 외부로 넘겼으면 true
	 */
	public boolean openForeignPageOutside( String url ) {
		String host = Uri.parse( url ).getHost();
		if ( host != null && host.equalsIgnoreCase( Uri.parse( AppConfig.serverUrl ).getHost() ) ) return false;
		try {
			// If the browser cannot be started, the failure is only logged and the method still
			// returns true.
			startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Fire-and-forget thread. Only if sample/ exists under the external files directory is it
	 * deleted and the sample note table recreated, so a missing folder leaves the table as it is.
	 */
	public void clearSampleCache(final Context context) {
		try {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					File sampleDir = new File( context.getExternalFilesDir( null ), "sample/" );
					if ( sampleDir.exists() ) {
						FileStore.deleteDirectory( sampleDir );
						NoteDatabase.getInstance( context ).recreateSampleNoteTable();
					}
				}
			});

			thread.start();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	//DB에 저장된 유저 정보를 지우고 로그인 실패 안내창 띄우는 부분
	public void showLoginFailure( Context context, String title, boolean autoLogin) {

		// A null or empty title falls back to the generic login-failure text.
		if(title == null || title.equals("")){
			title = getString(R.string.login_request_fail);
		}

		// The saved user is deleted and the flag cleared before the alert appears. A later offline
		// doLogin then finds no user and goes to the intro screen.
		NoteDatabase.getInstance(context).deleteUser();
		LoginManager.getInstance().setLoggedIn(false);

		AlertPopupDialog dialog = new AlertPopupDialog(context, "", title, getString(R.string.confirm), null);

		dialog.okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
				// Only a failed auto-login moves to the intro screen on confirm; a failed manual
				// login stays on the current screen.
				if(autoLogin){
					Intent intent = new Intent(context, IntroActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	//url 링크 또는 외부 이미지를 페이스북에 공유할 때 사용하는 부분
	public void shareLink( String title, String desc, String linkUrl, String imageUrl ) {

		// Facebook objects are rebuilt here on every share, so mCanPresentShareDialog is
		// recomputed each time.
		initFacebook();

		ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
		builder.setContentTitle( title );
		builder.setContentDescription( desc );			// 컨텐츠 설명 텍스트

		// An empty link or image URL is left unset rather than parsed into an empty Uri.
		if ( !TextUtils.isEmpty( linkUrl ) ) {
			builder.setContentUrl( Uri.parse( linkUrl ) );
		}

		if ( !TextUtils.isEmpty( imageUrl ) ) {
			builder.setImageUrl( Uri.parse( imageUrl ) );
		}

		ShareLinkContent mShareItem = builder.build();

		if ( mShareItem != null ) {
			Logger.log( "postStatusUpdate title : " + mShareItem.getContentTitle() );
			Logger.log( "postStatusUpdate desc : " + mShareItem.getContentDescription() );
			Logger.log( "postStatusUpdate linkUrl : " + mShareItem.getContentUrl() );
			Logger.log( "postStatusUpdate imageUrl : " + mShareItem.getImageUrl() );
		}

		Profile profile = Profile.getCurrentProfile();

		// If the dialog cannot show and there is no profile with publish_actions, nothing is
		// shared and no callback fires.
		if ( mCanPresentShareDialog ) {
			Logger.log( "mCanPresentShareDialog true" );
			mShareDialog.show( mShareItem );
		} else if ( profile != null && hasPublishPermission() ) {
			Logger.log( "mCanPresentShareDialog not" );
			ShareApi.share( mShareItem, mShareCallback );
		}
	}

	// 앱 완전히 종료
	public void exitApp() {

		// Releases the database session, finishes the listed screens, calls restartPackage and
		// then ends the process with System.exit(0). Any exception along the way skips the rest
		// and just finishes the listed screens.
		try {
			app.releaseResources();
			finishAllActivities();

			@SuppressWarnings("deprecation")

			ActivityManager am = ( ActivityManager ) getSystemService( Activity.ACTIVITY_SERVICE );
			am.restartPackage( getPackageName() );
			System.gc();
			System.exit( 0 );

		} catch ( Exception e ) {
			finishAllActivities();
		}
	}

	/**
	 * Copies the installed version into app and sends versionCode as text (e.g. 104 becomes "104")
	 * to requestAppVersion. The reply is handled on this thread's Handler.
	 */
	@SuppressLint("HandlerLeak")
	public void checkUpdate(final Context context) {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (packageInfo != null) {
				app.versionCode = packageInfo.versionCode;
				app.versionName = packageInfo.versionName;

				ServerApi.getInstance().requestAppVersion( app.versionCode + "", new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
							if ( msg != null && !msg.obj.equals( "" ) ) {
								HeaderInfo resObject = new HeaderInfo().getHeaderInfo( msg.obj.toString() );
								// Both 200 and 201 show the popup. Other codes or an empty reply
								// show nothing, and parse errors are only logged.
								if ( resObject.result_code.equals( "201" ) || resObject.result_code.equals( "200" ) ) {
									VersionCheckInfo info = new VersionCheckInfo();
									info.reqJson( msg.obj.toString() );
									String message = String.format(
											"v%s버전으로 업데이트 되었습니다.\n\n[업데이트 내용]\n%s",
											info.versionCode,
											info.content
									);
									Logger.log("message : " + message);
									final AlertPopupDialog popup = new AlertPopupDialog( context, getString(R.string.update_title), message + "", getString(R.string.move), null);
									// Kept in updateDialog so the open popup can be reached from
									// outside this handler.
									updateDialog = popup;
									popup.cancelButton.setVisibility( View.GONE );
									// Back key and outside taps cannot dismiss the popup, so its
									// single button, which leads to the store and exit, is the
									// only way out.
									popup.setCancelable( false );
									popup.setCanceledOnTouchOutside( false );
									popup.okButton.setOnClickListener( new View.OnClickListener() {
										@Override
										public void onClick( View v ) {
											popup.dismiss();
											try {
												Intent marketLaunch = new Intent( Intent.ACTION_VIEW );
												marketLaunch.setData( Uri.parse( "market://details?id=" + getPackageName() ) );
												startActivity( marketLaunch );
												// Ends this process right after the store page is
												// launched.
												exitApp();
											} catch ( Exception e ) {
												e.printStackTrace();
											}
										}
									} );
								}
							}
						} catch ( Exception e ) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	// GCM 등록
	public void registerGcm() {
		try {
			// These checks throw when the device or the manifest cannot use GCM. Both exception
			// types are caught below, so registration is skipped in that case.
			GCMRegistrar.checkDevice( this );
			GCMRegistrar.checkManifest( this );

			String regId = GCMRegistrar.getRegistrationId( this );
			Log.e( TAG, "GCM getRegistrationId: " + regId );
			// An empty id means the device is not registered yet: register() starts registration
			// and nothing is passed to PushManager here. An existing id goes to PushManager
			// whether or not isRegisteredOnServer is true.
			if ( regId.equals( "" ) ) {
				GCMRegistrar.register( this, new String[]{ "YOUR_GCM_SENDER_ID" } );
			} else {
				boolean isRegistered = GCMRegistrar.isRegistered( this );
				boolean isRegisteredOnServer = GCMRegistrar.isRegisteredOnServer( this );
				Log.i( TAG, "GCM isRegistered: " + isRegistered + ", isRegisteredOnServer:" + isRegisteredOnServer );
				if ( isRegisteredOnServer ) {
					Log.e( "gcm", "이미 등록됨" );
				}
				PushManager.getInstance().register( this, regId, app );
			}

		} catch ( UnsupportedOperationException uoe ) {
			uoe.printStackTrace();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes only the attendance and market-review flags by user id. It does nothing when not
	 * logged in or when no user is set. A non-200 reply or a parse error shows a data-error toast,
	 * and an empty reply is ignored.
	 */
	public void requestIntroLoginInfo(Context context){

		if(!LoginManager.getInstance().isLoggedIn()){
			return;
		}

		UserInfo userInfo = LoginManager.getInstance().getUserInfo();

		if(userInfo != null){
			ServerApi.getInstance().requestLoginInfoById(context, LoginManager.getInstance().getUserInfo().userid, new Handler(){
				@Override
				public void handleMessage(Message msg) {
					try {
						Logger.log("reqLoginInfo(Intro) msg : " + msg);

						if ( msg == null || msg.obj.equals( "" ) ) {
							return;
						}

						UserInfo userInfo = UserInfo.getUserInfoJsonYN( msg.obj.toString() );
						if ( userInfo != null && userInfo.headerInfo.result_code.equals( "200" ) ) {

							Logger.log("Intro UserInfo mMarketReViewCheck : " + userInfo.mMarketReViewCheck);

							BadgeStore.getInstance().setAttendanceCheckYN( context, userInfo.mAttendanceCheck );
							BadgeStore.getInstance().setMarketReviewYN( context, userInfo.mMarketReViewCheck );

						} else {
							Toast.makeText( context, getString(R.string.data_error), Toast.LENGTH_SHORT).show();
						}

					} catch ( Exception e ) {
						Toast.makeText( context, getString(R.string.data_error), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		// The cast requires the manifest to declare SiboongApplication as the application class.
		app = (SiboongApplication)getApplication();
		FacebookSdk.sdkInitialize( getApplicationContext() );
		AppEventsLogger.activateApp( this );
		
		//세션 초기화는 어플리케이션 레벨에서 1회 수행한다.
		if ( !app.initialized ) {
			// If init fails, onCreate just returns. app.initialized stays false, so the next
			// activity's onCreate tries again.
			if ( !app.init( this ) ) {
				return;
			}
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Paired with onResume: the IgawCommon session ends on each pause and starts again on each
		// resume.
		IgawCommon.endSession();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		IgawCommon.startSession( this );
	}
}
