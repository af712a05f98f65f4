/*
 * Activity that loads the native Getaway library once, at class initialization.
 */
package com.garratro.Getaway;

import com.lorvibex.fuse.Fuse;

public class Getaway extends Fuse
{
	static {
		System.loadLibrary("Getaway");
	}
}
