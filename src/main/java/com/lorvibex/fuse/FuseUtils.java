/*
 * Holds the activity passed at construction in a package-private field.
 */
package com.lorvibex.fuse;

import android.app.Activity;

/**
 * Keeps the activity for native code.
 */
public class FuseUtils {
	Activity mContext;

	public FuseUtils(Activity context) {
		mContext = context;
	}
}
