/*
 * Holds process-wide app state. onCreate registers a resume hook that finishes an activity when
 * TamperDetector reports tampering, and copies server URLs from string resources into AppConfig.
 * The first activity calls init, which records version and device data, opens the NoteDatabase
 * session, derives device identifiers, decrypts the session key from the key.txt asset and creates
 * the shared activity list. releaseResources closes the session and clears initialized, so the
 * next activity that checks the flag runs init again.
 */
package com.cytavo.isherpa.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.config.AppConfig;
import com.alrelix.constant.AppSession;
import com.alrelix.database.BadgeStore;
import com.alrelix.database.FileCodec;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.FileStore;
import com.alrelix.log.Logger;
import com.alrelix.log.NetworkManager;
import com.alrelix.log.UsageLogger;
import com.alrelix.util.TamperDetector;
import com.igaworks.IgawCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SiboongApplication extends Application {
	
	private final String TAG = SiboongApplication.class.getSimpleName();
	
	// 앱버전 정보
	public int versionCode = 104;
	/**
	 * These defaults hold until init overwrites both from the installed package info.
	 */
	public String versionName = "1.0.4";
	
	public Context currentActivity = null;
	public String deviceModel = "";
	public int sdkVersion = 0;
	
	public NoteDatabase session = null;
	
	/**
	 * Created by init, which also assigns it to ActivityStack.activities, so both names refer to
	 * one list; it is null until init runs.
	 */
	public ArrayList<Activity> activities = null;
	
	public NetworkManager networkManager = null;
	public String appTag = "ISHERPA_APP";
	
	public boolean	initialized = false; // 초기화 여부
	public String deviceId = "";
	public String imei = "";
	public String androidId = "";
	public String osVersion = "";
	public String deviceKey = "";
	
	public String packageName = "";
	public boolean legacySdk = false;
	
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Reads only the first line of the key.txt asset and returns what
	 * FileCodec.decryptWithPackageKey makes of it. A null context or any read failure returns an
	 * empty string.
	 */
	public String loadKey(Context context) {
		if (context == null)
			return "";

		AssetManager am = getAssets();
		InputStream is;
		try {
			is = am.open("key.txt");
		} catch (IOException e1) {
			e1.printStackTrace();
			return "";
		}

		BufferedReader r = new BufferedReader (new InputStreamReader (is));
		StringBuilder total = new StringBuilder();
		String line="";
		try {
			line = r.readLine();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}

		return FileCodec.decryptWithPackageKey(context, line);
	}
	
	public boolean init(Activity activity) {
		currentActivity = activity;

		// A set FLAG_DEBUGGABLE bit marks a debuggable build and switches UsageLogger into debug
		// mode.
		boolean isDebugMode = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		UsageLogger.getInstance().setDebugMode(isDebugMode);

		//화면 사이즈
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			if (packageInfo != null) {
				appTag = packageInfo.packageName;
				packageName = packageInfo.packageName;

				versionCode = packageInfo.versionCode;
				versionName = packageInfo.versionName;

				// Build.VERSION.SDK holds the API level as text, and legacySdk is set only for API
				// 11 and 12.
				sdkVersion = Integer.parseInt(Build.VERSION.SDK);
				deviceModel = Build.MODEL;
				if (sdkVersion == Build.VERSION_CODES.HONEYCOMB || sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR1) {
					legacySdk = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package cannot be found, init fails and initialized stays false.
			e.printStackTrace();
			return false;
		}

		AppSession.getInstance().initialize();
		session = NoteDatabase.getInstance(this).open();
		deviceId = getDeviceId( activity );
		imei = getImei(activity);
		androidId = getAndroidId(activity);
		osVersion = getOsVersion();
		// Uses the Android id when the IMEI is empty; otherwise the device id is joined with the
		// IMEI, e.g. ABC and 123 give ABC123.
		deviceKey = ("".equals(imei)? androidId : deviceId + imei);
		AppSession.getInstance().sessionKey = loadKey(activity);

		networkManager = new NetworkManager();
		// A second init replaces the shared list, so entries recorded earlier are dropped from
		// both references.
		activities = ActivityStack.activities = new ArrayList<Activity>();

		// Set last, so an early return leaves it false and BaseActivity.onCreate calls init again.
		initialized = true;
		return initialized;
	}
	
	@Override
	protected void attachBaseContext( Context newBase ) {
		super.attachBaseContext( newBase );
		// MultiDex has to be installed here, before onCreate and other code load classes from
		// secondary dex files.
		MultiDex.install( this );
	}
	
	/**
	 * A cached id is returned first. Otherwise the MAC address with colons removed is used, or a
	 * 12-digit time value when no MAC is available. If BadgeStore accepts the new id, the stored
	 * value is read back; otherwise the computed one is returned.
	 */
	public String getDeviceId( Context context ) {
		String strDeviceId = BadgeStore.getInstance().getDeviceId( context );
		if ( strDeviceId != null && strDeviceId.length() > 0 ) {
			return strDeviceId;
		}
		String macAddr = FileStore.readMacAddress( context );
		if ( macAddr != null && macAddr.length() > 0 ) {
			strDeviceId = macAddr.replaceAll( ":", "" );
		} else {
			// Keeps the last 12 decimal digits of the clock. For example, tick 5000123 gives
			// "000005" from tick/1000000 and "000123" from tick%1000000, so the id is
			// "000005000123".
			long tick = System.currentTimeMillis() % 1000000000000L;

			strDeviceId = String.format("%06d", Long.valueOf(tick / 1000000)) + String.format("%06d", Long.valueOf(tick % 1000000));
		}
		
		if ( BadgeStore.getInstance().setDeviceId( context, strDeviceId ) ) {
			return BadgeStore.getInstance().getDeviceId( context );
		} else {
			return strDeviceId;
		}
	}
	
	public void releaseResources() {
		// session is opened by init; the app can end before any screen ran it,
		// and exitApp may have released it already when onTerminate runs.
		if ( session != null )
			session.close();
		session = null;
		initialized = false;
	}

	public String getImei( Context context ) {
		// A cached IMEI is returned first. If reading the IMEI throws SecurityException, the error
		// is logged and whatever the cache held is returned.
		String strImei = BadgeStore.getInstance().getImei( context );
		if ( strImei != null && strImei.length() > 0 ) {
			return strImei;
		}
		
		try {
			strImei = FileStore.readImei( context );
			if ( BadgeStore.getInstance().setImei( context, strImei ) ) {
				strImei = BadgeStore.getInstance().getImei( context );
			}
		} catch ( SecurityException se ) {
			Logger.error( TAG + ".GetIMEI.e = " + se.toString() );
		}
		return strImei;
	}
	
	/**
	 * Any exception is logged and yields an empty string.
	 */
	public String getAndroidId( Context context ) {
		String strAndroidId = "";
		try {
			strAndroidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
		} catch ( Exception e ) {
			Logger.error( TAG + ".getAndroidId.e = " + e.toString() );
		}
		return strAndroidId;
	}

	ActivityLifecycleCallbacks activityCallbacks = new ActivityLifecycleCallbacks() {

		@Override
		public void onActivityStopped( Activity activity ) {
		}

		@Override
		public void onActivityStarted( Activity activity ) {
		}

		@Override
		public void onActivitySaveInstanceState( Activity activity, Bundle bundle ) {
		}

		@Override
		public void onActivityResumed( Activity activity ) {
			// Checked on every resume of every activity. When isTampered() returns true, a toast is shown
			// and the resumed activity is finished.
			if ( tamperDetector.isTampered() ) {
				Toast.makeText( SiboongApplication.this.getApplicationContext(), "OS 변조가 감지되어 종료됩니다.", Toast.LENGTH_SHORT ).show();
				activity.finish();
			}
		}

		@Override
		public void onActivityPaused( Activity activity ) {
		}

		@Override
		public void onActivityDestroyed( Activity activity ) {
		}

		@Override
		public void onActivityCreated( Activity activity, Bundle savedInstanceState ) {
		}
	};
	
	/**
	 * Created in onCreate, before any activity can resume, so the resume hook finds it set.
	 */
	TamperDetector tamperDetector;

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks( activityCallbacks );
		
		tamperDetector = new TamperDetector();
		
		IgawCommon.autoSessionTracking( this );
		
		// serverUrl is the host that BaseActivity.openForeignPageOutside compares against to keep
		// pages inside the app.
		AppConfig.serverUrl = getString( R.string.url_host );
		AppConfig.urlMobile = getString( R.string.url_mobile );
		AppConfig.DEFAULT_BANNER_LINK = getString( R.string.default_banner_link );
	}
	
	@Override
	public void onTerminate() {
		releaseResources();
		super.onTerminate();
	}
}
