// Plain stand-in for the IGAWorks display-ad SDK's RewardUrlSigner: signs a reward claim and names the
// network the device is on.
package com.igaworks.displayad.part.onespot.video.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RewardUrlSigner {
	/** Hex HMAC-SHA256 of the campaign's conversion key under the auth key. */
	public static String sign(String conversionKey, String authKey) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(authKey.getBytes("UTF-8"), "HmacSHA256"));
		byte[] digest = mac.doFinal(conversionKey.getBytes("UTF-8"));
		return String.format("%064x", new BigInteger(1, digest));
	}

	/** "WIFI", "MOBILE" ... of the active network, or "NONE". */
	public static String getNetworkName(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info.getTypeName() : "NONE";
	}
}
