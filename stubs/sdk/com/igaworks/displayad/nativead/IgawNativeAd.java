// Plain stand-in for the IGAWorks display-ad SDK's IgawNativeAd: one native ad of a spot key. It loads
// through NativeAdNetController and keeps the server's reply, its click URL and its impression URL.
package com.igaworks.displayad.nativead;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.igaworks.displayad.common.ActivityStack;
import com.igaworks.displayad.common.tracking.TrackingEvent;
import com.igaworks.displayad.common.util.DebugLog;

import java.net.URLEncoder;

import org.json.JSONObject;

public class IgawNativeAd {
	private Activity activity;
	private String spotKey;
	private IgawNativeAdListener listener;
	private String contents = "";
	private String clickURL = "";
	private String impressionURL = "";

	public IgawNativeAd(Activity activity, String spotKey, IgawNativeAdListener listener) {
		this.activity = activity;
		this.spotKey = spotKey;
		this.listener = listener;
	}

	/** Asks the native-ad server for this spot key's ad; the listener hears the result on the main thread. */
	public void loadAd() {
		String query;
		try {
			query = URLEncoder.encode(spotKey, "UTF-8");
		} catch (Exception e) {
			query = spotKey;
		}
		new NativeAdNetController().requestNativeAd(spotKey, query, new NativeAdCallback() {
			@Override
			public void nativeAdSucceededCallback(String responseBody) {
				// 광고를 없앤 뒤에 도착한 응답은 버린다.
				if (listener == null) {
					return;
				}
				try {
					JSONObject ad = new JSONObject(responseBody).getJSONObject("NativeAd");
					contents = responseBody;
					clickURL = ad.optString("ClickURL");
					impressionURL = ad.optString("ImpressionURL");
				} catch (Exception e) {
					DebugLog.logException(Thread.currentThread(), e);
				}
				listener.OnNativeAdRequestSucceeded(IgawNativeAd.this);
			}

			@Override
			public void nativeAdFailedCallback(IgawNativeAdErrorCode errorCode) {
				if (listener != null) {
					listener.OnNativeAdRequestFailed(errorCode);
				}
			}
		});
	}

	/** Forgets the ad and the listener; a reply still on its way is dropped. */
	public void destroyAd() {
		listener = null;
		contents = "";
		clickURL = "";
		impressionURL = "";
	}

	/** Opens the ad's click URL in the browser. */
	public void clickAction(Activity activity) {
		if (clickURL.length() > 0) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickURL)));
		}
	}

	/** Reports that the ad was shown. */
	public void impressionAction() {
		if (impressionURL.length() > 0) {
			ActivityStack.getInstance().getTrackingManager().sendTracking(activity, TrackingEvent.Kind.IMPRESSION, impressionURL);
		}
	}

	public String getNativeAdContents() {
		return contents;
	}

	public String getNativeAdClickURL() {
		return clickURL;
	}

	public String getNativeAdImpressionURL() {
		return impressionURL;
	}
}
