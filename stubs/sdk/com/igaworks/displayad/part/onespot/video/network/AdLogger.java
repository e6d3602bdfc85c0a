// Plain stand-in for the IGAWorks display-ad SDK's AdLogger: writes to logcat only when the SDK's debug
// logging is on (DebugLog).
package com.igaworks.displayad.part.onespot.video.network;

import android.content.Context;
import android.util.Log;

import com.igaworks.displayad.common.util.DebugLog;

public class AdLogger {
	/** level: an android.util.Log priority (3 = DEBUG). */
	public static void log(Context context, String tag, String message, int level) {
		if (DebugLog.isDebugEnabled()) {
			Log.println(level, tag, message);
		}
	}
}
