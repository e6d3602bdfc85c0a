/*
 * Runs a Task on the Android main thread: directly if the caller is already on it, otherwise by
 * posting it to the main looper, in which case the call returns before the task runs.
 */
package com.igaworks.displayad.common.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadUtil {
	
	public static void runOnMainThread(final Task task) {
		if (isMainThread()) {
			task.execute();
		} else {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					task.execute();
				}
			});
		}
	}
	
    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
    
    public static interface Task {
        public void execute();
    }
}
