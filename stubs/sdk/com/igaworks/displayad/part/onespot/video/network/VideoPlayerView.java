// Plain stand-in for the IGAWorks display-ad SDK's VideoPlayerView: the SDK's video view, here the
// platform VideoView as is.
package com.igaworks.displayad.part.onespot.video.network;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoPlayerView extends VideoView {
	public VideoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
