/*
 * Owns the view, render thread and native bridge for the activity. The constructor registers
 * helper objects with native code and builds a RenderSurface, whose init starts a RenderThread.
 * Surface callbacks, focus changes and lifecycle calls update state under the activity's monitor;
 * the thread waits on that monitor, creates or resumes the native side and draws while a valid
 * size is present. EGL creation and buffer swaps go through the thread's FuseEgl via CreateEGL and
 * onUpdateDisplay, and input reaches native code only after creation succeeds.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.util.concurrent.Semaphore;

public class MainTask {
	   static final boolean mDebug = false;
	   static final String LOG_TAG = "FuseMainTask";
	   /**
	    * One static permit, so only one render thread in the process runs its loop at a time;
	    * another waits in run until the first releases it.
	    */
	   static final Semaphore sEglSemaphore = new Semaphore(1);   

	   SurfaceHolder			mSurfaceHolder;
	   String					mAppPath;
	   /**
	    * Set by the surface callbacks; while false the render thread stays parked.
	    */
	   boolean					mHasSurface = false; 
	   /**
	    * True once the thread has begun native creation; before that the wait loop waits for a
	    * notify instead of drawing.
	    */
	   boolean					mInit = false;
	   Activity					mContext;
	   /**
	    * Turned on only after FuseOnCreate succeeds; until then keys and touches are not passed
	    * on.
	    */
	   boolean					mSendInput = false;
	   RenderSurface 			mRenderSurface = null;
	   RenderThread 			mThread = null;
	   boolean 					mSizeChanged;
	   int 						mWidth;
	   int 						mHeight;
	   float					mfScreenX;
	   float					mfScreenY;
	   /**
	    * Field initializers run before the constructor body, so native code learns the touch mode
	    * before FuseOnInit.
	    */
	   FuseTouch 				mTouch = FuseTouch.getInstance();

	   private FuseSensor	mSensor = null;
	   private FuseUtils	mUtils = null;
	   private FuseAudio	mAudio = null;
	   
	   public MainTask(Activity context, String apppath) {
		  mContext = context;
		  mAppPath = apppath;
		  mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		  // Building the view also starts the render thread, which waits until a surface and size
		  // arrive.
		  mRenderSurface = new RenderSurface();
		  
		  mSensor = new FuseSensor(mContext);
		  mUtils  = new FuseUtils(mContext);
		  mAudio  = new FuseAudio(mContext);
		  FuseOnInit(this, mSensor, mUtils, mAudio);
	   }
	   
	   public SurfaceView GetView() {
		   return mRenderSurface;
	   }
	   
	   /**
	    * flag true is an activity pause, false a loss of focus; see RenderThread.onPause.
	    */
	   public void onPause(boolean flag) {
		   if (mSensor != null) mSensor.onPause();
		   if (mThread != null) mThread.onPause(flag);
	   }
		
	   public void onResume() {
		   if (mSensor != null) mSensor.onResume();
		   if (mThread != null) mThread.onResume(true);
	   }
		
	   public void onLeave() {
		   FuseOnLeave();
	   }
	   
	   public boolean CreateEGL(int[] userconfig) {
		   return (mThread == null?false:mThread.CreateEGL(userconfig));
	   }
	   
	   public boolean onUpdateDisplay() {
		   return (mThread == null?false:mThread.onUpdateDisplay());
	   }

	   private boolean ShouldSendInput() {
		   return mSendInput;
	   }

	   /**
	    * Returns 0 without calling native code until input is enabled; otherwise passes 1 for down
	    * and 0 for up.
	    */
	   public int sendKeyEvent(int vkey, boolean down)
	   {
		   if (!ShouldSendInput()) return 0;
		   
		   return (down?FuseOnInput(vkey, 1):FuseOnInput(vkey, 0));
	   }
		
	   private static native void FuseOnInit(Object mainTask, Object sensor, Object utils, Object audio);
	   private static native void FuseOnLeave();
	   private static native void FuseOnPause(int stopped);
	   private static native void FuseOnResume();
	   
	   private static native boolean FuseOnCreate(Object context, String apkpath, String datapath, String model, String sdk, String platform, int width, int height);
	   private static native int FuseOnDraw();
	   private static native void FuseOnResize(int width, int height);
	   private static native void FuseOnEvent(int msg, int x, int y, int param);
	   private static native int FuseOnInput(int vkey, int type);

	   class RenderThread extends Thread {
		   static final boolean mDebug = false;
		   static final String LOG_TAG = "FuseThread";
		   /**
		    * True when the next pass must bring EGL and native code up; it starts true so the
		    * first pass performs creation.
		    */
		   public boolean needStart = true;
		   
		   boolean mPaused = false;
		   boolean mResume = false;
		   boolean mFinishRequested = false;
		   /**
		    * The two pause sources are kept apart so the loop resumes only when focus and the
		    * activity are both back.
		    */
		   boolean mPausedInput = false;
		   boolean mPausedDisplay = false;
		   /**
		    * Field init runs inside RenderSurface.init after mSurfaceHolder is set, so the holder
		    * passed here is not null.
		    */
		   private FuseEgl mEgl = new FuseEgl(mSurfaceHolder);
		   
		   public RenderThread(Context context) {
		   }
		   
		   /**
		    * Only an activity pause sets needStart, which makes the loop drop the EGL surface; a
		    * focus loss alone just pauses. While needStart is still set, mPaused is left
		    * unchanged.
		    */
		   public void onPause(boolean flag) {
			   if (flag) {
				   mPausedDisplay = true;
			   } else {
				   mPausedInput = true;
			   }
			   
			   synchronized(mContext) {
				   if (!needStart) {
					   needStart = flag;
					   mPaused = true;
				   }
			   }
		   }

		   /**
		    * Wakes the thread only once both pause sources are cleared, e.g. an activity resume
		    * while focus is still missing returns early and leaves mPaused set.
		    */
		   public void onResume(boolean flag) {
			   synchronized(mContext) {
				   if (flag) {
					   mPausedDisplay = false;
				   } else {
					   mPausedInput = false;
				   }
				   if (mPausedInput || mPausedDisplay) return;
				   
				   mContext.notify();
				   mPaused = false;
				   mResume = true;
			   }
		   }
		   
		   /**
		    * Parks the thread while paused, without a surface, or with a non-positive size, unless
		    * an exit was requested.
		    */
		   private boolean needToWait() {
		    	return !mFinishRequested && (mPaused || !mHasSurface || mWidth <= 0 || mHeight <= 0);
		   }
		   
		   /**
		    * The permit is released in finally even if the thread is interrupted while waiting for
		    * it.
		    */
		   @Override
		   public void run() {
			   try {
				   sEglSemaphore.acquire();
				   guardedRun();
			   } catch (InterruptedException e) {
				   // fall thru and exit normally
			   } 
			   finally {
				   sEglSemaphore.release();
			   }
		   }

		   /**
		    * Each pass copies shared state under the monitor, then does EGL and native work
		    * outside it, so UI callbacks that take the monitor are not held up by drawing.
		    */
		   public void guardedRun() throws InterruptedException {
			   while(true) {
				   int width;
				   int height;
				   boolean sizeChanged;
				   boolean start;
				   synchronized(mContext) {
					   if (mFinishRequested) break;
					   
					   if (mPaused) {
						   // Tells native code 1 for an activity pause and 0 for a focus loss;
						   // only the former drops the surface, yet needStart is then forced true
						   // so the next pass takes the start path either way.
						   FuseOnPause(needStart?1:0);
						   if (needStart) {
							   mEgl.Activate(false);
						   }
						   needStart = true;
					   }

					   while (needToWait()) {
						   // After init the parked thread still calls FuseOnDraw about every 500
						   // ms, and a return of 2 requests exit; before init it waits for a
						   // notify.
						   if (mInit) {
							   int ret = FuseOnDraw();
							   if (ret == 2) {		//TODO: put a proper define here
								   mFinishRequested = true;
							   } else {
								   mContext.wait(500);
							   }
						   } else {
							   mContext.wait();
						   }
					   }
					   if (mFinishRequested) break;
					   // mSizeChanged is cleared with the copy so each change is handled once.
					   sizeChanged = mSizeChanged;
					   width = mWidth;
					   height = mHeight;
					   mSizeChanged = false;
					   // Taken under the lock, so a pause that comes in the start path is not lost.
					   start = needStart;
					   needStart = false;
				   }
				   
				   if (start) {
					   // Only restarts after the first one rebuild the surface here.
					   if (mInit) mEgl.Activate(true);
					   // The start path covers any pending size change, so no second rebuild
					   // follows.
					   sizeChanged = false;
					   if (!mInit) {
						   mInit = true;
						   File fileDir = mContext.getFilesDir();
					       // Native creation gets the APK path, the files directory with a
					       // trailing slash, the device model, the SDK string and the size
					       // snapshot.
					       if (!FuseOnCreate(mContext, mAppPath, fileDir.getAbsolutePath() + "/", Build.MODEL, Build.VERSION.SDK, "Android", width, height)) {
							   Log.e(LOG_TAG, "FuseOnCreate failed, aborting");
								// The loop's exit ends EGL and finishes the activity.
								break;
                           } else {
                               mSendInput = true;
                           }
					   } else if (mResume){
						   FuseOnResume();
					   }
					   mResume = false;
				   }
		           // A size change without a restart rebuilds the window surface for the new size.
		           if (sizeChanged) {
		           	   mEgl.Activate(true);
		           }
		           // draw only with a valid size; stop when native code asks to exit
		           if (width > 0 && height > 0) {
		        	   // A return of 2 ends the loop, as in the wait loop.
		        	   int ret = FuseOnDraw();
                       if (ret == 2) {		//TODO: put a proper define here
                           break;
                       }
                   }
			   }
			   
			   // An InterruptedException from a wait skips these two calls and goes straight to
			   // run's finally.
			   mEgl.end();
			   mContext.finish();
		   }
		   
		   /**
		    * Sets the finish flag and wakes the loop under the monitor, then blocks the caller
		    * until the thread ends; an interrupt during join is set again on the calling thread.
		    */
		   public void requestExitAndWait() {
			   synchronized(mContext) {
				   mFinishRequested = true;
				   mContext.notify();
			   }
			   try {
				   join();
			   } catch (InterruptedException ex) {
				   Thread.currentThread().interrupt();
			   }
		   }

		   /**
		    * Returns true whatever happened in creation; createEgl itself exits the process when
		    * no config or bind works.
		    */
		   public boolean CreateEGL(int[] userconfig)  {
	           if (mEgl == null) return false;
	           
			   mEgl.create(userconfig);
			   
			   return true;
		   }
		   
		   /**
		    * On a lost context it requests loop exit and returns false, as it does when there is
		    * no wrapper.
		    */
		   public boolean onUpdateDisplay() {
	           if (mEgl != null) {
				   if (!mEgl.swap()) {
			        	   mFinishRequested = true;
				   } else {
					   return true;
				   }
	           }
	           
	           return false;
		   }
	   }


	/**
	 * The view whose holder EGL renders into; it feeds size, surface and focus state to the render
	 * thread and routes input to native code.
	 */
	public class RenderSurface extends SurfaceView implements SurfaceHolder.Callback {
		   /**
		    * Index of "X10" in the device model, or -1 when absent; a match skips even-size
		    * rounding.
		    */
		   int m_isX10 = -1;
		   
			public RenderSurface() {
			   super(MainTask.this.mContext);
			   init();
		   }
		   
		   private void init() {
			   mSurfaceHolder = getHolder();
			   mSurfaceHolder.addCallback(this);
			   mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			   m_isX10 = Build.MODEL.indexOf("X10", 0);
			   setFocusableInTouchMode(true);
			   // The thread starts before surfaceCreated and waits on the monitor until a surface
			   // and size arrive.
			   mThread = new RenderThread(mContext);
			   mThread.start();
		   }
		   
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				synchronized(mContext) {
					mWidth = width;
					mHeight = height;
					mfScreenX = (float)mWidth / 2;
					mfScreenY = (float)mHeight / 2;
					mSizeChanged = true;
					FuseOnResize(mWidth, mHeight);
					mContext.notify();
				}
			}
			
			// SurfaceHolder.Callback
			public void surfaceCreated(SurfaceHolder holder) {
				// No notify here; the thread wakes on the surfaceChanged that follows.
				mHasSurface = true;
			}
		
			// SurfaceHolder.Callback
			public void surfaceDestroyed(SurfaceHolder holder) {
				mHasSurface = false;
			}
	
			@Override
			protected void onDetachedFromWindow() {
				super.onDetachedFromWindow();
				// Blocks until the render thread has left its loop.
				mThread.requestExitAndWait();
			}
			
			/**
			 * Odd sizes lose one pixel, e.g. 481x800 becomes 480x800, and these values also land
			 * in mWidth and mHeight.
			 */
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				mWidth = getMeasuredWidth();
				mHeight = getMeasuredHeight();
				// round odd dimensions down to even, except on X10 models
				if(m_isX10<0 && (mWidth % 2 > 0 || mHeight % 2 > 0)) {
					mWidth -= (mWidth % 2);
					mHeight -= (mHeight % 2);
					setMeasuredDimension(mWidth, mHeight);
				}
			}
			
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				// Focus changes pause or resume only the input side of the thread.
				if (!hasFocus) mThread.onPause(false);
				else mThread.onResume(false);
			}

			/**
			 * Before input is enabled, Back is consumed and other keys go unhandled. After that,
			 * every key goes to native code as down; volume keys return the default result while
			 * audio is started, and all others are reported handled.
			 */
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				boolean ret = false;
	        	if (!ShouldSendInput()) {
	                if(keyCode == KeyEvent.KEYCODE_BACK) {
		                ret = true;
		            }
	       		} else {
		            FuseOnInput(keyCode, 1);
	                if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && mAudio.IsStarted()) {
	                	ret = super.onKeyDown(keyCode, event);
	                } else {
		                ret = true;
		            }
	       		}

	       		return ret;
			}

			/**
			 * Mirrors onKeyDown, sending 0 for key up.
			 */
			public boolean onKeyUp(int keyCode, KeyEvent event) {
				boolean ret = false;
	        	if (!ShouldSendInput()) {
	                if(keyCode == KeyEvent.KEYCODE_BACK) {
		                ret = true;
		            }
	       		} else {
		            FuseOnInput(keyCode, 0);
	                if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && mAudio.IsStarted()) {
	                	ret = super.onKeyUp(keyCode, event);
	                } else {
		                ret = true;
		            }
	       		}
	       		return ret;
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
		    	// Returning false before input is enabled leaves the event unhandled.
		    	if (!ShouldSendInput()) return false;
				
				mTouch.onTouchEvent(event);
		        
		    	try {
		            // Sleeps 35 ms on the UI thread after each touch, which spaces out how fast
		            // touch events are taken in.
		            Thread.sleep(35);
		        } catch(InterruptedException e) {}
	            return true;
			}

			@Override
		    public boolean onTrackballEvent(MotionEvent event) {
		        // Offsets are scaled by 65536 and truncated, e.g. 0.5 becomes 32768 and -1.25
		        // becomes -81920.
		        int x = (int)(event.getX() * 65536.0);
		        int y = (int)(event.getY() * 65536.0);
		    	
		        if(ShouldSendInput()) FuseOnEvent(41, x, y, 5);
			    // Reports the event unhandled even when it was sent.
			    return false;
		    }
		}
}
