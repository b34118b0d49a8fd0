package com.pelrorix.engine.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class CustomGLSurfaceView extends GLSurfaceView {
	
	public CustomGLSurfaceView(Context context) {
		super(context);
	}
}
