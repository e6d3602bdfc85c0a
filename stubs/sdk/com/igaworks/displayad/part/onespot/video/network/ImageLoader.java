// Plain stand-in for the IGAWorks display-ad SDK's ImageLoader: downloads an image on a worker thread and
// hands the bitmap to the main thread, and keeps downloaded videos in a file cache on external storage.
package com.igaworks.displayad.part.onespot.video.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import com.igaworks.displayad.common.util.DebugLog;
import com.igaworks.displayad.common.util.MainThreadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

public class ImageLoader {
	/** width/height above 0 scale the bitmap to that size. The callback is not called when loading fails. */
	public static void load(final String url, final ImageView imageView, final int width, final int height, final ImageLoadCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					Bitmap decoded = BitmapFactory.decodeStream(in);
					in.close();
					if (decoded == null) {
						return;
					}
					if (width > 0 && height > 0) {
						decoded = Bitmap.createScaledBitmap(decoded, width, height, true);
					}
					final Bitmap bitmap = decoded;
					MainThreadUtil.runOnMainThread(new MainThreadUtil.Task() {
						@Override
						public void execute() {
							callback.onImageLoaded(bitmap);
						}
					});
				} catch (Exception e) {
					DebugLog.logException(Thread.currentThread(), e);
				}
			}
		}.start();
	}

	/** The cached copy of url (video: the video cache), or null when none has been stored. */
	public static String getCachedPath(String url, boolean video) {
		File file = cacheFile(url, video);
		return file.isFile() ? file.getPath() : null;
	}

	/** Downloads the video at url into the cache on a worker thread; a copy appears only once complete. */
	public static void cache(final String url) {
		new Thread() {
			@Override
			public void run() {
				File target = cacheFile(url, true);
				File part = new File(target.getPath() + ".part");
				try {
					target.getParentFile().mkdirs();
					InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(part);
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					out.close();
					in.close();
					part.renameTo(target);
				} catch (Exception e) {
					part.delete();
					DebugLog.logException(Thread.currentThread(), e);
				}
			}
		}.start();
	}

	private static File cacheFile(String url, boolean video) {
		String name;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			name = String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			name = Integer.toHexString(url.hashCode());
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "igaworks/" + (video ? "video" : "image"));
		return new File(dir, name);
	}
}
