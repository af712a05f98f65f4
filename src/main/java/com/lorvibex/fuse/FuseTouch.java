/*
 * Picks a touch handler by platform level and passes touch and trackball input to native code as
 * packed integers. getInstance first tells native code which mode applies, by a call whose last
 * argument is 0 or 1 with everything else zero, then returns that mode's lazily built singleton.
 * The older handler sends one record per event, while the newer one sends one record per pointer
 * on moves.
 */
package com.lorvibex.fuse;

import android.os.Build;
import android.view.MotionEvent;

abstract class FuseTouch {
    public static FuseTouch getInstance() {
    	FuseTouch i = null;
    	
    	// Build.VERSION.SDK is a string, so it is parsed before the comparison.
    	if(Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.ECLAIR) {
        	FuseOnTouch(0, 0, 0, 0);
            i = PreEclair.Holder.sInstance;
        } else {
        	FuseOnTouch(0, 0, 0, 1);
            i = EclairAndBeyond.Holder.sInstance;
        }
    	
    	return i;
    }

    public abstract boolean onTouchEvent(MotionEvent event);
    public abstract boolean onTrackballEvent(int x, int y);

    /**
     * The last argument is 1 when a record comes from the multi-touch handler and 0 otherwise,
     * trackball included.
     */
    private static native void FuseOnTouch(int flags, int x, int y, int multiTouch);
    
    private static class PreEclair extends FuseTouch {
    	private static class Holder {
            private static final PreEclair sInstance = new PreEclair();
    	}

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int flags = event.getAction();
            int x = (int)event.getX();
            int y = (int)event.getY();
        	// The action's pointer bits are moved up by 8 so they sit clear of the action code in
        	// the low byte.
        	FuseOnTouch(((flags&MotionEvent.ACTION_POINTER_ID_MASK)<<8) | (flags&MotionEvent.ACTION_MASK), x, y, 0);
            return true;
        }

        @Override
        public boolean onTrackballEvent(int x, int y) {
            // trackball flag with a move action
            FuseOnTouch(0x40000000 | MotionEvent.ACTION_MOVE, x, y, 0);
            return true;
        }
     }

    private static class EclairAndBeyond extends FuseTouch {
    	private static class Holder {
            private static final EclairAndBeyond sInstance = new EclairAndBeyond();
    	}

        @Override
        public boolean onTouchEvent(MotionEvent event) {
        	// Actions below ACTION_POINTER_1_DOWN are the plain ones (down, up, move, cancel,
        	// outside); a move sends one record per pointer, the rest only pointer 0.
        	int count = 1;
        	int flags = event.getAction();			// flag = [ACTION][POINTER ID]

        	if (flags < MotionEvent.ACTION_POINTER_1_DOWN) {
	        	if (flags == MotionEvent.ACTION_MOVE) {
	        		count = event.getPointerCount();
	        	}
	        	
	        	for (int i=0; i<count; i++) {
		            flags = event.getAction();			// flag = [ACTION][POINTER ID]
	        		int id = event.getPointerId(i);
		            int x = (int)event.getX(i);
		            int y = (int)event.getY(i);
		            // Pointer id goes in bits 16 and up, action in the low byte, e.g. id 1 moving
		            // gives (1<<16)|2 = 65538.
		            FuseOnTouch((id << 16) | (flags&MotionEvent.ACTION_MASK), x, y, 1);
	        	}
        	} else {
	            // The action's pointer bits give the index of the pointer that went down or up,
	            // used to read its position.
	            int x = (int)event.getX((flags&MotionEvent.ACTION_POINTER_ID_MASK)>>MotionEvent.ACTION_POINTER_ID_SHIFT);
	            int y = (int)event.getY((flags&MotionEvent.ACTION_POINTER_ID_MASK)>>MotionEvent.ACTION_POINTER_ID_SHIFT);
	            FuseOnTouch(((flags&MotionEvent.ACTION_POINTER_ID_MASK)<<8) | (flags&MotionEvent.ACTION_MASK), x, y, 1);
        	}

            return true;
        }

        @Override
        public boolean onTrackballEvent(int x, int y) {
            // trackball flag with a move action
            FuseOnTouch(0x40000000 | MotionEvent.ACTION_MOVE, x, y, 0);
            return true;
        }
    }
}
