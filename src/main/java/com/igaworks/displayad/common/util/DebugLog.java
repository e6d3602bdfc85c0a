/*
 * Gates Android logcat output for the SDK behind one process-wide level and tags each message with
 * a calling location. initLevel sets the level from whether a separate debug package is installed,
 * and until it runs the level stays at 1. Each log method writes only at level 3. It takes the
 * first stack frame of the given thread whose class name contains "com.igaworks." but not
 * "LogUtil", and adds that frame's short class name, method and line. All output uses the tag
 * "IgaworksDisplayAd", at error, warning, debug or info priority depending on the method.
 */
package com.igaworks.displayad.common.util;

import android.content.Context;
import android.util.Log;

public class DebugLog {
	/**
	 * Holds 1, 2 or 3, and only 3 enables output, so 1 and 2 behave alike in this class. It is
	 * static and unsynchronized, so all callers share it.
	 */
	private static int logLevel = 1;

	/**
	 * Must run before logging is wanted; the flag only chooses between levels 2 and 1 when the
	 * debug package is absent.
	 */
	public static void initLevel(Context context, boolean adViewRequested) {
		detectDebugMode(context, adViewRequested);
	}

	/**
	 * Logs the exception's message and its full stack trace as one error block framed by dash
	 * lines; the thread argument only supplies the reported location.
	 */
	public static void logException(Thread thread, Exception e) {
		if(logLevel >= 3) {
			String classSpot = null;
			String methodSpot = null;
			int lineSpot = 0;
			StackTraceElement[] stackTraceElements = thread.getStackTrace();
			StackTraceElement errorEle = null;
			int count = stackTraceElements.length;

			// The scan stops at the first match; platform frames such as
			// java.lang.Thread.getStackTrace never contain "com.igaworks." and are passed over.
			for(int index = 0; index < count; ++index) {
				StackTraceElement ele = stackTraceElements[index];
				if(!ele.getClassName().contains("LogUtil") && ele.getClassName().contains("com.igaworks.")) {
					errorEle = ele;
					break;
				}
			}

			if(errorEle != null) {
				classSpot = errorEle.getClassName();
				methodSpot = errorEle.getMethodName();
				lineSpot = errorEle.getLineNumber();
			}

			try {
				classSpot = classSpot.substring(classSpot.lastIndexOf(".") + 1);
			} catch (Exception ignored) {
				;
			}

			Log.e("IgaworksDisplayAd", "------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
			StackTraceElement[] exceptionElements = e.getStackTrace();
			Log.e("IgaworksDisplayAd", "Exception Log");
			Log.e("IgaworksDisplayAd", "Exception Spot :\n\t" + classSpot + "." + methodSpot + " ( Line : " + lineSpot + " )");
			Log.e("IgaworksDisplayAd", "Exception Message : \n\t" + e.getMessage());
			Log.e("IgaworksDisplayAd", "StackTraceElement : ");
			int exceptionCount = exceptionElements.length;

			// These frames come from the exception, not from the thread passed in, so they show
			// where it was thrown.
			for(int exceptionIndex = 0; exceptionIndex < exceptionCount; ++exceptionIndex) {
				errorEle = exceptionElements[exceptionIndex];
				String className = errorEle.getClassName();
				Log.e("IgaworksDisplayAd", "\t(Method : " + errorEle.getMethodName() + " , Line : " + errorEle.getLineNumber() + " ) - " + className);
			}

			Log.e("IgaworksDisplayAd", "------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
		}
	}

	/**
	 * Uses the same location lookup as logException, but prints a single line: the message
	 * followed by "( Class.method():line )".
	 */
	public static void logError(Thread thread, String message) {
		if(logLevel >= 3) {
			String classSpot = null;
			String methodSpot = null;
			int lineSpot = 0;
			StackTraceElement[] stackTraceElements = thread.getStackTrace();
			StackTraceElement errorEle = null;
			int count = stackTraceElements.length;

			for(int index = 0; index < count; ++index) {
				StackTraceElement ele = stackTraceElements[index];
				if(!ele.getClassName().contains("LogUtil") && ele.getClassName().contains("com.igaworks.")) {
					errorEle = ele;
					break;
				}
			}

			if(errorEle != null) {
				classSpot = errorEle.getClassName();
				methodSpot = errorEle.getMethodName();
				lineSpot = errorEle.getLineNumber();
			}

			try {
				classSpot = classSpot.substring(classSpot.lastIndexOf(".") + 1);
			} catch (Exception ignored) {
				;
			}

			// A message equal to the separator line is printed bare, so callers can frame a group
			// of messages without a location suffix on the dashes. message must not be null, or
			// equals throws outside any catch.
			if(message.equals("------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------")) {
				Log.e("IgaworksDisplayAd", "------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
			} else {
				Log.e("IgaworksDisplayAd", message + " ( " + classSpot + "." + methodSpot + "():" + lineSpot + " )");
			}
		}
	}

	/**
	 * True only at level 3, the same condition that enables the log methods.
	 */
	public static boolean isDebugEnabled() {
		return logLevel == 3;
	}

	/**
	 * getApplicationInfo throws PackageManager.NameNotFoundException when the package is not
	 * installed; that exception, or any other from the lookup, drops the level to 2 or 1.
	 */
	private static void detectDebugMode(Context context, boolean adViewRequested) {
		try {
			context.getPackageManager().getApplicationInfo("com.igaworks.adpopcorn.debug", 0);
			logLevel = 3;
		} catch (Exception e) {
			if(adViewRequested) {
				logLevel = 2;
			} else {
				logLevel = 1;
			}
		}

	}

	/**
	 * Warning-priority twin of logError; only the Log.w call differs.
	 */
	public static void logWarning(Thread thread, String message) {
		if(logLevel >= 3) {
			String classSpot = null;
			String methodSpot = null;
			int lineSpot = 0;
			StackTraceElement[] stackTraceElements = thread.getStackTrace();
			StackTraceElement errorEle = null;
			int count = stackTraceElements.length;

			for(int index = 0; index < count; ++index) {
				StackTraceElement ele = stackTraceElements[index];
				if(!ele.getClassName().contains("LogUtil") && ele.getClassName().contains("com.igaworks.")) {
					errorEle = ele;
					break;
				}
			}

			if(errorEle != null) {
				classSpot = errorEle.getClassName();
				methodSpot = errorEle.getMethodName();
				lineSpot = errorEle.getLineNumber();
			}

			try {
				classSpot = classSpot.substring(classSpot.lastIndexOf(".") + 1);
			} catch (Exception ignored) {
				;
			}

			if(message.equals("------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------")) {
				Log.w("IgaworksDisplayAd", "------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
			} else {
				Log.w("IgaworksDisplayAd", message + " ( " + classSpot + "." + methodSpot + "():" + lineSpot + " )");
			}
		}
	}

	/**
	 * Debug-priority twin of logError.
	 */
	public static void logDebug(Thread thread, String message) {
		if(logLevel >= 3) {
			String classSpot = null;
			String methodSpot = null;
			int lineSpot = 0;
			StackTraceElement[] stackTraceElements = thread.getStackTrace();
			StackTraceElement errorEle = null;
			int count = stackTraceElements.length;

			for(int index = 0; index < count; ++index) {
				StackTraceElement ele = stackTraceElements[index];
				if(!ele.getClassName().contains("LogUtil") && ele.getClassName().contains("com.igaworks.")) {
					errorEle = ele;
					break;
				}
			}

			if(errorEle != null) {
				classSpot = errorEle.getClassName();
				methodSpot = errorEle.getMethodName();
				lineSpot = errorEle.getLineNumber();
			}

			try {
				classSpot = classSpot.substring(classSpot.lastIndexOf(".") + 1);
			} catch (Exception ignored) {
				;
			}

			if(message.equals("------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------")) {
				Log.d("IgaworksDisplayAd", "------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
			} else {
				Log.d("IgaworksDisplayAd", message + " ( " + classSpot + "." + methodSpot + "():" + lineSpot + " )");
			}
		}
	}

	/**
	 * Info-priority twin of logError; MediationUtil reports through it which mediation SDKs are
	 * present.
	 */
	public static void logInfo(Thread thread, String message) {
		if(logLevel >= 3) {
			String classSpot = null;
			String methodSpot = null;
			int lineSpot = 0;
			StackTraceElement[] stackTraceElements = thread.getStackTrace();
			StackTraceElement errorEle = null;
			int count = stackTraceElements.length;

			for(int index = 0; index < count; ++index) {
				StackTraceElement ele = stackTraceElements[index];
				if(!ele.getClassName().contains("LogUtil") && ele.getClassName().contains("com.igaworks.")) {
					errorEle = ele;
					break;
				}
			}

			if(errorEle != null) {
				classSpot = errorEle.getClassName();
				methodSpot = errorEle.getMethodName();
				lineSpot = errorEle.getLineNumber();
			}

			try {
				classSpot = classSpot.substring(classSpot.lastIndexOf(".") + 1);
			} catch (Exception ignored) {
				;
			}

			if(message.equals("------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------")) {
				Log.i("IgaworksDisplayAd", "------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
			} else {
				Log.i("IgaworksDisplayAd", message + " ( " + classSpot + "." + methodSpot + "():" + lineSpot + " )");
			}
		}
	}
}
