/*
 * Tests the static API of AudioPlayerWithMediaPlayer on Robolectric's shadow MediaPlayer. load
 * returns an ID, or -1 for a missing asset, and play ties a native pointer to that ID. Completion
 * reaches native through MediaPlayerListener.jniFireOnCompletion, which the shadow records. The
 * test checks volume, pause and resume, and stop, and that playing an ID again ends its earlier
 * player. It also checks that release removes the ID from activePlayers and closes its asset file
 * descriptor, whether or not the ID was ever played.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.hg.android.cocos2dx.BehindSignatureCheck;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPlayerTest.ShadowMediaPlayerListener.class)
public class AudioPlayerTest {
  /** Records what the native player hears. */
  @Implements(MediaPlayerListener.class)
  public static class ShadowMediaPlayerListener {
    /**
     * The list is static and never cleared, so the assertion below relies on this being the only
     * test that adds to it.
     */
    static ArrayList<Long> completed = new ArrayList<Long>();

    @Implementation
    protected static void jniFireOnCompletion(long nativePtr) {
      completed.add(nativePtr);
    }
  }

  @Test
  public void playsAnAssetThroughItsLifecycle() {
    BehindSignatureCheck.launch();
    // Every source reports a length of 2500 ms, which getDuration returns as 2.5 seconds.
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        return new ShadowMediaPlayer.MediaInfo(2500, 0);
      }
    });
    assertEquals(-1, AudioPlayerWithMediaPlayer.load("missing.ogg"));
    int id = AudioPlayerWithMediaPlayer.load("beep.wav");
    assertTrue(id > 0);
    // id + 1 was never loaded, so play refuses it.
    assertFalse(AudioPlayerWithMediaPlayer.play(42L, id + 1, false, 1f, 1f));

    // 42 is the native pointer that completion reports back. The left volume is 0.5 and the right
    // is 0.25.
    assertTrue(AudioPlayerWithMediaPlayer.play(42L, id, false, 0.5f, 0.25f));
    // activePlayers, keyed by ID, holds the MediaPlayer that play created.
    MediaPlayer player = AudioPlayerWithMediaPlayer.activePlayers.get(id).player;
    assertTrue(player.isPlaying());
    assertEquals(2.5f, AudioPlayerWithMediaPlayer.getDuration(id), 0f);
    assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);
    AudioPlayerWithMediaPlayer.setVolume(id, 0.1f, 0.2f);
    // After setVolume(id, 0.1f, 0.2f), the right channel reads 0.2.
    assertEquals(0.2f, shadowOf(player).getRightVolume(), 0f);
    AudioPlayerWithMediaPlayer.pause(id);
    assertFalse(player.isPlaying());
    AudioPlayerWithMediaPlayer.resume(id);
    assertTrue(player.isPlaying());

    // Completion fires with the pointer given to play, so native hears [42].
    shadowOf(player).invokeCompletionListener();
    assertEquals("[42]", ShadowMediaPlayerListener.completed.toString());

    AudioPlayerWithMediaPlayer.stop(id);
    assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    // playing the ID again releases its earlier player
    assertTrue(AudioPlayerWithMediaPlayer.play(42L, id, false, 1f, 1f));
    // The reference taken earlier now points to a released player (END), while activePlayers holds
    // a new one for the same ID.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    AssetFileDescriptor file = AudioPlayerWithMediaPlayer.activePlayers.get(id).fileDescriptor;
    AudioPlayerWithMediaPlayer.release(id);
    assertFalse(AudioPlayerWithMediaPlayer.activePlayers.containsKey(id));
    // Release closes the asset's file descriptor as well as the player.
    assertFalse(file.getFileDescriptor().valid());

    // an ID that was never played is released with its file too
    int unplayed = AudioPlayerWithMediaPlayer.load("beep.wav");
    // The descriptor already exists right after load, before any play.
    file = AudioPlayerWithMediaPlayer.activePlayers.get(unplayed).fileDescriptor;
    AudioPlayerWithMediaPlayer.release(unplayed);
    assertFalse(AudioPlayerWithMediaPlayer.activePlayers.containsKey(unplayed));
    assertFalse(file.getFileDescriptor().valid());
  }
}
