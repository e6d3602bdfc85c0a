/*
 * Reports whether the device looks rooted, using three checks in order and stopping at the first
 * positive one: known su-related files, known installed packages, and a test-keys build tag. Each
 * check catches its own exceptions, so a failed lookup counts as not rooted.
 */
package com.igaworks.displayad.part.onespot.video.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

public class RootDetector {

	public static boolean isDeviceRooted(Context context) {
		boolean isRooted = hasSuBinary(context);
		
		if(!isRooted) isRooted = hasSuPackage(context);
		
		if(!isRooted) isRooted = hasTestKeys();
		
		return isRooted;
	}

	public static boolean hasTestKeys() {
		boolean testKeys = false;
		try {
			String buildTags = Build.TAGS;
			// Build.TAGS contains "test-keys" when the system image was signed with test keys
			// instead of release keys.
			if (buildTags != null && buildTags.contains("test-keys")) {
				testKeys = true;
			}
		} catch (Exception e) {
		}
		return testKeys;
	}

	public static boolean hasSuBinary(Context context) {
		boolean found = false;

		// The last entry is a relative path, so it is resolved against the process working
		// directory and not against the root.
		File[] paths = { new File("/system/bin/su"),
				new File("/system/xbin/su"),
				new File("/system/app/SuperUser.apk"),
				new File("/sbin/su"), new File("/data/local/bin/su"),
				new File("/system/sd/xbin/su"),
				new File("/system/app/Superuser.apk"), new File("/system/su"),
				new File("/system/bin/.ext/.su"),
				new File("/system/usr/we-need-root/su-backup"),
				new File("/system/xbin/mu"),
				new File("data/data/com.noshufou.android.su") };

		for (File path : paths) {
			// isFile() means a directory at one of these paths does not count as a match.
			if (path != null && path.exists() && path.isFile()) {
				found = true;
				break;
			}
		}
		return found;
	}

	private static boolean hasSuPackage(Context context) {
		boolean found = false;
		PackageManager pm = context.getPackageManager();
		String[] packages = new String[] { "com.noshufou.android.su",
				"com.speedsoftware.rootexplorer", "com.tegrak.lagfix",
				"com.devadvance.rootcloakplus", "com.devadvance.rootcloak",
				"eu.chainfire.supersu", "com.thirdparty.superuser",
				"com.koushikdutta.superuser",
				"com.zachspong.temprootremovejb",
				"com.ramdroid.appquarantine",
				"com.cyanogenmod.filemanager"};

		for (String uri : packages) {
			try {
				// getApplicationInfo throws NameNotFoundException for an absent package, so
				// reaching the next line means the package is installed.
				pm.getApplicationInfo(uri, PackageManager.GET_META_DATA);
				found = true;
				break;
			} catch (Exception e) {
				// package not installed
			}
		}
		return found;
	}

}
