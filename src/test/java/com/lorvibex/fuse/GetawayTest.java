/*
 * Launches Getaway's activity under Robolectric, feeds it surfaces, touches, keys, trackball
 * moves, lifecycle steps and sensor events, and checks the lines the engine wrote to RECORD, which
 * each test starts without. Most tests go through startGame, which gives the render surface a
 * window surface and waits for MainTask.mSendInput. They finish through end, which presses Back
 * and waits for the activity to finish, so the record holds the engine's exit. The EGL tests call
 * the task's CreateEGL on the test thread and read the shared EGL object directly. Private fields
 * are read by reflection, naming the class that declares each.
 */
package com.lorvibex.fuse;

import static com.garratro.Getaway.GetawayLauncher.RECORD;
import static com.garratro.Getaway.GetawayLauncher.await;
import static com.garratro.Getaway.GetawayLauncher.giveSurface;
import static com.garratro.Getaway.GetawayLauncher.launch;
import static com.garratro.Getaway.GetawayLauncher.press;
import static com.garratro.Getaway.GetawayLauncher.record;
import static com.garratro.Getaway.GetawayLauncher.renderSurface;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives Getaway's activity and render surface as Robolectric hosts them and reads what reached the
 * engine in the engine stand-in's record. Each test ends its render thread, so the next one can take
 * the EGL semaphore, and none destroys an activity: Fuse.onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class GetawayTest {
	static {
		// Tasks built here on a plain activity need the engine that Getaway loads.
		System.loadLibrary("Getaway");
	}

	/**
	 * The object EGLContext.getEGL returns; assertEglEnded and chosenConfig query it, and
	 * aLostContextEndsTheGame calls its loseContexts by reflection, since EGL10 declares no such
	 * method.
	 */
	private static final EGL10 EGL = (EGL10) EGLContext.getEGL();

	@Before
	public void clearRecord() throws Exception {
		// With the file gone, record() throws UncheckedIOException until the engine writes it, and
		// no test sees lines from an earlier one.
		Files.deleteIfExists(RECORD);
	}

	@Test
	public void launchStartsTheEngineAndItsExitEndsTheGame() throws Exception {
		Activity activity = startGame().get();
		SurfaceView view = renderSurface(activity);
		// The window must keep the screen on while the game runs.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(view instanceof MainTask.RenderSurface);
		assertEquals("Getaway", activity.getString(com.garratro.Getaway.R.string.app_name));
		// The record opens with this touch call, ahead of FuseOnInit; its last field is 1 here and
		// 0 when the SDK is faked as 4.
		assertTrue(record().startsWith("FuseOnTouch 0 0 0 1\n"));
		// Init gets the task, sensor, utils and audio objects in that order; \w+ matches the hash
		// after each @.
		assertTrue(line("FuseOnInit").matches("FuseOnInit com.lorvibex.fuse.MainTask@\\w+ com.lorvibex.fuse.FuseSensor@\\w+"
				+ " com.lorvibex.fuse.FuseUtils@\\w+ com.lorvibex.fuse.FuseAudio@\\w+"));
		// Split on spaces: field 1 is the path given to MainTask, which must be a real file here;
		// 2 is the files directory with a trailing slash; 5 to 7 are the platform name and the
		// view's size in pixels; 3 and 4 are not checked.
		String[] create = line("FuseOnCreate").split(" ");
		assertTrue(new File(create[1]).isFile());
		assertEquals(activity.getFilesDir().getAbsolutePath() + "/", create[2]);
		assertEquals("Android " + view.getWidth() + " " + view.getHeight(), create[5] + " " + create[6] + " " + create[7]);

		Thread.sleep(100); // lets the engine draw
		end(activity);
		assertTrue(activity.isFinishing());
		// (?s) lets .* cross lines: at least one FuseOnDraw x<count> line before the Back release
		// FuseOnInput 4 0, at most one more count after it, and the record ending in FuseOnDraw ->
		// 2, a line the lost-context test must not get.
		assertTrue(record().matches("(?s).*\nFuseOnDraw x\\d+\n.*FuseOnInput 4 0\n(FuseOnDraw x\\d+\n)?FuseOnDraw -> 2\n"));
		assertEglEnded();
	}

	@Test
	public void inputWaitsForTheEngine() throws Exception {
		Activity activity = launch().get();
		SurfaceView view = renderSurface(activity);
		// Without a surface the engine is not started: touch and trackball go unhandled, Back is
		// still consumed in both directions, and sendKeyEvent returns 0, yet none of them is
		// recorded.
		assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, task(activity).sendKeyEvent(KeyEvent.KEYCODE_A, true));
		assertFalse(view.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0)));
		((ViewGroup) view.getParent()).removeView(view);
		// split drops the trailing empty string, so 2 means just the opening touch line and
		// FuseOnInit, with no FuseOnCreate.
		assertEquals("nothing but its init reached the engine", 2, record().split("\n").length);
	}

	@Test
	public void touchSendsEachPointer() throws Exception {
		Activity activity = startGame().get();
		View view = renderSurface(activity);
		// A move sends one line per pointer, with the pointer id in the high 16 bits over action
		// 2: id 0 gives 2, and id 3 gives 3 << 16 | 2 = 196610.
		assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_MOVE)));
		// Pointer down and up send only the acting pointer, index 1, at (30, 40): 1 << 16 | 5 =
		// 65541 and 1 << 16 | 6 = 65542.
		assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
		assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
		end(activity);
		assertEquals("FuseOnTouch 0 0 0 1\nFuseOnTouch 2 10 20 1\nFuseOnTouch 196610 30 40 1\n"
				+ "FuseOnTouch 65541 30 40 1\nFuseOnTouch 65542 30 40 1", calls("FuseOnTouch"));
	}

	@Test
	public void beforeEclairTouchSendsTheFirstPointer() throws Exception {
		String sdk = Build.VERSION.SDK;
		// The value is faked only across startGame, so the pre-Eclair handling seen below is
		// chosen during launch, not read per event.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		Activity activity = startGame().get();
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
		assertTrue(renderSurface(activity).onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
		end(activity);
		// With SDK 4 the opening line ends in 0, and a pointer-down sends the first pointer's (10,
		// 20), though its action still carries index 1 as 65541.
		assertEquals("FuseOnTouch 0 0 0 0\nFuseOnTouch 65541 10 20 0", calls("FuseOnTouch"));
	}

	@Test
	public void keysGoToTheEngineAndVolumeToTheSystemWhileSoundPlays() throws Exception {
		Activity activity = startGame().get();
		View view = renderSurface(activity);
		// DPAD_UP is 19: down records 19 1 and up records 19 0.
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
		// Volume up returns true while no music plays.
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		shadowOf(activity.getSystemService(AudioManager.class)).setIsMusicActive(true);
		// Once isMusicActive is true, volume keys return false and are left to the system, yet
		// each still reaches the engine, as the record's second 24 1 and its 25 0 show.
		assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
		// A direct send of KEYCODE_A (29) records 29 0 without going through the view.
		task(activity).sendKeyEvent(KeyEvent.KEYCODE_A, false);
		end(activity);
		assertEquals("FuseOnInput 19 1\nFuseOnInput 19 0\nFuseOnInput 24 1\nFuseOnInput 24 1\nFuseOnInput 25 0\n"
				+ "FuseOnInput 29 0\nFuseOnInput 4 1\nFuseOnInput 4 0", calls("FuseOnInput"));
	}

	@Test
	public void trackballMovesReachTheEngineUnhandled() throws Exception {
		Activity activity = startGame().get();
		// The move is sent but reported unhandled; the record carries x and y in 16.16 fixed
		// point, 0.5 * 65536 = 32768 and -1.25 * 65536 = -81920.
		assertFalse(renderSurface(activity).onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, -1.25f, 0)));
		end(activity);
		assertEquals("FuseOnEvent 41 32768 -81920 5", calls("FuseOnEvent"));
	}

	@Test
	public void lifecyclePausesAndResumesTheEngine() throws Exception {
		ActivityController<? extends Activity> game = launch();
		Activity activity = game.get();
		MainTask task = task(activity);
		SensorManager sensors = activity.getSystemService(SensorManager.class);
		// This pause comes before any surface, while the engine has not started, and records
		// nothing, as the final order shows.
		game.pause();
		giveSurface(renderSurface(activity));
		await(() -> task.mSendInput);
		assertTrue("a pause before the first start is ignored", task.mSendInput);
		game.resume();

		game.pause();
		// A pause after the start records FuseOnPause 1, unregisters the accelerometer and drops
		// the EGL surface, which is read here under the activity's monitor.
		await(() -> record().contains("FuseOnPause 1"));
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		synchronized (activity) {
			assertNull(surface(task));
		}
		game.resume();
		await(() -> record().contains("FuseOnResume"));
		// Resume builds a new surface and registers FuseSensor again as the only listener, and
		// FuseSensor copies the event's three values into mValues.
		assertNotNull(surface(task));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
		assertArrayEquals(new float[] {1, 2, 3}, ((FuseSensor) shadowOf(sensors).getListeners().get(0)).mValues, 0);

		// Losing focus records FuseOnPause 0 and keeps the surface, unlike a pause.
		game.windowFocusChanged(false);
		await(() -> record().contains("FuseOnPause 0"));
		synchronized (activity) {
			assertNotNull(surface(task));
		}
		game.windowFocusChanged(true);
		// calls joins lines with \n, so a result longer than one FuseOnResume means the second one
		// has arrived.
		await(() -> calls("FuseOnResume").length() > "FuseOnResume".length());
		end(activity);
		assertEquals("FuseOnPause 1\nFuseOnResume\nFuseOnPause 0\nFuseOnResume", calls("FuseOnPause|FuseOnResume"));
	}

	@Test
	public void eglTakesTheCallersConfigElseThePreferredOne() throws Exception {
		// A plain activity, not Getaway's, so the static block's loadLibrary is what supplies the
		// engine.
		MainTask task = new MainTask(Robolectric.buildActivity(Activity.class).setup().get(), "unused");
		// Only config 3 has alpha 8, so the caller's list picks it.
		assertEquals(3, chosenConfig(task, new int[] {EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_NONE}));
		// The latest that has depth and no alpha, sample buffers or slow caveat, up to the first that
		// is not native-renderable.
		assertEquals(6, chosenConfig(task, null));
		// No config has red 9 (the most is 8), so the list matches nothing and CreateEGL falls
		// back to config 6.
		assertEquals("a list that matches nothing", 6, chosenConfig(task, new int[] {EGL10.EGL_RED_SIZE, 9, EGL10.EGL_NONE}));
		task.mThread.requestExitAndWait();
	}

	@Test
	public void aLostContextEndsTheGame() throws Exception {
		Activity activity = startGame().get();
		// Marks every live context lost; the next eglSwapBuffers or eglMakeCurrent on it then
		// fails with EGL_CONTEXT_LOST.
		EGL.getClass().getMethod("loseContexts").invoke(EGL);
		await(activity::isFinishing);
		assertTrue(activity.isFinishing());
		assertEglEnded();
		// A lost context ends the game without the FuseOnDraw -> 2 line that a Back exit writes.
		assertFalse(record().contains("FuseOnDraw -> 2"));
	}

	@Test
	public void aMissingApkStopsTheStart() throws Exception {
		// Built by hand so that MainTask gets a path that does not exist; the view is set after
		// create and before the rest of the lifecycle.
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		MainTask task = new MainTask(controller.get(), "/missing/Getaway.apk");
		controller.get().setContentView(task.GetView());
		controller.start().resume().visible();
		giveSurface(task.GetView());
		// The engine's failed create finishes the activity.
		await(controller.get()::isFinishing);
		assertTrue(controller.get().isFinishing());
		assertTrue(line("FuseOnCreate").startsWith("FuseOnCreate /missing/Getaway.apk "));
		// The render thread ends on its own after the failure.
		await(() -> !task.mThread.isAlive());
		task.onLeave(); // writes the count of any frames drawn before it
		assertFalse("an engine that failed to start draws nothing", record().contains("FuseOnDraw"));
		// Input after a failed start still goes nowhere.
		assertEquals(0, task.sendKeyEvent(KeyEvent.KEYCODE_A, true));
		task.mThread.requestExitAndWait();
	}

	@Test
	public void measureRoundsOddSizesDownToEvenButNotOnX10() throws Exception {
		// Each odd size drops by one: 481x321 becomes 480x320.
		assertEquals("480x320", measured());
		// On model X10i the exact size is kept.
		ShadowBuild.setModel("X10i");
		assertEquals("481x321", measured());
	}

	private static ActivityController<? extends Activity> startGame() throws Exception {
		ActivityController<? extends Activity> game = launch();
		MainTask task = task(game.get());
		giveSurface(renderSurface(game.get()));
		// await gives up silently after five seconds, so a game that never sets mSendInput shows
		// up as a later failed assertion, not here.
		await(() -> task.mSendInput);
		return game;
	}

	/** Back ends the game: the engine asks to exit, and the activity finishes. */
	private static void end(Activity activity) throws Exception {
		press(activity, KeyEvent.KEYCODE_BACK);
		await(activity::isFinishing);
	}

	private static Object field(Object o, Class<?> type, String name) throws Exception {
		// getDeclaredField does not search superclasses, so callers pass the class that declares
		// the field, such as Fuse for an activity that extends it.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(o);
	}

	private static MainTask task(Activity activity) throws Exception {
		return (MainTask) field(activity, Fuse.class, "mMainTask");
	}

	private static Object surface(MainTask task) throws Exception {
		// The render thread's mEgl, then that FuseEgl's mEglSurface: null while paused, set while
		// resumed.
		return field(field(task.mThread, MainTask.RenderThread.class, "mEgl"), FuseEgl.class, "mEglSurface");
	}

	private static void assertEglEnded() {
		// eglChooseConfig fails with EGL_NOT_INITIALIZED once the display is terminated, so false
		// shows the game called eglTerminate; while the display is initialized, null lists succeed
		// and only count.
		assertFalse(EGL.eglChooseConfig(EGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), null, null, 0, new int[1]));
	}

	private static int chosenConfig(MainTask task, int[] attributes) {
		// CreateEGL runs on the test thread, so its context is current there and
		// eglGetCurrentContext finds it.
		assertTrue(task.CreateEGL(attributes));
		int[] id = new int[1];
		// Reads back the id of the config the context was created with.
		EGL.eglQueryContext(EGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), EGL.eglGetCurrentContext(), EGL10.EGL_CONFIG_ID, id);
		return id[0];
	}

	private static String measured() {
		MainTask task = new MainTask(Robolectric.buildActivity(Activity.class).setup().get(), "unused");
		View view = task.GetView();
		// Exact 481 by 321, so the view's own rounding alone decides the measured size.
		view.measure(View.MeasureSpec.makeMeasureSpec(481, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(321, View.MeasureSpec.EXACTLY));
		task.mThread.requestExitAndWait();
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	/** Two pointers, ids 0 and 3, at (10, 20) and (30, 40). */
	private static MotionEvent touch(int action) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Ids 0 and 3 differ from the indexes 0 and 1, so the record shows which of the two
			// MainTask sends.
			properties[i].id = 3 * i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 20 * i;
			coords[i].y = 20 + 20 * i;
		}
		// pointerCount 2, x and y precision 1, and meta, button, device, edge, source and flags
		// all 0.
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static String line(String prefix) {
		// A call that is absent gives the empty string, since splitting an empty string yields one
		// empty element.
		return calls(prefix).split("\n")[0];
	}

	/** The record's lines of the calls that the pattern names, in order. */
	private static String calls(String pattern) {
		// The pattern is grouped and followed by \b, so an alternation such as
		// FuseOnPause|FuseOnResume works and a name does not match a longer one; lines are joined
		// with \n and have no trailing newline.
		return Arrays.stream(record().split("\n")).filter(l -> l.matches("(" + pattern + ")\\b.*")).collect(Collectors.joining("\n"));
	}
}
