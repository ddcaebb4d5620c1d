/*
 * Tests that the game activity, built by BehindSignatureCheck.launch, hands its lifecycle
 * callbacks, activity results and the back key to listeners registered in PluginRegistry, and that
 * it resumes its GL view only when it is both resumed and focused. A counting view replaces the
 * one in mGLView, and two recorders log each callback in the order it arrives. The second test
 * sets keep-screen-on through CCDevicePlatform and reads the flag from the GL view after the main
 * looper has run.
 */
package com.hg.android.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.hg.android.cocos2dx.hgutil.CCDevicePlatform;
import com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener;
import com.hg.android.cocos2dx.hgutil.IActivityResultListener;
import com.hg.android.cocos2dx.hgutil.PluginRegistry;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Behind the signature check: the activity hands its lifecycle, results and keys to the plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
  /**
   * onResume only counts and never calls super, so the surface's own resume work does not run in
   * the test.
   */
  static class CountingGLView extends Cocos2dxGLSurfaceView {
    int resumes;

    CountingGLView(Context context) {
      super(context);
    }

    @Override
    public void onResume() {
      resumes++;
    }
  }

  /**
   * onStop unregisters the recorder while the callback is being dispatched, so the later restart
   * and destroy must reach neither recorder, and both expected lists end at stop.
   */
  static class Recorder implements IActivityLifecycleListener, IActivityResultListener {
    final ArrayList<String> calls = new ArrayList<String>();
    public void onCreate() { calls.add("create"); }
    public void onDestroy() { calls.add("destroy"); }
    public void onPause() { calls.add("pause"); }
    public void onRestart() { calls.add("restart"); }
    public void onResume() { calls.add("resume"); }
    public void onStart() { calls.add("start"); }
    public void onStop() { calls.add("stop"); PluginRegistry.unregisterActivityLifecycleListener(this); }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode + " " + resultCode); }
  }

  @Test
  public void lifecycleResultsAndBackReachThePlugins() {
    Application app = BehindSignatureCheck.launch();
    CountingGLView glView = new CountingGLView(app);
    // The view must be swapped after launch, which sets mGLView to the layout's view.
    ReflectionHelpers.setField(app, "mGLView", glView);
    Recorder first = new Recorder();
    Recorder second = new Recorder();
    PluginRegistry.registerActivityLifecycleListener(first);
    PluginRegistry.registerActivityLifecycleListener(second);
    int firstCode = PluginRegistry.registerActivityResultListener(first);
    // Registering the same listener a second time gets a code of its own, and the assertion below
    // checks that all three codes differ.
    int otherCode = PluginRegistry.registerActivityResultListener(first);
    int secondCode = PluginRegistry.registerActivityResultListener(second);
    assertTrue(firstCode != otherCode && otherCode != secondCode && firstCode != secondCode);

    // Focus is lost before the start, so the resume that follows must leave the view alone.
    app.onWindowFocusChanged(false);
    BehindSignatureCheck.controller.start().resume();
    assertEquals("no focus yet", 0, glView.resumes);
    app.onWindowFocusChanged(true);
    assertEquals(1, glView.resumes);

    // Only the second recorder owns secondCode, so only it records "result <code> 7".
    app.onActivityResult(secondCode, 7, null);
    // Once otherCode is unregistered, its result reaches no one, and the first recorder's list
    // holds no result entry.
    PluginRegistry.unregisterActivityResultListener(otherCode);
    app.onActivityResult(otherCode, 1, null);
    assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

    // After the pause, regaining focus alone keeps the count at 1.
    BehindSignatureCheck.controller.pause();
    app.onWindowFocusChanged(true);
    assertEquals("paused: focus alone does not resume", 1, glView.resumes);
    BehindSignatureCheck.controller.stop().restart().destroy();

    assertEquals("[start, resume, pause, stop]", first.calls.toString());
    assertEquals("[start, resume, result " + secondCode + " 7, pause, stop]", second.calls.toString());
  }

  @Test
  public void keepScreenOnReachesTheGLView() {
    Application app = BehindSignatureCheck.launch();
    CCDevicePlatform.setKeepScreenOn(true);
    // Runs whatever is queued on the main thread before the view's flag is read.
    ShadowLooper.idleMainLooper();
    assertTrue(app.getGLView().getKeepScreenOn());
  }
}
