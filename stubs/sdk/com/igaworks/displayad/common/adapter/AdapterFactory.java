// Plain stand-in for the IGAWorks display-ad SDK's AdapterFactory: makes the adapter of an ad network
// by loading its class, so a network whose adapter is not bundled fails here.
package com.igaworks.displayad.common.adapter;

import com.igaworks.displayad.common.AdNetwork.AdNetworkType;

public class AdapterFactory {
	public static Object create(AdNetworkType type) throws Exception {
		String className;
		switch (type) {
			case IGAW:
				className = "com.igaworks.displayad.common.adapter.IgaworksAdapter";
				break;
			case ADMOB:
				className = "com.igaworks.displayad.common.adapter.AdmobAdapter";
				break;
			case FACEBOOK_AD:
			case FAN:
			case FAN_NATIVE:
				className = "com.igaworks.displayad.common.adapter.FacebookAudienceNetworkAdapter";
				break;
			case MOPUB:
				className = "com.igaworks.ssp.common.adapter.MoPubAdapter";
				break;
			default:
				throw new ClassNotFoundException("no adapter for " + type.getName());
		}
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
