// Plain stand-in for the IGAWorks display-ad SDK's NativeAd: a native-ad response, its ads and its
// mediation block.
package com.igaworks.displayad.nativead;

import com.igaworks.displayad.common.model.Mediation;

import java.util.ArrayList;

public class NativeAd {
	private final ArrayList<IgawNativeAdModel> nativeAds;
	private final Mediation mediation;

	public NativeAd(ArrayList<IgawNativeAdModel> nativeAds, Mediation mediation) {
		this.nativeAds = nativeAds;
		this.mediation = mediation;
	}

	public ArrayList<IgawNativeAdModel> getNativeAds() {
		return nativeAds;
	}

	public Mediation getMediation() {
		return mediation;
	}
}
