package com.telvator.bfglib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgpurchase.bfgGoogleVerification;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgCachedQueueRunner;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Shared by the library's tests. Robolectric keeps static fields from test to test, so start() clears the
 * library's singletons (a fresh process) before it starts the library on a plain activity.
 */
public final class bfgTestSupport {
	private static final Class<?>[] SINGLETONS = { bfgManager.class, bfgSettings.class, NSNotificationCenter.class,
			bfgTimeManager.class, bfgUtils.class, bfgUDIDManager.class, bfgURLConnectionFactory.class, bfgKontagent.class,
			bfgHasOffers.class, bfgReporting.class, bfgGameReporting.class, bfgPurchase.class, bfgGoogleVerification.class,
			bfgDownload.class, bfgCachedQueueRunner.class };

	private static HttpServer events;

	public static void restart() throws Exception {
		// the last start's heartbeat threads outlive it: unregister its Kontagent, end them (a beat under way still sends)
		// and let its events end before the library is cleared; as they end, the tasks and notifications still on their
		// way can start a heartbeat again, so until none is left
		bfgKontagent.destroy();
		boolean ended;
		do {
			ended = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof HandlerThread && t.getName().equals("KT Heartbeat")) {
					((HandlerThread) t).quit();
					t.join(5000);
					ended = true;
				}
			}
			if (bfgManager.getBaseContext() != null) flushTasks();
		} while (ended);
		for (Class<?> c : SINGLETONS) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && (!f.getType().isPrimitive() || f.getType() == boolean.class)) {
					f.setAccessible(true);
					f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
				}
			}
		}
		// a device with the services app, so no start shows the missing-services dialog
		PackageInfo services = new PackageInfo();
		services.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
	}

	/**
	 * Starts offline, so the library reaches no outside host (server time, GDN pages); tests go online afterwards.
	 */
	public static Activity start() throws Exception {
		restart();
		network(-1);
		return launch();
	}

	/**
	 * Starts the library (after restart(), so a test can observe the start) and waits for the plain threads the
	 * start runs (bfgHasOffers set-up), so they end inside the test.
	 */
	public static Activity launch() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		bfgManager.initializeWithActivity(activity, null);
		idle();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(5000);
		}
		idle();
		settle(activity);
		return activity;
	}

	/**
	 * With the shipped settings the start sends a Kontagent heartbeat to each API key, queued as the start is offline.
	 * Waits until both are queued and have asked for a queue run, empties the queue, and points the events server at
	 * a local one, so that no later event leaves the machine.
	 */
	public static void settle(Context context) throws Exception {
		File queue = new File(context.getFilesDir(), "queuedCache.txt");
		await(() -> {
			try {
				return Files.readAllLines(queue.toPath()).stream().filter(l -> l.contains("/pgr/")).count() == 2;
			} catch (IOException e) {
				return false;
			}
		});
		flushTasks();
		queue.delete();
		if (events == null) events = serve(ex -> {
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		((Hashtable<String, Object>) bfgSettings.get("kontagent")).put("server", "http://127.0.0.1:" + events.getAddress().getPort());
	}

	// AsyncTasks run one after another: once a last one has posted its result, those before it have too; the queue runs
	// that the events ask for are left out
	private static void flushTasks() throws InterruptedException {
		boolean[] done = { false };
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		await(() -> done[0]);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for offline. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	public static HttpServer serve(HttpHandler handler) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Runs main-thread work until the condition holds; background threads get up to 10 s. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(25);
		}
		idle();
		assertTrue(condition.getAsBoolean());
	}
}
