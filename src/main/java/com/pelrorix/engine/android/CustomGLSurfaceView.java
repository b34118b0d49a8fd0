package com.pelrorix.engine.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class CustomGLSurfaceView extends GLSurfaceView {
	
	public CustomGLSurfaceView(Context context) {
		super(context);
		// the renderer prepares a Looper on its GL thread once: keep the context, so a resume doesn't create it again
		setPreserveEGLContextOnPause(true);
	}
}
