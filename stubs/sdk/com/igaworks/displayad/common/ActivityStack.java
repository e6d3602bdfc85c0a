// Plain stand-in for the IGAWorks display-ad SDK's ActivityStack: the SDK-wide singleton that hands the
// video ad its tracking manager, its orientation setting and the host's video-ad listener.
package com.igaworks.displayad.common;

import com.igaworks.displayad.common.tracking.TrackingManager;

public class ActivityStack {
	private static ActivityStack instance;

	private TrackingManager trackingManager = new TrackingManager();
	private boolean sensorLandscape = false;
	// 호스트가 리스너를 주지 않으면 알림은 아무 일도 하지 않는다.
	private VideoAdListener videoAdListener = new VideoAdListener() {
		@Override
		public void onVideoCompleted() {
		}

		@Override
		public void onVideoClosed() {
		}
	};

	public static synchronized ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public TrackingManager getTrackingManager() {
		return trackingManager;
	}

	public boolean isSensorLandscape() {
		return sensorLandscape;
	}

	public VideoAdListener getVideoAdListener() {
		return videoAdListener;
	}

	/** The host (the app that shows the ad) registers here to hear when the video ends and closes. */
	public void setVideoAdListener(VideoAdListener listener) {
		videoAdListener = listener;
	}

	public interface VideoAdListener {
		void onVideoCompleted();

		void onVideoClosed();
	}
}
