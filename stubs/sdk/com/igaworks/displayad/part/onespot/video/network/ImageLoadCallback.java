// Plain stand-in for the IGAWorks display-ad SDK's ImageLoadCallback.
package com.igaworks.displayad.part.onespot.video.network;

import android.graphics.Bitmap;

public interface ImageLoadCallback {
	void onImageLoaded(Bitmap bitmap);
}
