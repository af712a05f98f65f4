/*
 * Wraps EGL setup for one SurfaceHolder: create picks a config, makes a context and binds a window
 * surface, Activate(false) drops the surface but keeps the context, Activate(true) rebuilds it,
 * swap presents frames and end releases everything. Activate and end do nothing until create has
 * set mEgl, and swap does nothing while there is no surface.
 */
package com.lorvibex.fuse;

import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class FuseEgl 
{
   static final boolean mDebug = false;
   static final String LOG_TAG = "FuseEgl";
   
   private SurfaceHolder   mSurfaceHolder;
   
   private EGL10           mEgl = null;
   private EGLConfig       mEglConfig = null;
   private EGLSurface      mEglSurface;
   private EGLDisplay      mEglDisplay;
   private EGLContext      mEglContext;

   public FuseEgl(SurfaceHolder holder) {
	   mSurfaceHolder = holder;
   }
   
   public void Activate(boolean start) {
	   ActivateEgl(start);
   }
   
   public void create(int[] userconfig) {
	   createEgl(userconfig);
   }

   public void end() {
	   endEgl();
   }
   
   /**
    * Returns false only when the swap leaves a lost-context error; any other error, or having no
    * surface, counts as success.
    */
   public boolean swap() {
	   if (mEglSurface != null) {
		   mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
		   if (mEgl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
			   Log.e(LOG_TAG, "Error Contextlost");
			   return false;
		   }
	   }
	   return true;
   }
   
   /**
    * Chooses the config in up to three stages: the caller's attribute list, then a scan of the
    * configs, then a fixed 5-6-5 colour, 16-bit depth spec; the process exits if even that matches
    * nothing.
    */
   void createEgl(int[] userconfig)  {
	   mEgl = (EGL10) EGLContext.getEGL();
	   EGL10 egl = mEgl;
	   mEglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	   EGLDisplay dpy = mEglDisplay;
	   int[] version = new int[2];
	   egl.eglInitialize(dpy, version);

	   int[] num_config = new int[1];

	   int[] value = new int[1];
	   int i, bestindex = -1;

	   // Count-only query with no output array, used to size configList.
	   egl.eglChooseConfig(dpy, null, null, 1, num_config);
	   EGLConfig[] configList = new EGLConfig[num_config[0]];

	   mEglConfig = null;
	   if (userconfig != null) {
		   // Only the first match of the caller's list is used.
		   egl.eglChooseConfig(dpy, userconfig, configList, 1, num_config);
		   if (num_config[0] > 0) {
			   mEglConfig = configList[0];
		   }
	   }
	   
	   if (mEglConfig == null) {
		   // The loop remembers every config that passes the four filters and stops at the first
		   // passing one that is not natively renderable; otherwise the last passing config wins,
		   // e.g. passing configs 2 and 5 both natively renderable give 5, but if 2 is not, 2 is
		   // taken.
		   egl.eglChooseConfig(dpy, null, configList, configList.length, num_config);
		   // prefer a config with depth, no alpha, no multisampling and no slow caveat
		   for (i = 0; i < num_config[0]; i++) {
			   egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_DEPTH_SIZE, value);
			   if (value[0] == 0) continue;
			   egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_ALPHA_SIZE, value);
			   if (value[0] > 0) continue;
			   egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_SAMPLE_BUFFERS, value);
			   if (value[0] > 0) continue;
			   egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_CONFIG_CAVEAT, value);
			   if (value[0] == EGL10.EGL_SLOW_CONFIG) continue;
			   bestindex = i;
			   egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_NATIVE_RENDERABLE, value);
			   if (value[0] == 0) {
				   break;
			   }
		   }
		   if (bestindex >= 0) {
			   mEglConfig = configList[bestindex];
		   } else {
			   // Last resort when no config passed the scan.
			   int[] configSpec2 = {
					   EGL10.EGL_RED_SIZE,   5,
					   EGL10.EGL_GREEN_SIZE, 6,
					   EGL10.EGL_BLUE_SIZE,  5,
					   EGL10.EGL_ALPHA_SIZE, 0,
					   EGL10.EGL_DEPTH_SIZE, 16,
					   EGL10.EGL_STENCIL_SIZE, 0,
					   EGL10.EGL_NONE
			   };
			   egl.eglChooseConfig(dpy, configSpec2, configList, 1, num_config);
			   if (num_config[0] == 0) {
				   Log.e(LOG_TAG, "eglChooseConfig failed");
				   System.exit(1);
			   }
			   mEglConfig = configList[0];
		   }
	   }

	   // Clearing the surface makes ActivateEgl skip its teardown and only create and bind a new
	   // surface.
	   mEglSurface = null;
	   // The context shares with no other context and takes no attributes.
	   mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
	   ActivateEgl(true);
   }

   /**
    * With start true, any old surface is unbound and destroyed, then a new one is made for the
    * holder and made current, and a failed bind exits the process; with start false, the surface
    * is unbound and destroyed while the context stays for a later start.
    */
   void ActivateEgl(boolean start)  {
	   if (mEgl == null) return;

	   if (start) {
		   EGL10 egl = mEgl;
		   if (mEglSurface != null) {
			   // Unbind first so the surface is not current when destroyed.
			   egl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			   egl.eglDestroySurface(mEglDisplay, mEglSurface);
		   }
		   mEglSurface = egl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurfaceHolder, null);
		   if(!egl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
			   Log.e(LOG_TAG, "eglMakeCurrent failed: ctx=" + mEglContext + "surf=" + mEglSurface);
			   System.exit(1);
		   }
		   System.gc();
	   } else {
		   if (mEglSurface != null) {
			   mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			   mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			   mEglSurface = null;
		   }
	   }
   }

   /**
    * Releases in reverse order of creation, surface, then context, then display, nulling each so a
    * second call skips it.
    */
   void endEgl() {
	   if (mEgl == null) return;

	   if (mEglSurface != null) {
		   mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		   mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
		   mEglSurface = null;
	   }
	   if (mEglContext != null) {
		   mEgl.eglDestroyContext(mEglDisplay, mEglContext);
		   mEglContext = null;
	   }
	   if (mEglDisplay != null) {
		   mEgl.eglTerminate(mEglDisplay);
		   mEglDisplay = null;
	   }
   }
}
