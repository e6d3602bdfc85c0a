// Plain stand-in for the IGAWorks display-ad SDK's NativeAdCallback: what NativeAdNetController reports to.
package com.igaworks.displayad.nativead;

public interface NativeAdCallback {
	void nativeAdSucceededCallback(String responseBody);

	void nativeAdFailedCallback(IgawNativeAdErrorCode errorCode);
}
