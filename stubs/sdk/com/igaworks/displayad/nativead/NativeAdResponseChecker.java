// Plain stand-in for the IGAWorks display-ad SDK's NativeAdResponseChecker: reads the result of a
// native-ad server reply, {"Result":bool,"ResultCode":int,"ResultMsg":string,"NativeAd":{...}}.
package com.igaworks.displayad.nativead;

import org.json.JSONObject;

public class NativeAdResponseChecker {
	/** True when the reply says Result true and holds an ad. */
	public static boolean isSuccess(String responseBody) {
		try {
			JSONObject json = new JSONObject(responseBody);
			return json.optBoolean("Result", false) && json.optJSONObject("NativeAd") != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** The reply's ResultCode; 200 when the reply cannot be read or names none. */
	public static int getErrorCode(String responseBody) {
		try {
			return new JSONObject(responseBody).optInt("ResultCode", IgawNativeAdErrorCode.UNKNOWN_EXCEPTION);
		} catch (Exception e) {
			return IgawNativeAdErrorCode.UNKNOWN_EXCEPTION;
		}
	}
}
