/*
 * The start. Getaway runs in its host, Robolectric, and this does the host's part and no more: it
 * launches the manifest's launcher activity, gives its render surface a window surface at the view's
 * size (Robolectric's SurfaceView calls neither surfaceCreated nor surfaceChanged), lets the engine
 * draw, presses Back, waits until the activity is finishing and prints the engine's record. It never
 * destroys the activity: Fuse.onDestroy ends the process.
 * Run with: mvn test -Dtest=GetawayLauncher
 */
package com.garratro.Getaway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class GetawayLauncher {
	/** The engine stand-in's record of its calls; the build names it. */
	public static final Path RECORD = Paths.get(System.getenv("GETAWAY_RECORD"));

	@Test
	public void start() throws Exception {
		Files.deleteIfExists(RECORD);
		Activity activity = launch().get();
		SurfaceView view = renderSurface(activity);
		giveSurface(view);
		Thread.sleep(1000);
		press(activity, KeyEvent.KEYCODE_BACK);
		await(activity::isFinishing);
		System.out.print(record());
		System.out.println("activity finishing: " + activity.isFinishing());
	}

	/** Launches the activity that the manifest names for the launcher, and shows it. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	public static SurfaceView renderSurface(Activity activity) {
		return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The window's part: a surface at the view's size. */
	public static void giveSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGB_565, view.getWidth(), view.getHeight());
		}
	}

	/** Presses and releases a key, as the device's keys reach the window. */
	public static void press(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Waits up to five seconds for the condition. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
	}

	public static String record() {
		try {
			return new String(Files.readAllBytes(RECORD));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
