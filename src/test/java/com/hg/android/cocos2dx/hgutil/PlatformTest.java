/*
 * Checks CCDevicePlatform's device queries and actions, and Utility's property lookup, UUID and
 * share helpers. The property test works on a plain map. The other two tests launch the app, so
 * package data, preferences, the vibrator and started activities all come from the Robolectric
 * environment.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;

import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.BehindSignatureCheck;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** CCDevicePlatform and Utility, as the native game calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
  @Test
  public void devicePlatformAnswersFromThePackageAndDevice() {
    Application app = BehindSignatureCheck.launch();
    assertEquals("1.0", CCDevicePlatform.getVersionNumber());
    assertEquals("com.hg.gunsandglory4", CCDevicePlatform.getPackageName());
    assertEquals(Build.MODEL, CCDevicePlatform.getDeviceName());
    assertEquals(Build.MANUFACTURER, CCDevicePlatform.getVendorName());

    CCDevicePlatform.vibrate(0.25f);
    // The argument is in seconds, so 0.25f becomes 250 milliseconds.
    assertEquals(250, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

    // No browser is installed, so the page opens in the in-app web view.
    CCDevicePlatform.openURL("http://example.com/help");
    ShadowLooper.idleMainLooper();
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void propertiesPreferThePlatformPrefixAndFallBackToDefaults() {
    HashMap<String, String> data = new HashMap<String, String>();
    data.put("android.x", "1");
    data.put("x", "2");
    data.put("flag", "TRUE");
    data.put("bad", "1.5");
    // With true, the android.-prefixed value wins (1). With false, the bare key is read (2). A key
    // found under neither form returns the default.
    assertEquals("1", Utility.getStringProperty("x", data, true, null));
    assertEquals("2", Utility.getStringProperty("x", data, false, null));
    assertEquals("d", Utility.getStringProperty("y", data, true, "d"));
    // flag has no prefixed form, so the bare TRUE is used and read as true.
    assertTrue(Utility.getBooleanProperty("flag", data, true, false));
    // The prefixed x is "1", which is not read as true, so the result is false even with a default
    // of true.
    assertFalse(Utility.getBooleanProperty("x", data, true, true));
    // 1.5 is not an integer, so the default 7 comes back, while the float getter parses the same
    // text.
    assertEquals(7, Utility.getIntegerProperty("bad", data, true, 7));
    assertEquals(1.5f, Utility.getFloatProperty("bad", data, true, 0f), 0f);
  }

  @Test
  public void uuidIsStableAndShareOffersAChooser() {
    Application app = BehindSignatureCheck.launch();
    String uuid = Utility.getUuid();
    assertEquals(uuid, Utility.getUuid());
    // The UUID is kept under UniqueIdent in the options preferences, which is where repeat calls
    // get the same value.
    assertEquals(uuid, app.getSharedPreferences("options", 0).getString("UniqueIdent", null));

    // With no subject or text, nothing is started. Otherwise a chooser wraps a text/plain send
    // intent that carries both.
    Utility.share(null, null, null);
    assertNull(shadowOf(app).getNextStartedActivity());
    Utility.share("Subject", "Text", null);
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/plain", send.getType());
    assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
  }
}
