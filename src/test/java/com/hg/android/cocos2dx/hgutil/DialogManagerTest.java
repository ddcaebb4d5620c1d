/*
 * Tests DialogManager's info and rate-me backends inside a Robolectric-launched app. Each test
 * configures a backend with DialogManager.init, shows a dialog with show, and then clicks it with
 * press or cancels it. It then compares two things: the button reports that ShadowDialogManager
 * recorded, and the URL that opened() reads back from the started activities. Both show and press
 * idle the main looper, so any posted work has run before the assertions.
 */
package com.hg.android.cocos2dx.hgutil;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.BehindSignatureCheck;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The game asks for the info and rate-me dialogs and hears which button was pressed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogManagerTest.ShadowDialogManager.class)
public class DialogManagerTest {
  /**
   * Replaces DialogManager.jniFireOnDialogButtonClicked for these tests, so each report is kept in
   * calls as the text "id index".
   */
  @Implements(DialogManager.class)
  public static class ShadowDialogManager {
    /**
     * The list is static and shared by both tests, which is why setUp clears it before each one.
     */
    static ArrayList<String> calls = new ArrayList<String>();

    @Implementation
    protected static void jniFireOnDialogButtonClicked(String id, int index) {
      calls.add(id + " " + index);
    }
  }

  Application app;
  HashMap<String, String> p = new HashMap<String, String>();

  @Before
  public void setUp() {
    app = BehindSignatureCheck.launch();
    ShadowDialogManager.calls.clear();
    // a browser, so that URLs leave the app
    ComponentName browser = new ComponentName("org.browser", "org.browser.View");
    // A fake activity is registered that matches ACTION_VIEW for http and market URIs. This lets a
    // button's URL launch be recorded as a started activity, which opened() then reads.
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("http");
    filter.addDataScheme("market");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
  }

  AlertDialog show(String id) {
    // The second argument is passed through as is. Idling runs whatever the request posted to the
    // main thread, so that the latest dialog is the one just requested.
    DialogManager.requestDialog(id, 3);
    ShadowLooper.idleMainLooper();
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  void press(AlertDialog d, int button) {
    // Idling afterwards lets the click's report and any URL launch finish before the caller
    // asserts.
    d.getButton(button).performClick();
    ShadowLooper.idleMainLooper();
  }

  String opened() {
    // Each call takes the next recorded launch, so a launch can be read only once. It returns null
    // when nothing was launched.
    Intent i = shadowOf(app).getNextStartedActivity();
    return i == null ? null : i.getDataString();
  }

  @Test
  public void infoDialog() {
    // Each key is the dialog id, then "info.", then the setting name.
    p.put("info.info.title", "About");
    p.put("info.info.message", "Made here");
    p.put("info.info.back.button", "Back");
    p.put("info.info.policy.button", "Policy");
    p.put("info.info.policy.url", "http://policy.example/p");
    DialogManager.init(DialogBackendInfoDialog.class.getName(), "info", p);
    AlertDialog d = show("info");
    assertEquals("About", shadowOf(d).getTitle().toString());
    assertEquals("Made here", shadowOf(d).getMessage().toString());
    assertEquals("Back", d.getButton(BUTTON_POSITIVE).getText().toString());
    assertEquals("Policy", d.getButton(BUTTON_NEGATIVE).getText().toString());
    // Back is the positive button and reports index 1. Cancelling also reports 1. Only Policy, the
    // negative button, reports 0 and opens the policy URL, which gives the list asserted below.
    press(d, BUTTON_POSITIVE);
    show("info").cancel();
    ShadowLooper.idleMainLooper();
    press(show("info"), BUTTON_NEGATIVE);
    assertEquals("[info 1, info 1, info 0]", ShadowDialogManager.calls.toString());
    assertEquals("http://policy.example/p", opened());

    // With use.webview set, Policy opens the page in a new dialog titled with the button's label
    // instead of starting an activity. That is why opened() finds nothing.
    p.put("info.info.use.webview", "true");
    DialogManager.init(DialogBackendInfoDialog.class.getName(), "info", p);
    press(show("info"), BUTTON_NEGATIVE);
    AlertDialog web = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("Policy", shadowOf(web).getTitle().toString());
    assertEquals("http://policy.example/p", shadowOf((WebView) shadowOf(web).getView()).getLastLoadedUrl());
    assertNull(opened());

    // An id with no settings still shows a dialog. The four texts join to "", which proves each is
    // empty: a null would have added "null".
    DialogManager.init(DialogBackendInfoDialog.class.getName(), "none", new HashMap<String, String>());
    d = show("none");
    assertEquals("" + shadowOf(d).getTitle() + shadowOf(d).getMessage() + d.getButton(BUTTON_POSITIVE).getText()
        + d.getButton(BUTTON_NEGATIVE).getText(), "");
  }

  @Test
  public void ratemeDialog() {
    // JUnit gives each test a fresh instance, so p is empty here and the defaults apply. Rate then
    // opens the market details page of the app's own package.
    DialogManager.init(DialogBackendRateme.class.getName(), "rate", p);
    press(show("rate"), BUTTON_POSITIVE);
    assertEquals("market://details?id=com.hg.gunsandglory4", opened());
    p.put("rate.rateme.url", "http://rate.example/");
    p.put("rate.rateme.rate.button", "Rate");
    p.put("rate.rateme.later.button", "Later");
    DialogManager.init(DialogBackendRateme.class.getName(), "rate", p);
    AlertDialog d = show("rate");
    assertEquals("Rate", d.getButton(BUTTON_POSITIVE).getText().toString());
    press(d, BUTTON_POSITIVE);
    assertEquals("http://rate.example/", opened());
    // The negative button and cancelling both report 1 and launch nothing, as the final null check
    // confirms.
    press(show("rate"), BUTTON_NEGATIVE);
    show("rate").cancel();
    ShadowLooper.idleMainLooper();
    assertEquals("[rate 0, rate 0, rate 1, rate 1]", ShadowDialogManager.calls.toString());
    assertNull(opened());
  }
}
