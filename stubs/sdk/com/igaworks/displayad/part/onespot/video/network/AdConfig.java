// Plain stand-in for the IGAWorks display-ad SDK's AdConfig: the texts the video ad shows, and where the
// ad servers are. The servers are settings pointing at this machine (the stub server of stubs/server).
package com.igaworks.displayad.part.onespot.video.network;

import android.content.Context;

import java.util.Locale;

public class AdConfig {
	/** Native-ad server (NativeAdNetController). */
	public static String adServerUrl = "http://127.0.0.1:18090";
	/** Reward conversion server (ApVideoAdActivity), and its staging twin used when EventTracker.useStaging is set. */
	public static String rewardServerUrl = "http://127.0.0.1:18090";
	public static String rewardStagingServerUrl = "http://127.0.0.1:18090";

	private static AdConfig instance;

	public String rewardFormat;
	public String rewardToast;
	public String alertTitle;
	public String dialogTitle;
	public String buttonLabel;
	public String defaultErrorMessage;
	public String timeoutErrorMessage;
	public String fileErrorMessage;
	public String networkErrorMessage;
	public String downloadActionText;
	public String moreActionText;
	public String confirmMessage;
	public String retryMessage;
	public String retryButtonLabel;
	public String cancelButtonLabel;

	public static synchronized AdConfig getInstance(Context context) {
		if (instance == null) {
			instance = new AdConfig();
		}
		return instance;
	}

	/** Picks the texts for the device language: Korean on a Korean device, English elsewhere. */
	public void load() {
		if ("ko".equals(Locale.getDefault().getLanguage())) {
			rewardFormat = "%s 지급이 완료되었습니다.";
			rewardToast = "리워드 지급이 완료되었습니다.";
			alertTitle = "알림";
			dialogTitle = "동영상 광고";
			buttonLabel = "확인";
			defaultErrorMessage = "동영상을 재생할 수 없습니다.";
			timeoutErrorMessage = "동영상 연결 시간이 초과되었습니다.";
			fileErrorMessage = "동영상 파일에 문제가 있습니다.";
			networkErrorMessage = "네트워크 연결을 확인해 주세요.";
			downloadActionText = "다운로드";
			moreActionText = "더 보기";
			confirmMessage = "동영상 정보가 없습니다.";
			retryMessage = "리워드 지급에 실패했습니다. 다시 시도하시겠습니까?";
			retryButtonLabel = "다시 시도";
			cancelButtonLabel = "취소";
		} else {
			rewardFormat = "You got %s.";
			rewardToast = "Your reward has been given.";
			alertTitle = "Notice";
			dialogTitle = "Video ad";
			buttonLabel = "OK";
			defaultErrorMessage = "The video cannot be played.";
			timeoutErrorMessage = "The video connection timed out.";
			fileErrorMessage = "The video file is broken.";
			networkErrorMessage = "Please check the network connection.";
			downloadActionText = "Download";
			moreActionText = "More";
			confirmMessage = "There is no video to play.";
			retryMessage = "The reward could not be given. Try again?";
			retryButtonLabel = "Retry";
			cancelButtonLabel = "Cancel";
		}
	}
}
