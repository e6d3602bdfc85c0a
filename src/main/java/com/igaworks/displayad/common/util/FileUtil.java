/*
 * Helpers for app-private files: writeFile replaces or appends bytes according to FileMode, and
 * fileExists probes a path by opening it; failures are logged through DebugLog, not thrown.
 */
package com.igaworks.displayad.common.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
	public static void writeFile(Context ctx, String fileName, byte[] data, FileUtil.FileMode mode) {
		// A null mode matches neither value, so nothing is written.
		if (mode == FileUtil.FileMode.MODE_APPEND || mode == FileUtil.FileMode.MODE_PRIVATE) {
			FileOutputStream fosw = null;

			try {
				if (mode == FileUtil.FileMode.MODE_APPEND) {
					// Context.MODE_PRIVATE, below, replaces earlier content.
					fosw = ctx.openFileOutput(fileName, Context.MODE_APPEND);
				} else {
					fosw = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
				}

				fosw.write(data);
			} catch (Exception e) {
				DebugLog.logException(Thread.currentThread(), e);
			} finally {
				// close is attempted whenever the stream opened, even when write failed.
				if (fosw != null) {
					try {
						fosw.close();
					} catch (IOException ignored) {
						;
					}
				}

			}
		}

	}

	public static boolean fileExists(String filePath) {
		boolean exists = false;

		try {
			// Opening fails for a directory or an unreadable file too, so those also report false.
			FileInputStream fin = new FileInputStream(new File(filePath));
			exists = true;

			try {
				fin.close();
			} catch (Exception ignored) {
				;
			}
		} catch (FileNotFoundException e) {
			DebugLog.logException(Thread.currentThread(), e);
		}

		return exists;
	}

	public static enum FileMode {
		MODE_PRIVATE,
		MODE_APPEND;
	}
}
