/*
 * Takes one interstitial id through InterstitialManager from request to show and dismissal,
 * checking the events that ShadowInterstitialManager records. init picks the backend by class name
 * and passes it a file URI as the image source, so deleting that file makes the next load fail.
 * Loads finish asynchronously, so the test waits on the recorded list with
 * AdManagerTest.awaitCalls before asserting. The last part checks that a disposed id and a class
 * that is not a backend both report nothing.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.BehindSignatureCheck;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The game's interstitials: InterstitialManager with the stand-in network backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InterstitialManagerTest.ShadowInterstitialManager.class)
public class InterstitialManagerTest {
  @Implements(InterstitialManager.class)
  public static class ShadowInterstitialManager {
    static final List<String> calls = new ArrayList<String>();
    @Implementation protected static void jniFireOnInterstitialReceived(String id) { calls.add("received " + id); }
    @Implementation protected static void jniFireOnFailedToReceiveInterstitial(String id, int error) { calls.add("failed " + id + " " + error); }
    @Implementation protected static void jniFireOnPresentInterstitial(String id) { calls.add("present " + id); }
    @Implementation protected static void jniFireOnInterstitialDismissed(String id) {
      // Records whether the GL view holds focus at the moment of dismissal. This shows focus
      // moving back to it from the text field that had it while the ad showed.
      calls.add("dismissed " + id + " glFocus " + Application.getApplicationInstance().getGLView().isFocused());
    }
  }

  @Test
  public void interstitialJob() throws Exception {
    Application app = BehindSignatureCheck.launch();
    // The text field has focus while the ad shows.
    app.findViewById(R.id.textField).requestFocus();
    List<String> calls = ShadowInterstitialManager.calls;
    File source = File.createTempFile("interstitial", ".png");
    // The test works on a temporary copy, so it can delete the file later to force a failed load
    // without touching the resource.
    Files.copy(new File("src/main/res/drawable/offline_banner_728x90.png").toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING);
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("standin.interstitial.source.url", source.toURI().toString());

    InterstitialManager.init("standin.ads.InterstitialBackendStandIn", "inter", params);
    // An id counts as ready only between a received load and the show that consumes it.
    assertFalse(InterstitialManager.isInterstitialReady("inter"));
    InterstitialManager.requestInterstitial("inter");
    AdManagerTest.awaitCalls(calls, 1);
    assertTrue(InterstitialManager.isInterstitialReady("inter"));
    InterstitialManager.showInterstitial("inter");
    // Showing consumes the loaded ad, so readiness drops back to false until the next request.
    assertFalse(InterstitialManager.isInterstitialReady("inter"));
    ShadowDialog.getLatestDialog().dismiss();
    ShadowLooper.idleMainLooper();
    assertEquals("[received inter, present inter, dismissed inter glFocus true]", calls.toString());

    source.delete();
    InterstitialManager.requestInterstitial("inter");
    AdManagerTest.awaitCalls(calls, 4);
    // The fourth entry is the failure caused by the deleted source, carrying error code 2 as
    // reported.
    assertEquals("failed inter 2", calls.get(3));

    // After dispose, and for java.lang.Object, requests and shows report nothing.
    // awaitCalls(calls, 5) can therefore only run out its wait, and the size stays at 4.
    InterstitialManager.dispose("inter");
    InterstitialManager.requestInterstitial("inter");
    InterstitialManager.showInterstitial("inter");
    InterstitialManager.init("java.lang.Object", "object", params);
    assertFalse(InterstitialManager.isInterstitialReady("object"));
    AdManagerTest.awaitCalls(calls, 5);
    assertEquals(4, calls.size());
  }
}
