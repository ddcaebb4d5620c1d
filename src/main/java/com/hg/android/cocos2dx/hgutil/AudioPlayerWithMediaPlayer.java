/*
 * Manages asset-backed MediaPlayer instances in a static map keyed by integer IDs. load opens the
 * asset's file descriptor and registers an entry without creating a player. play builds the
 * MediaPlayer and wires its completion and error callbacks to a listener holding the caller's
 * native pointer. pause, resume, stop, setVolume and getDuration act only on an entry that has a
 * player, so before play they do nothing, and getDuration returns 0. release frees the player and
 * the descriptor and forgets the ID.
 */
package com.hg.android.cocos2dx.hgutil;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.hg.android.cocos2dx.Application;

import java.io.IOException;
import java.util.HashMap;

public class AudioPlayerWithMediaPlayer 
{
	/**
	 * Holds one loaded asset: its ID, its descriptor, and the native pointer and player from the
	 * latest play.
	 */
	static class PlayerData
	{
		int playerID;
		long nativePtr;
		MediaPlayer player;
		AssetFileDescriptor fileDescriptor;
	}
	
	static HashMap<Integer, PlayerData> activePlayers = new HashMap<Integer, PlayerData>();
	/**
	 * The pre-increment makes IDs start at 1; a failed load still uses up an ID, so a failed first
	 * load returns -1 and the next success returns 2.
	 */
	static int nextPlayerID = 0;
	
	static float getDuration(int playerID)
	{
		try
		{
			PlayerData pi = activePlayers.get(playerID);
			if(pi != null && pi.player != null)
				return pi.player.getDuration() / 1000.0f;
		}
		catch(Exception e)
		{
		}
		return 0.0f;
	}
	
	static int load(String name)
	{
		PlayerData pi = new PlayerData();
		// The ID is taken before the open is attempted.
		pi.playerID = ++nextPlayerID;
		pi.fileDescriptor = null;
		
		try
		{
			pi.fileDescriptor = Application.getInstance().getAssets().openFd(name);
		}
		catch(IOException ioe)
		{
			pi.fileDescriptor = null;
		}
	
		if(pi.fileDescriptor != null)
		{
			activePlayers.put(pi.playerID, pi);
			return pi.playerID;
		}
		return -1;
	}
	
	static void pause(int playerID)
	{
		try
		{
			PlayerData pi = activePlayers.get(playerID);
			if(pi != null && pi.player != null)
				pi.player.pause();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Each call releases the ID's previous MediaPlayer and builds a new one from the stored
	 * descriptor. It returns false for an unknown ID or when any setup step throws.
	 */
	static boolean play(long nativePtr, int playerID, boolean loop, float volumeLeft, float volumeRight)
	{
		PlayerData pi = activePlayers.get(playerID);
		if(pi != null)
		{
			if(pi.player != null)
				pi.player.release();
			pi.player = new MediaPlayer();
			pi.nativePtr = nativePtr;
			MediaPlayerListener listener = new MediaPlayerListener(nativePtr);
			pi.player.setOnCompletionListener(listener);
			pi.player.setOnErrorListener(listener);
			
			pi.player.setLooping(loop);
			try
			{
				// Offset and length limit playback to this asset's span within the descriptor
				// instead of the whole underlying file.
				pi.player.setDataSource(pi.fileDescriptor.getFileDescriptor(), pi.fileDescriptor.getStartOffset(), pi.fileDescriptor.getLength());
				pi.player.prepare();
				pi.player.setVolume(volumeLeft, volumeRight);
				pi.player.start();
			}
			catch(Exception e)
			{
				pi.player.release();
				pi.player = null;
				return false;
			}
			
			return true;
		}
		return false;
	}
	
	static void release(int playerID)
	{
		// An ID that was loaded but never played is removed too, and its descriptor is closed.
		PlayerData pi = activePlayers.get(playerID);
		if(pi != null)
		{
			if(pi.player != null)
			{
				pi.player.setOnCompletionListener(null);
				pi.player.setOnErrorListener(null);
				pi.player.release();
			}
			try
			{
				// The descriptor is closed only here, so an ID must be released once it is no
				// longer needed, even if it was never played.
				pi.fileDescriptor.close();
			}
			catch(IOException e)
			{
			}
			activePlayers.remove(playerID);
		}
	}
	
	static void resume(int playerID)
	{
		try
		{
			PlayerData pi = activePlayers.get(playerID);
			if(pi != null && pi.player != null)
				pi.player.start();
		}
		catch(Exception e)
		{
		}
	}
	
	static void setVolume(int playerID, float volumeLeft, float volumeRight)
	{
		PlayerData pi = activePlayers.get(playerID);
		if(pi != null && pi.player != null)
			pi.player.setVolume(volumeLeft, volumeRight);
	}
	
	static void stop(int playerID)
	{
		try
		{
			PlayerData pi = activePlayers.get(playerID);
			// stop leaves the player in the map; the next play releases it and builds a fresh one.
			if(pi != null && pi.player != null)
				pi.player.stop();
		}
		catch(Exception e)
		{
		}
	}
}
