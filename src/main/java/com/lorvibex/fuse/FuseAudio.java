/*
 * Wraps the system AudioManager, fetched once at construction; IsStarted reports isMusicActive,
 * which the system sets while anything plays on the music stream.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Native code plays the game's sound on the music stream; nothing on the Java side starts it.
 */
public class FuseAudio {
	private AudioManager mAudioManager;

	public FuseAudio(Activity context) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * True while the game's sound plays.
	 */
	public boolean IsStarted() {
		return mAudioManager.isMusicActive();
	}
}
