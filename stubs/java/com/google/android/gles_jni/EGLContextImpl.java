/*
 * Stand-in for android-all's class of this name, whose constructor builds a GLImpl that needs native
 * code: a context of the EGL stand-in (EGLImpl), which draws nothing and so has no GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	final long mEGLContext;
	int mConfigId;
	/** The thread it is current on, and its draw surface there. */
	Thread mThread;
	EGLSurface mDraw;
	boolean mLost;

	public EGLContextImpl(long context) {
		mEGLContext = context;
	}

	@Override
	public GL getGL() {
		// Null here; Android's class returns the GLImpl its constructor builds.
		return null;
	}
}
