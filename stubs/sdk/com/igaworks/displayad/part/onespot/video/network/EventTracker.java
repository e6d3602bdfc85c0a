// Plain stand-in for the IGAWorks display-ad SDK's EventTracker: the video ad's event log (start_video,
// complete_video, clicks ...). The analytics service is not rebuilt; events go to AdLogger.
package com.igaworks.displayad.part.onespot.video.network;

import android.content.Context;
import android.util.Log;

public class EventTracker {
	/** Set by the SDK host to send the reward claim to the staging reward server. */
	public static boolean useStaging = false;

	private static EventTracker instance;
	private Context context;
	private boolean active;

	public static synchronized EventTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EventTracker();
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	public void trackEvent(String event, String value) {
		AdLogger.log(context, "EventTracker", event + " " + value + (active ? "" : " (background)"), Log.DEBUG);
	}

	/** Whether the ad is in the foreground. */
	public void setActive(boolean active) {
		this.active = active;
	}

	/** Ends this tracker; the next getInstance starts a new one. */
	public void release() {
		synchronized (EventTracker.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
