package com.pelrorix.engine.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Starts the game under Robolectric (not a test): SplashActivity -> MainActivity with the engine stand-in
// (libengine.so) loaded, then drives the renderer as the GL thread would and taps the screen once.
// The stand-in prints every call that reaches the engine. Run it with the README's start command.
public class GameLauncher {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Run.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void run() throws Exception {
			// GameApplication stops an app without its signature: start behind the check, as its onCreate does after it
			new ProjectVersionHelper();
			// offline, so the publisher library reaches no outside host (server time, GDN pages)
			shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			Intent next = shadowOf(splash).getNextStartedActivity();
			ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, next).setup();
			DemoGLSurfaceView view = (DemoGLSurfaceView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);

			final AndroidRenderer renderer = view.mRenderer;
			Thread glThread = new Thread(new Runnable() {
				public void run() {
					renderer.onSurfaceCreated(null, null);
					renderer.onSurfaceChanged(null, 768, 1280);
					renderer.onDrawFrame(null);
				}
			}, "GLThread");
			glThread.start();
			glThread.join();
			shadowOf(Looper.getMainLooper()).idle();

			long t = SystemClock.uptimeMillis();
			view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
			view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
			game.pause().stop().destroy();
		}
	}
}
