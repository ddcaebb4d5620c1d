package com.hg.android.cocos2dx.hgutil;

import android.media.MediaPlayer;

/**
 * Tells the native audio player behind nativePtr when its MediaPlayer completes or fails.
 */
public class MediaPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private final long nativePtr;

	public MediaPlayerListener(long nativePtr)
	{
		this.nativePtr = nativePtr;
	}

	@Override
	public void onCompletion(MediaPlayer player)
	{
		jniFireOnCompletion(nativePtr);
	}

	/**Returns true, so the player does not also report completion after an error.*/
	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		jniFireOnError(nativePtr, what, extra);
		return true;
	}

	/**
	 * These are implemented on the native side. Renaming them or changing their signatures breaks
	 * the JNI binding.
	 */
	private static native void jniFireOnCompletion(long nativePtr);

	private static native void jniFireOnError(long nativePtr, int what, int extra);
}
