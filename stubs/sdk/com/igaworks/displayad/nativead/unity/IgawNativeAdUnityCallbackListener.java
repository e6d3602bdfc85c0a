// Plain stand-in for the IGAWorks display-ad SDK's Unity callback listener: what a Unity game implements
// (through AndroidJavaProxy) to get a native ad's fields as plain values.
package com.igaworks.displayad.nativead.unity;

public interface IgawNativeAdUnityCallbackListener {
	void AdLoadFailed(int errorCode, String errorMessage);

	void AdLoadSuccess(String title, String iconImgURL, int iconHeight, int iconWidth,
			String summaryDescription, String detailDescription, String screenshotsImgURL,
			int screenshotsHeight, int screenshotsWidth, double rating, String action);
}
