package com.hg.android.cocos2dx.hgutil.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.BehindSignatureCheck;
import com.hg.android.cocos2dx.hgutil.AdManager;
import com.hg.android.cocos2dx.hgutil.AdManagerTest;
import com.hg.android.cocos2dx.hgutil.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** AdBorder's rules, as the stand-in network backend builds the frame from the game's settings (density 2). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = AdManagerTest.ShadowAdManager.class)
public class AdBorderTest {
  /**
   * Always turns the remove-ads button on, then takes the last child of the app's layout,
   * expecting init to have just added its frame there.
   */
  static RelativeLayout frame(String id, String... settings) {
    HashMap<String, String> params = new HashMap<String, String>();
    for (int i = 0; i < settings.length; i += 2) {
      params.put(settings[i], settings[i + 1]);
    }
    params.put("ad.removeadsbutton", "true");
    AdManager.init(AdManagerTest.STANDIN, id, params);
    RelativeLayout layout = Application.getApplicationInstance().getLayout();
    return (RelativeLayout) layout.getChildAt(layout.getChildCount() - 1);
  }

  static void assertRules(View view, int... verbs) {
    int[] rules = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
    for (int verb : verbs) {
      // RelativeLayout.TRUE is -1 in the rules array; rules not named here are not checked, so
      // extra rules still pass.
      assertEquals("rule " + verb, RelativeLayout.TRUE, rules[verb]);
    }
  }

  static void assertImage(View banner, int width, int height) {
    Drawable image = ((ImageView) banner).getDrawable();
    // The drawable's own size, not the size the view is laid out at.
    assertEquals(width + "x" + height, image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
  }

  @Test
  public void borderAnchorAndOfflineBanner() {
    Application app = BehindSignatureCheck.launch();
    int screen = app.getDisplayMetrics().widthPixels;
    // Bordered: full screen width plus the button (96 px image + 10 px padding), (50 + 16) * 2 high.
    RelativeLayout root = frame("bordered", "ad.anchor", "BOTTOM|Left", "ad.border.color", "0x80FF0000", "ad.width", "300");
    assertRules(root, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT);
    // Once bordered, ad.width 300 has no effect: the width follows the screen, and getAdWidth
    // leaves out the button's 106 px, while getAdHeight is the whole bordered height.
    assertEquals(screen + 106, root.getLayoutParams().width);
    assertEquals(132, root.getLayoutParams().height);
    assertEquals(screen, AdManager.getAdWidth("bordered"));
    assertEquals(132, AdManager.getAdHeight("bordered"));
    // The colour string is read as ARGB, with alpha 0x80.
    assertEquals(0x80FF0000, ((ColorDrawable) root.getBackground()).getColor());
    View banner = root.findViewById(R.id.adlayout);
    assertImage(banner, 640, 100);
    View button = AdManagerTest.button(root);
    assertRules(button, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT);
    assertEquals("10 10 10 10", button.getPaddingLeft() + " " + button.getPaddingTop() + " " + button.getPaddingRight() + " " + button.getPaddingBottom());
    AdManagerTest.ShadowAdManager.calls.clear();
    // Clicking the frame itself asks for removal under this frame's id; calls were emptied just
    // before, so only this click shows.
    root.performClick();
    assertEquals("[remove bordered]", AdManagerTest.ShadowAdManager.calls.toString());

    // Centred: the button's room is kept on both sides. The default colour is opaque black.
    root = frame("centred", "ad.anchor", "center");
    assertRules(root, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.CENTER_VERTICAL);
    // 212 = 2 × 106, one button's room on each side.
    assertEquals(screen + 212, root.getLayoutParams().width);
    assertEquals(0xFF000000, ((ColorDrawable) root.getBackground()).getColor());

    // No border: the banner's own size, the button beside it, padded towards the banner and inwards.
    root = frame("plain", "ad.anchor", "right", "ad.border.size", "0", "ad.width", "700", "ad.height", "100");
    assertRules(root, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_VERTICAL);
    // 700 × 100 dp at density 2 gives 1400 × 200 px with no border added; 136 = the 96 px image +
    // 40 px left padding.
    assertEquals(1400 + 136, root.getLayoutParams().width);
    assertEquals(200, root.getLayoutParams().height);
    assertNull(root.getBackground());
    banner = root.findViewById(R.id.adlayout);
    assertEquals(1400, banner.getLayoutParams().width);
    // The image keeps its own 1456 × 180 size even though the banner view is laid out 1400 wide.
    assertImage(banner, 1456, 180);
    button = AdManagerTest.button(root);
    assertRules(button, RelativeLayout.ALIGN_PARENT_TOP);
    // LEFT_OF holds the banner's view id rather than TRUE, so it is checked outside assertRules.
    assertEquals(R.id.adlayout, ((RelativeLayout.LayoutParams) button.getLayoutParams()).getRules()[RelativeLayout.LEFT_OF]);
    assertEquals("40 0 0 40", button.getPaddingLeft() + " " + button.getPaddingTop() + " " + button.getPaddingRight() + " " + button.getPaddingBottom());
  }

  @Test
  public void spinnerStopsAndAHiddenButtonNeverSpinsAgain() {
    BehindSignatureCheck.launch();
    RelativeLayout root = frame("spinner");
    View button = AdManagerTest.button(root);
    AdManager.stopRemoveAdButtonAnimation("spinner", true);
    // Stopping before any start leaves the button shown.
    assertEquals("no spin, nothing to stop", View.VISIBLE, button.getVisibility());

    AdManager.startRemoveAdButtonAnimation("spinner");
    Animation spin = button.getAnimation();
    assertEquals(Animation.INFINITE, spin.getRepeatCount());
    // While the button spins, it takes no clicks.
    assertFalse(button.isClickable());
    AdManager.startRemoveAdButtonAnimation("spinner");
    // A second start keeps the running animation instead of replacing it.
    assertSame(spin, button.getAnimation());

    AdManager.stopRemoveAdButtonAnimation("spinner", true);
    assertNull(button.getAnimation());
    // Stopping with true hides the button but keeps its space (INVISIBLE, not GONE).
    assertEquals(View.INVISIBLE, button.getVisibility());
    AdManager.startRemoveAdButtonAnimation("spinner");
    // Once a stop has hidden the button, a later start no longer spins it.
    assertNull(button.getAnimation());
  }
}
