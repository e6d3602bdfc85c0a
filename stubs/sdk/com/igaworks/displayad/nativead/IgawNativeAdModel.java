// Plain stand-in for the IGAWorks display-ad SDK's IgawNativeAdModel: the fields of one native ad.
package com.igaworks.displayad.nativead;

public class IgawNativeAdModel {
	String title;
	String iconImgURL;
	int iconWidth;
	int iconHeight;
	String summaryDescription;
	String detailDescription;
	String screenshotsImgURL;
	int screenShotsWidth;
	int screenShotsHeight;
	double rating;
	String action;

	public String getTitle() {
		return title;
	}

	public String getIconImgURL() {
		return iconImgURL;
	}

	public int getIconWidth() {
		return iconWidth;
	}

	public int getIconHeight() {
		return iconHeight;
	}

	public String getSummaryDescription() {
		return summaryDescription;
	}

	public String getDetailDescription() {
		return detailDescription;
	}

	public String getScreenshotsImgURL() {
		return screenshotsImgURL;
	}

	public int getScreenShotsWidth() {
		return screenShotsWidth;
	}

	public int getScreenShotsHeight() {
		return screenShotsHeight;
	}

	public double getRating() {
		return rating;
	}

	public String getAction() {
		return action;
	}
}
