/*
 * Handles a tapped push notification. It reads the redirect and badge extras, restores the login
 * state from the saved user, opens the matching screen and finishes itself. A SEND_KIND of
 * WV_STUDY, WV_EXPERIENCE or WV_EVENT opens MainActivity with web-view extras. With no kind, an
 * http(s) redirect opens the browser, MAIN brings MainActivity forward, and an empty redirect
 * starts MainActivity. When BadgeYN is set, the stored badge count drops by one.
 */
package com.cytavo.isherpa.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.cytavo.isherpa.R;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.Logger;

public class NotificationProcessActivity extends Activity {
	
	/**
	 * All four fields come from the notification intent; missing extras leave null, 0, false and
	 * null.
	 */
	private String redirectUrl;
	private int badgeCount;
	private boolean badgeYn;
	private String sendKind;
	
	private void processIntent() {
		Bundle extras = getIntent().getExtras();
		if ( extras != null ) {
			redirectUrl=extras.getString("redirectUrl");
			badgeCount=extras.getInt("BadgeCount");
			badgeYn=extras.getBoolean("BadgeYN");
			sendKind=extras.getString("SEND_KIND");
			
			Logger.log("NotificationProcessActivity mRedirectUrl :" + redirectUrl);
			Logger.log("NotificationProcessActivity mBadgeCount :" + badgeCount);
			Logger.log("NotificationProcessActivity isBadgeYN :" + badgeYn);
			Logger.log("NotificationProcessActivity mSendKind :" + sendKind);
		}
		
		// The login state is restored from the database before any screen is opened, so the
		// screens started below see the saved user.
		if(NoteDatabase.getInstance(NotificationProcessActivity.this).hasUser()){
			if(NoteDatabase.getInstance(NotificationProcessActivity.this).getUser() != null){
				LoginManager.getInstance().setLoggedIn(true);
				LoginManager.getInstance().setUserInfo(NoteDatabase.getInstance(NotificationProcessActivity.this).getUser());
			}
		}else{
			LoginManager.getInstance().setLoggedIn(false);
		}
		
		// Any SEND_KIND other than the three web-view kinds opens nothing, and redirectUrl is used
		// here only as the web-view URL.
		if(!TextUtils.isEmpty(sendKind)) {	//푸시종류가 존재할 경우, 웹뷰 화면으로 이동
			
			if(sendKind.equalsIgnoreCase("WV_STUDY")) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("web_view_yn", true);
				intent.putExtra("web_view_url", redirectUrl);
				intent.putExtra("web_view_type", sendKind);
				startActivity(intent);
				Logger.log("NotificationProcessActivity 전환경로가 있고, 푸시 종류가 웹뷰 인 경우");
			}else if(sendKind.equalsIgnoreCase("WV_EXPERIENCE")) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("web_view_yn", true);
				intent.putExtra("web_view_url", redirectUrl);
				intent.putExtra("web_view_type", sendKind);
				startActivity(intent);
				Logger.log("NotificationProcessActivity 전환경로가 있고, 푸시 종류가 웹뷰 인 경우");
			}else if(sendKind.equalsIgnoreCase("WV_EVENT")) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("web_view_yn", true);
				intent.putExtra("web_view_url", redirectUrl);
				intent.putExtra("web_view_type", sendKind);
				startActivity(intent);
				Logger.log("NotificationProcessActivity 전환경로가 있고, 푸시 종류가 웹뷰 인 경우");
			}
			
		}else {
			if ( !TextUtils.isEmpty( redirectUrl ) ) { //전환경로가 있는 경우
				if(redirectUrl.indexOf("http://")>-1 || redirectUrl.indexOf("https://")>-1){//전환 경로가 인터넷 주소 형태
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
					startActivity(intent);
				}else if(redirectUrl.equalsIgnoreCase("MAIN")){ //전환경로가 메인화면
					Intent intent = new Intent(this, MainActivity.class);
					// CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and removes the
					// screens above it instead of stacking a new copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            	startActivity(intent);
				}
			} else { //전환경로가 없는 경우 메인화면
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}
		}
		
		// Example: a stored count of 3 becomes 2, while a stored 0 is written back as 0.
		if ( badgeYn ) {
			int badge = BadgeStore.getInstance().getBadgeCount( NotificationProcessActivity.this );
			if ( badge == 0 ) {
				BadgeStore.getInstance().setBadgeCount( NotificationProcessActivity.this, badge );
				Logger.log( "NotificationProcessActivity 뱃지 카운트 0일 경우 0 세팅 : " + badge );
			} else {
				badge = badge - 1;
				BadgeStore.getInstance().setBadgeCount( NotificationProcessActivity.this, badge );
				Logger.log( "NotificationProcessActivity 뱃지 카운트 0보다 클 경우 값 세팅 : " + badge );
			}
		}
		
		// Reached after every branch, so this screen does not stay on the back stack once routing
		// is done.
		finish();
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		try {
			// The empty catch lets startup continue when the orientation request throws
			// IllegalStateException.
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		} catch ( IllegalStateException ise ) {
		}
		setContentView( R.layout.activity_notification_process );
		processIntent();
	}
}
