package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.RelativeLayout;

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
import org.robolectric.shadows.ShadowLooper;

/** The game's banner: AdManager with the stand-in network backend, framed by AdBorder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = AdManagerTest.ShadowAdManager.class)
public class AdManagerTest {
  public static final String STANDIN = "standin.ads.AdBackendStandIn";

  @Implements(AdManager.class)
  public static class ShadowAdManager {
    /**
     * The list is static and outlives a test, so bannerJob clears it first.
     */
    public static final List<String> calls = new ArrayList<String>();
    @Implementation protected static void jniFireOnReceiveAd(String id) { calls.add("receive " + id); }
    @Implementation protected static void jniFireOnFailedToReceiveAd(String id, int error) { calls.add("fail " + id + " " + error); }
    @Implementation protected static void jniFireOnPresentAd(String id) { calls.add("present " + id); }
    @Implementation protected static void jniFireOnRemoveAdButtonPressed(String id) { calls.add("remove " + id); }
  }

  /** Runs the UI thread until native has heard n calls (the stand-in loads on a worker thread). */
  static void awaitCalls(List<String> calls, int n) throws InterruptedException {
    // Polls at most 500 times with 10 ms sleeps, about 5 s, and then returns without failing,
    // leaving the next assertion to report any shortfall.
    for (int i = 0; i < 500 && calls.size() < n; i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
  }

  /** The last child the frame got, the remove-ads button, unless it is still the offline banner. */
  public static View button(RelativeLayout root) {
    View last = root.getChildAt(root.getChildCount() - 1);
    // If the last child is still the offline banner (R.id.adlayout), the button sits at index 0
    // instead.
    return last.getId() == R.id.adlayout ? root.getChildAt(0) : last;
  }

  @Test
  public void bannerJob() throws Exception {
    Application app = BehindSignatureCheck.launch();
    List<String> calls = ShadowAdManager.calls;
    calls.clear();
    RelativeLayout layout = app.getLayout();
    // Counted before init, so the frame that init adds is found at this index, and after dispose
    // the layout must be back to this count.
    int children = layout.getChildCount();
    File source = File.createTempFile("banner", ".png");
    // A copy of the offline banner image serves as the ad's source, and deleting the copy later
    // makes the next request fail.
    Files.copy(new File("src/main/res/drawable/offline_banner_320x50.png").toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING);
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("standin.ad.source.url", source.toURI().toString());
    params.put("ad.border.size", "0");
    params.put("ad.removeadsbutton", "true");

    AdManager.init(STANDIN, "banner", params);
    RelativeLayout root = (RelativeLayout) layout.getChildAt(children);
    View offline = root.findViewById(R.id.adlayout);
    // The frame stays GONE after init until setAdVisibility shows it.
    assertEquals(View.GONE, root.getVisibility());
    AdManager.setAdVisibility("banner", true);
    assertEquals(View.VISIBLE, root.getVisibility());
    // A 320x50 banner at xhdpi density 2.0 gives 640x100 pixels, with the border set to 0 in the
    // params.
    assertEquals(640, AdManager.getAdWidth("banner"));
    assertEquals(100, AdManager.getAdHeight("banner"));

    AdManager.requestAd("banner");
    awaitCalls(calls, 2);
    assertEquals("[receive banner, present banner]", calls.toString());
    // Once the ad has arrived, the frame holds three children and the offline banner is INVISIBLE.
    assertEquals(3, root.getChildCount());
    assertEquals(View.INVISIBLE, offline.getVisibility());

    // The source is gone: the ad leaves and the offline banner shows, unless its flag is off.
    source.delete();
    AdManager.requestAd("banner");
    awaitCalls(calls, 3);
    // The failure arrives as error 2, and the frame drops back to two children.
    assertEquals("fail banner 2", calls.get(2));
    assertEquals(2, root.getChildCount());
    assertEquals(View.VISIBLE, offline.getVisibility());
    AdManager.setOfflineBannerVisibility("banner", false);
    assertEquals(View.INVISIBLE, offline.getVisibility());
    AdManager.setOfflineBannerVisibility("banner", true);
    assertEquals(View.VISIBLE, offline.getVisibility());

    View button = button(root);
    button.performClick();
    assertEquals("remove banner", calls.get(3));
    // While the animation runs, the button is not clickable.
    AdManager.startRemoveAdButtonAnimation("banner");
    assertNotNull(button.getAnimation());
    assertFalse(button.isClickable());
    // Stopping with false leaves the button VISIBLE and clickable, so the click below adds a fifth
    // call.
    AdManager.stopRemoveAdButtonAnimation("banner", false);
    assertNull(button.getAnimation());
    assertEquals(View.VISIBLE, button.getVisibility());
    button.performClick();
    // The five calls are receive, present, fail, remove and remove.
    assertEquals(5, calls.size());

    AdManager.dispose("banner");
    assertNull(root.getParent());
    assertEquals(0, AdManager.getAdWidth("banner"));
    // These calls come after dispose, or go to a module whose class is no backend. awaitCalls then
    // waits out its full time for a sixth call that never comes.
    AdManager.requestAd("banner");
    AdManager.setAdVisibility("banner", false);
    AdManager.init("java.lang.Object", "object", params);
    assertEquals(0, AdManager.getAdHeight("object"));
    assertEquals(children, layout.getChildCount());
    awaitCalls(calls, 6);
    assertEquals(5, calls.size());
  }
}
