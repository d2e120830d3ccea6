/*
 * VideoView whose setSurfaceSize fixes the pixel size of its surface buffer through the surface
 * holder instead of following the view's size.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_playerScreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FLOATVP_VodView extends VideoView {
	public FLOATVP_VodView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSurfaceSize(int width, int height) {
		getHolder().setFixedSize(width, height);
	}
}
