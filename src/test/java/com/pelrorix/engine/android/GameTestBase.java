/*
 * Shared Robolectric base for the game tests. It resets the app's static singletons, clears the
 * network and starts MainActivity, while shadow classes replace the engine's native methods so
 * that each call is appended to the static engine list as one space-joined string. Tests read that
 * list, and loadedData for file loads, to see exactly what crossed into the engine. startGame must
 * run before a test uses game; freshApp alone serves tests that build their own activities.
 * Bitmap565 lets the renderer's RGB_565 screenshots pass through buffers.
 */
package com.pelrorix.engine.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.deltadna.android.sdk.DDNA;
import com.telvator.bfglib.bfgTestSupport;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

// Starts the game behind GameApplication's signature check; the shadows record what reaches the engine's native methods
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameTestBase.Ndk.class, GameTestBase.View.class, GameTestBase.Renderer.class, GameTestBase.Utils.class, GameTestBase.Bitmap565.class})
public abstract class GameTestBase {
	// Every shadowed native call appends here in call order; the list is static and shared, so
	// freshApp and the tests clear it before the calls they compare.
	static final List<String> engine = new ArrayList<>();
	// Last array passed to nativeSetLoadFileInfo, kept whole because the engine list holds only
	// its size.
	static byte[] loadedData;

	// Controller of the activity from the latest startGame, used by tests to pause, resume or
	// destroy it.
	static ActivityController<MainActivity> game;

	static MainActivity startGame() {
		freshApp();
		game = Robolectric.buildActivity(MainActivity.class).setup();
		// Posted main-looper work runs before settle, and settle's checked exceptions are rethrown
		// unchecked so callers need not declare them.
		idle();
		try { bfgTestSupport.settle(game.get()); } catch (Exception e) { throw new RuntimeException(e); }
		return game.get();
	}

	// the game starts offline, so the publisher library and the analytics reach no outside host (server time, GDN pages, uploads)
	static void online(boolean online) {
		// Null clears the active network so connectivity checks see no connection; true installs a
		// connected Wi-Fi NetworkInfo.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	static void freshApp() {
		engine.clear();
		// the library and the analytics keep their state in statics: start them afresh for each test's application
		try { bfgTestSupport.restart(); } catch (Exception e) { throw new RuntimeException(e); }
		// Nulling the cached singletons makes sharedInstance and the analytics build new ones
		// against this test's Application instead of an earlier one.
		ReflectionHelpers.setStaticField(PelrorixReporting.class, "_sharedInstance", null);
		ReflectionHelpers.setStaticField(DDNA.class, "sInstance", null);
		new ProjectVersionHelper();	// what GameApplication.onCreate does after the check
		online(false);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Joins the messages logged under tag, one per line, so tests can search them with contains.
	static String log(String tag) {
		StringBuilder s = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) s.append(item.msg).append('\n');
		return s.toString();
	}

	// Joins the arguments' string forms with single spaces, e.g. add("input", 10.0f, 20.0f, 0, 1,
	// 0) records "input 10.0 20.0 0 1 0".
	static void add(Object... args) {
		StringBuilder s = new StringBuilder();
		for (Object a : args) s.append(s.length() > 0 ? " " : "").append(a);
		engine.add(s.toString());
	}

	// Each method here replaces the native method of the same signature and records its arguments
	// instead of calling into the engine.
	@Implements(value = NdkBundle.class, isInAndroidSdk = false)
	public static class Ndk {
		@Implementation protected static void nativeSetArchivePath(String path) { add("archive", path); }
		@Implementation protected static void nativeFolder(String folder) { add("folder", folder); }
		/**
		 * Only whether an AssetManager arrived is recorded, as true or false.
		 */
		@Implementation protected static void nativeAsset(AssetManager am) { add("asset", am != null); }
		@Implementation protected static void nativeGetDeviceLang(String lang) { add("lang", lang); }
	}

	@Implements(value = DemoGLSurfaceView.class, isInAndroidSdk = false)
	public static class View extends ShadowGLSurfaceView {
		@Implementation protected static void AndroidInput(float x, float y, int action, int count, int id) { add("input", x, y, action, count, id); }
		@Implementation protected static void sendPinchInput(float d, float mx, float my, float x0, float y0, float x1, float y1) { add("pinch", d, mx, my, x0, y0, x1, y1); }
	}

	@Implements(value = AndroidRenderer.class, isInAndroidSdk = false)
	public static class Renderer {
		@Implementation protected static void nativeResize(int w, int h) { add("resize", w, h); }
	}

	@Implements(value = EUtils.class, isInAndroidSdk = false)
	public static class Utils {
		/**
		 * Keeps the array for content checks but records only the size, so a failed load shows as
		 * "file 0".
		 */
		@Implementation protected static void nativeSetLoadFileInfo(byte[] data, int size) { loadedData = data; add("file", size); }
		@Implementation protected static void nativeGetFdInfo(long offset, long length) { add("fd", offset, length); }
	}

	// Robolectric's legacy bitmaps copy only 4-byte pixels to and from buffers; the renderer's screenshot copies RGB_565 ones
	@Implements(Bitmap.class)
	public static class Bitmap565 extends ShadowLegacyBitmap {
		@RealObject Bitmap bitmap;

		/**
		 * Packs each pixel, row by row, into the top 5 red, 6 green and 5 blue bits; e.g.
		 * 0xFFFF8000 gives 0xF800 | 0x0400 | 0 = 0xFC00, and other configs go to the usual shadow.
		 */
		@Implementation protected void copyPixelsToBuffer(Buffer dst) {
			if (bitmap.getConfig() != Bitmap.Config.RGB_565) { super.copyPixelsToBuffer(dst); return; }
			for (int y = 0; y < bitmap.getHeight(); y++)
				for (int x = 0; x < bitmap.getWidth(); x++) {
					int c = getPixel(x, y);
					((ShortBuffer) dst).put((short) (((c >> 8) & 0xf800) | ((c >> 5) & 0x7e0) | ((c >> 3) & 0x1f)));
				}
		}

		/**
		 * Reverses the packing by moving each field back to the top of its byte with low bits
		 * zero; 0xFC00 comes back as rgb(0xF8, 0x80, 0x00), and the masks drop the sign bits of
		 * the short that ShortBuffer.get returns.
		 */
		@Implementation protected void copyPixelsFromBuffer(Buffer src) {
			if (bitmap.getConfig() != Bitmap.Config.RGB_565) { super.copyPixelsFromBuffer(src); return; }
			for (int y = 0; y < bitmap.getHeight(); y++)
				for (int x = 0; x < bitmap.getWidth(); x++) {
					int v = ((ShortBuffer) src).get();
					setPixel(x, y, Color.rgb((v >> 8) & 0xf8, (v >> 3) & 0xfc, (v << 3) & 0xf8));
				}
		}
	}
}
