// Plain stand-in for the IGAWorks display-ad SDK's tracking manager: sends a tracking URL (a GET through
// HttpRequester) and ignores the reply.
package com.igaworks.displayad.common.tracking;

import android.content.Context;
import android.util.Log;

import com.igaworks.displayad.part.onespot.video.network.AdLogger;
import com.igaworks.displayad.part.onespot.video.network.ApiResponse;
import com.igaworks.displayad.part.onespot.video.network.HttpRequester;
import com.igaworks.displayad.part.onespot.video.network.ResponseCallback;

public class TrackingManager {
	// HttpRequester의 GET 요청 타입 중 하나 (URL 그대로 GET)
	private static final int TRACKING_REQUEST = 0;

	public void sendTracking(final Context context, final TrackingEvent.Kind kind, final String url) {
		new HttpRequester(context).request(TRACKING_REQUEST, url, "", new ResponseCallback() {
			@Override
			public void onResponse(int requestType, ApiResponse response) {
				AdLogger.log(context, "TrackingManager", kind + " sent, failed = " + response.isFailed(), Log.DEBUG);
			}
		});
	}
}
