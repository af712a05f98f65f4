/*
 * Activity that hands its lifecycle to one MainTask: onCreate builds it and shows its view, pause
 * and resume are forwarded to it, and destroy tells native code to leave before the process ends.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.os.Bundle;

public class Fuse extends Activity
{
   static final boolean mDebug = false;
   static final String LOG_TAG = "Fuse";
   
   private MainTask        mMainTask = null;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      System.gc();
      
      mMainTask = new MainTask(this, this.getPackageCodePath());
      setContentView(mMainTask.GetView());
   }
   
   @Override 
   protected void onPause() {
      super.onPause();
      if (mMainTask != null) {
          mMainTask.onPause(true);
      }
   }

   @Override 
   protected void onResume() {
      super.onResume();
      if (mMainTask != null) {
          mMainTask.onResume();
      }
      System.gc();
   }

   @Override 
   protected void onDestroy() {
      super.onDestroy();
      if (mMainTask != null) {
    	  mMainTask.onLeave();
      }
      // Ending the process also stops the render thread and native code, so a relaunch starts from
      // nothing.
      System.exit(0);
   }
}
