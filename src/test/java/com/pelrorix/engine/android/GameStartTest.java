/*
 * Robolectric tests of the game's start-up path and its Java-to-engine bridge. Each test starts
 * the app through GameTestBase's helpers and drives the activities, the GL surface view or its
 * renderer directly. It then compares the strings that the base class's shadows recorded in the
 * shared engine list against the exact native calls expected, in order. glView and touch are local
 * helpers for finding the surface view and building multi-pointer events. Tests that pause or
 * resume use the static game controller, which only startGame sets.
 */
package com.pelrorix.engine.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.microedition.khronos.opengles.GL10;

public class GameStartTest extends GameTestBase {

	/**
	 * Takes the first child of the activity's content frame, which these tests expect to be the
	 * DemoGLSurfaceView; any other first child would make the cast throw.
	 */
	static DemoGLSurfaceView glView(MainActivity main) {
		return (DemoGLSurfaceView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Builds one pointer per x,y pair with ids 0, 1, ..., so touch(ACTION_MOVE, 80, 100, 240, 100)
	 * gives two pointers at (80,100) and (240,100); an odd trailing value is dropped because n
	 * rounds down.
	 */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down and event time are both now; the trailing values are metaState 0, buttonState 0, x
		// and y precision 1, then deviceId, edgeFlags, source and flags all 0, in the order
		// MotionEvent.obtain takes them.
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void splashStartsTheGameAndTheEngine() {
		// Statics are reset and the network cleared before the splash runs, so no earlier test's
		// library or analytics state is seen.
		freshApp();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Robolectric records the intent the splash starts rather than launching it, and the test
		// builds MainActivity from that same intent so its extras carry over.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertSame(main, MainActivity._Instance);
		String pkg = main.getPackageName();
		// The expected native calls, in order: the expansion archive path built from the external
		// storage root and the package name, the device language, the files folder, and whether an
		// AssetManager arrived; an extra or reordered call fails the equality.
		assertEquals(Arrays.asList(
				"archive " + Environment.getExternalStorageDirectory() + "/Android/obb/" + pkg + "/main.15." + pkg + ".obb",
				"lang en", "folder " + main.getFilesDir(), "asset true"), engine);
		// the analytics started with the settings of raw/analytics
		assertTrue(log("DDNA").contains("started, events go to https://collect.deltadna.example/collect/api"));
		assertTrue(log("GameAnalytics").contains("Add design event: language:"));
	}

	@Test
	public void expansionDownloadStartsWhileTheMainFileIsMissing() throws Exception {
		freshApp();
		Application app = RuntimeEnvironment.getApplication();
		// Both the alarm receiver and the splash start ObbService while the main expansion file is
		// absent; getNextStartedService consumes each recorded start, so the second check sees a
		// new one.
		new Alarm().onReceive(app, new Intent());
		assertEquals(ObbService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(ObbService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		String pkg = app.getPackageName();
		// An empty file at the archive path is enough for the splash to start no download, so only
		// the file's presence is checked, not its contents.
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.15." + pkg + ".obb");
		obb.getParentFile().mkdirs();
		obb.createNewFile();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	@Config(qualifiers = "w640dp-h384dp-mdpi")
	public void touchesAndPinchReachTheEngine() {
		// The qualifiers give a 640x384 dp screen at mdpi, so 640x384 pixels, which the scaled
		// pinch centre below depends on.
		DemoGLSurfaceView view = glView(startGame());
		engine.clear();
		// Single-finger events arrive unscaled and with the engine's own action codes, down 0,
		// move 1 and up 2, whereas MotionEvent uses 1 for up and 2 for move.
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 25));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 15, 25));
		// Pointer index 1 shifted into the action's upper bits makes this a second finger going
		// down; it is recorded as a down (0) of id 1 at that pointer's own position (200,100) with
		// a count of 2.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		// A two-pointer move is recorded as a pinch and not as an input: d is the growth in
		// spacing, 160 - 100 = 60, and the two pointers are passed in screen coordinates while
		// only the centre is doubled.
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 100, 240, 100));
		// the first finger lifts: the one left moves under its own id
		MotionEvent.PointerProperties second = new MotionEvent.PointerProperties();
		second.id = 1;
		MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
		at.x = 250;
		at.y = 110;
		// A one-pointer move whose only pointer has id 1 at index 0 is recorded as action 1 with
		// id 1, so the id comes from the pointer properties, not from the index.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {second},
				new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0, 0, 0));
		// pinch: spacing 100 -> 160, centre (160,100) of a 640x384 screen scaled to 1280x768
		assertEquals(Arrays.asList("input 10.0 20.0 0 1 0", "input 15.0 25.0 1 1 0", "input 15.0 25.0 2 1 0",
				"input 200.0 100.0 0 2 1", "pinch 60.0 320.0 200.0 80.0 100.0 240.0 100.0", "input 250.0 110.0 1 1 1"), engine);
	}

	@Test
	public void rendererResizesLandscapeAndSavesScreenshots() throws Exception {
		MainActivity main = startGame();
		AndroidRenderer renderer = glView(main).mRenderer;
		engine.clear();
		// A portrait 480x800 surface reaches the engine as 800x480, with width and height swapped,
		// and the activity asks for sensor landscape.
		renderer.onSurfaceChanged(null, 480, 800);
		assertEquals(Arrays.asList("resize 800 480"), engine);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());

		// A GL10 proxy whose every method returns null, so onDrawFrame can make its GL calls with
		// no real context.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);
		// setScreen is called before the frame, and that frame then leaves exactly one non-empty
		// PNG under Pictures and sends a media-scan broadcast for it.
		AndroidRenderer.setScreen();
		renderer.onDrawFrame(gl);
		File[] pictures = new File(Environment.getExternalStorageDirectory(), "Pictures").listFiles();
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].getName().endsWith(".png") && pictures[0].length() > 0);
		// The scan request is the last broadcast sent, so it is read from the end of the recorded
		// list.
		Intent scan = shadowOf(main.getApplication()).getBroadcastIntents().get(shadowOf(main.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(pictures[0]), scan.getData());

		// the surface is made again on the same render thread, as after a lost GL context
		FutureTask<Void> created = new FutureTask<>(() -> {
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceCreated(gl, null);
			return null;
		});
		new Thread(created, "GLThread").start();
		created.get();
	}

	/**
	 * Observer for the notification center, which calls resumed and paused by the names registered
	 * below; each appends a marker so the order can be checked.
	 */
	public static class AppEvents {
		public final List<String> seen = new ArrayList<>();
		public void resumed(NSNotification n) { seen.add("resume"); }
		public void paused(NSNotification n) { seen.add("pause"); }
	}

	@Test
	public void pauseUnderTheGamesOwnScreenIsNotReported() {
		MainActivity main = startGame();
		AppEvents events = new AppEvents();
		NSNotificationCenter.defaultCenter().addObserver(events, "resumed", "bfg_app_resume", null);
		NSNotificationCenter.defaultCenter().addObserver(events, "paused", "bfg_app_pause", null);
		// With ActivityWillBeShown set, the pause reports nothing; idle drains posted main-looper
		// work so that a late report would still be caught.
		main.ActivityWillBeShown = true;	// e.g. the mail chooser of tell-a-friend
		game.pause();
		idle();
		assertTrue(events.seen.isEmpty());
		game.resume();
		// Resuming clears the flag, so the next pause is reported normally and the list holds the
		// resume, then the pause.
		assertFalse(main.ActivityWillBeShown);
		// the GL context outlives the pause
		assertTrue(glView(main).getPreserveEGLContextOnPause());
		game.pause();
		idle();
		assertEquals(Arrays.asList("resume", "pause"), events.seen);
	}
}
