// Plain stand-in for the IGAWorks display-ad SDK's IgawNativeAdListener: the result of IgawNativeAd.loadAd.
package com.igaworks.displayad.nativead;

public interface IgawNativeAdListener {
	void OnNativeAdRequestFailed(IgawNativeAdErrorCode errorCode);

	void OnNativeAdRequestSucceeded(IgawNativeAd nativeAd);
}
