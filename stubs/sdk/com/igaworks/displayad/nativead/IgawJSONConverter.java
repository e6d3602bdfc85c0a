// Plain stand-in for the IGAWorks display-ad SDK's IgawJSONConverter: the "NativeAd" object of a
// native-ad server reply read into an IgawNativeAdModel.
package com.igaworks.displayad.nativead;

import org.json.JSONObject;

public class IgawJSONConverter {
	/** Null when the contents hold no readable ad. */
	public static IgawNativeAdModel getNativeAdModel(String contents) {
		try {
			JSONObject ad = new JSONObject(contents).getJSONObject("NativeAd");
			IgawNativeAdModel model = new IgawNativeAdModel();
			model.title = ad.getString("Title");
			model.iconImgURL = ad.optString("IconImageURL");
			model.iconWidth = ad.optInt("IconWidth");
			model.iconHeight = ad.optInt("IconHeight");
			model.summaryDescription = ad.optString("SummaryDescription");
			model.detailDescription = ad.optString("DetailDescription");
			model.screenshotsImgURL = ad.optString("ScreenshotImageURL");
			model.screenShotsWidth = ad.optInt("ScreenshotWidth");
			model.screenShotsHeight = ad.optInt("ScreenshotHeight");
			model.rating = ad.optDouble("Rating", 0);
			model.action = ad.optString("Action");
			return model;
		} catch (Exception e) {
			return null;
		}
	}
}
