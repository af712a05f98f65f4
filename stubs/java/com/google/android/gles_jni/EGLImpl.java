/*
 * Stand-in for the device's EGL driver, which the JVM lacks. It goes ahead of android-all's class of
 * this name, whose methods are native, on the class path of Robolectric runs. One display with the
 * configs below; contexts, window surfaces and what is current on each thread are kept as EGL says,
 * and nothing is drawn: a swap waits about one 60 Hz frame, as a display does.
 */
package com.google.android.gles_jni;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	/** A row of CONFIGS in this order: sizes first, which match when at least as asked, then exact values. */
	private static final int[] ATTRIBUTES = {EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE, EGL_DEPTH_SIZE,
			EGL_STENCIL_SIZE, EGL_SAMPLE_BUFFERS, EGL_CONFIG_ID, EGL_CONFIG_CAVEAT, EGL_NATIVE_RENDERABLE};
	private static final int SIZES = 7;
	private static final int ID = 7;
	private static final int[][] CONFIGS = {
		{5, 6, 5, 0, 16, 0, 0, 1, EGL_NONE, 1},
		{8, 8, 8, 0, 0, 0, 0, 2, EGL_NONE, 0},
		{8, 8, 8, 8, 24, 8, 0, 3, EGL_NONE, 0},
		{8, 8, 8, 0, 24, 8, 1, 4, EGL_NONE, 0},
		{8, 8, 8, 0, 24, 8, 0, 5, EGL_SLOW_CONFIG, 0},
		{8, 8, 8, 0, 24, 8, 0, 6, EGL_NONE, 0},
		{8, 8, 8, 0, 24, 8, 0, 7, EGL_NONE, 1},
	};
	private static final long FRAME_MILLIS = 16;
	private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);

	private boolean mInitialized;
	private long mLastHandle = 1;
	/** The display's contexts and surfaces, until they are destroyed or the display is terminated. */
	private final Set<Object> mLive = new HashSet<>();
	private final ThreadLocal<EGLContextImpl> mCurrent = new ThreadLocal<>();
	private final ThreadLocal<Integer> mError = ThreadLocal.withInitial(() -> EGL_SUCCESS);

	/** A test's own call: the device loses every context, as after a power event. */
	public synchronized void loseContexts() {
		for (Object o : mLive) {
			if (o instanceof EGLContextImpl) ((EGLContextImpl) o).mLost = true;
		}
	}

	private boolean fail(int error) {
		mError.set(error);
		return false;
	}

	private boolean ready(EGLDisplay display) {
		if (display != DISPLAY) return fail(EGL_BAD_DISPLAY);
		if (!mInitialized) return fail(EGL_NOT_INITIALIZED);
		mError.set(EGL_SUCCESS);
		return true;
	}

	private static int column(int attribute) {
		for (int i = 0; i < ATTRIBUTES.length; i++) {
			if (ATTRIBUTES[i] == attribute) return i;
		}
		return -1;
	}

	private static int[] row(EGLConfig config) {
		return CONFIGS[(int) ((EGLConfigImpl) config).get() - 1];
	}

	private static boolean matches(int[] row, int[] attributes) {
		for (int i = 0; attributes != null && attributes[i] != EGL_NONE; i += 2) {
			int c = column(attributes[i]);
			if (c < SIZES ? row[c] < attributes[i + 1] : row[c] != attributes[i + 1]) return false;
		}
		return true;
	}

	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return nativeDisplay == EGL_DEFAULT_DISPLAY ? DISPLAY : EGL_NO_DISPLAY;
	}

	public synchronized boolean eglInitialize(EGLDisplay display, int[] version) {
		if (display != DISPLAY) return fail(EGL_BAD_DISPLAY);
		mInitialized = true;
		version[0] = 1;
		version[1] = 4;
		return true;
	}

	public synchronized boolean eglTerminate(EGLDisplay display) {
		if (display != DISPLAY) return fail(EGL_BAD_DISPLAY);
		mInitialized = false;
		// Drops every context and surface at once, current ones too; EGL only marks current ones
		// for deletion until they are released.
		mLive.clear();
		return true;
	}

	public synchronized boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
		if (!ready(display)) return false;
		for (int i = 0; attributes != null && attributes[i] != EGL_NONE; i += 2) {
			// Any attribute outside ATTRIBUTES fails with EGL_BAD_ATTRIBUTE, EGL_RENDERABLE_TYPE
			// included, where EGL accepts every attribute it defines.
			if (column(attributes[i]) < 0) return fail(EGL_BAD_ATTRIBUTE);
		}
		int found = 0;
		// Matches come back in table order, not in EGL's sorted order.
		for (int[] row : CONFIGS) {
			if (matches(row, attributes) && (configs == null || found < size)) {
				if (configs != null) configs[found] = new EGLConfigImpl(row[ID]);
				found++;
			}
		}
		count[0] = found;
		return true;
	}

	public synchronized boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		if (!ready(display)) return false;
		int c = column(attribute);
		if (c < 0) return fail(EGL_BAD_ATTRIBUTE);
		value[0] = row(config)[c];
		return true;
	}

	public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) {
		if (!ready(display)) return EGL_NO_CONTEXT;
		EGLContextImpl context = new EGLContextImpl(++mLastHandle);
		context.mConfigId = row(config)[ID];
		mLive.add(context);
		return context;
	}

	public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) {
		if (!ready(display)) return EGL_NO_SURFACE;
		EGLSurface surface = new EGLSurfaceImpl(++mLastHandle);
		mLive.add(surface);
		return surface;
	}

	public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		if (!ready(display)) return false;
		EGLContextImpl next = null;
		if (context == EGL_NO_CONTEXT) {
			if (draw != EGL_NO_SURFACE || read != EGL_NO_SURFACE) return fail(EGL_BAD_MATCH);
		} else {
			next = (EGLContextImpl) context;
			if (!mLive.contains(next)) return fail(EGL_BAD_CONTEXT);
			if (!mLive.contains(draw) || !mLive.contains(read)) return fail(EGL_BAD_SURFACE);
			if (next.mThread != null && next.mThread != Thread.currentThread()) return fail(EGL_BAD_ACCESS);
			if (next.mLost) return fail(EGL11.EGL_CONTEXT_LOST);
			next.mThread = Thread.currentThread();
			next.mDraw = draw;
		}
		EGLContextImpl previous = mCurrent.get();
		if (previous != null && previous != next) previous.mThread = null;
		mCurrent.set(next);
		return true;
	}

	public EGLContext eglGetCurrentContext() {
		EGLContextImpl context = mCurrent.get();
		return context == null ? EGL_NO_CONTEXT : context;
	}

	public synchronized boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		if (!ready(display)) return false;
		if (!mLive.contains(context)) return fail(EGL_BAD_CONTEXT);
		// Only EGL_CONFIG_ID is answered; EGL also answers EGL_RENDER_BUFFER.
		if (attribute != EGL_CONFIG_ID) return fail(EGL_BAD_ATTRIBUTE);
		value[0] = ((EGLContextImpl) context).mConfigId;
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		try {
			Thread.sleep(FRAME_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (this) {
			if (!ready(display)) return false;
			EGLContextImpl context = mCurrent.get();
			if (context == null || context.mDraw != surface || !mLive.contains(surface)) return fail(EGL_BAD_SURFACE);
			return !context.mLost || fail(EGL11.EGL_CONTEXT_LOST);
		}
	}

	public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		// Removes the surface at once even when it is current, where EGL waits until it is no
		// longer current; eglDestroyContext does the same with contexts.
		return ready(display) && (mLive.remove(surface) || fail(EGL_BAD_SURFACE));
	}

	public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return ready(display) && (mLive.remove(context) || fail(EGL_BAD_CONTEXT));
	}

	public int eglGetError() {
		int error = mError.get();
		mError.set(EGL_SUCCESS);
		return error;
	}

	// Nothing in the game calls the rest.
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
		// Throws here, like each method below, where Android's class calls the driver.
		throw new UnsupportedOperationException();
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
		throw new UnsupportedOperationException();
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) {
		throw new UnsupportedOperationException();
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
		throw new UnsupportedOperationException();
	}

	public EGLDisplay eglGetCurrentDisplay() {
		throw new UnsupportedOperationException();
	}

	public EGLSurface eglGetCurrentSurface(int readdraw) {
		throw new UnsupportedOperationException();
	}

	public String eglQueryString(EGLDisplay display, int name) {
		throw new UnsupportedOperationException();
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		throw new UnsupportedOperationException();
	}

	public boolean eglReleaseThread() {
		throw new UnsupportedOperationException();
	}

	public boolean eglWaitGL() {
		throw new UnsupportedOperationException();
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		throw new UnsupportedOperationException();
	}
}
