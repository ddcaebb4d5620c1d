/*
 * Checks the app's licence once when initialised and ends the process when the check reports an
 * application error or denies access, after trying to show a paywall in the denied case. The
 * constructor requires "googleplay.lvl.public.key" and builds the verifier from the activity and
 * that key. init registers for activity lifecycle callbacks and starts the check with this object
 * as the callback, and onDestroy forwards teardown to the verifier.
 */
package com.hg.framework;

import android.app.PendingIntent;
import android.content.IntentSender;

import com.hg.framework.manager.LicenseVerificationBackend;

import java.util.HashMap;

/**
 * License verification backend using the GooglePlay licensing.
 */
public class GooglePlayLicenseVerification
    implements LicenseVerificationBackend, IActivityLifecycleListener, licensing.LicenseVerifierCallback {

  private final String pluginName;

  private final boolean debugLogs;
  private final String publicKey;

  /**
   * Created in the constructor; used by init, dontAllow and onDestroy.
   */
  private licensing.LicenseVerifier licenseChecker;

  public GooglePlayLicenseVerification(String pluginName, HashMap<String, String> config) {

    this.pluginName = pluginName;

    debugLogs = FrameworkWrapper.getBooleanProperty("googleplay.lvl.debug.logs", config, false);
    this.publicKey = FrameworkWrapper.getStringProperty("googleplay.lvl.public.key", config, null);

    // A missing key is logged and then raised as IllegalArgumentException, so no instance exists
    // without a key.
    if (publicKey == null) {
      final StringBuilder builder = new StringBuilder();
      builder.append("GooglePlayLicenseVerification(").append(pluginName).append("): ctor()\n");
      builder.append("    ERROR creating the plugin");
      if (publicKey == null) {
        builder.append("\n    Missing developer key, use ")
            .append("googleplay.lvl.public.key")
            .append("to set a valid developer key");
      }
      FrameworkWrapper.logError(builder.toString());
      throw new IllegalArgumentException("Failed to create GooglePlayLicenseVerification module: " + pluginName);
    }

    licenseChecker = new licensing.LicenseVerifier(
        FrameworkWrapper.getActivity(), publicKey);
  }

  @Override
  public void allow(String payload) {
    // Access granted needs no action; the payload is only logged.
    if (debugLogs) {
      FrameworkWrapper.logDebug("GooglePlayLicenseVerification(" + pluginName + "): allow()\n" //
          + "    User is allowed access, do nothing.\n"
          + String.format("    Payload: %s", payload) + "\n");
    }
  }

  @Override
  public void applicationError(String error) {
    FrameworkWrapper.logError("GooglePlayLicenseVerification(" + pluginName + "): applicationError()\n" //
        + error + "\n");
    // Any application error from the check ends the whole process.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  @Override
  public void dispose() {
    if (debugLogs) {
      FrameworkWrapper.logDebug("GooglePlayLicenseVerification(" + pluginName + "): dispose()\n" //
          + "    Thread: " + FrameworkWrapper.getThreadInfo());
    }
    // Only stops lifecycle callbacks; the verifier itself is torn down in onDestroy.
    PluginRegistry.unregisterActivityLifecycleListener(this);
  }

  @Override
  public void dontAllow(PendingIntent pendingIntent) {
    if (debugLogs) {
      FrameworkWrapper.logDebug("GooglePlayLicenseVerification(" + pluginName + "): dontAllow()\n");
    }
    // The finally block kills the process whether the paywall launched or threw, so denial always
    // ends the app right after the launch attempt.
    try {
      licenseChecker.launchPaywall(pendingIntent);
    } catch (IntentSender.SendIntentException e) {
      FrameworkWrapper.logError("Error launching paywall");
      e.printStackTrace();
    } finally {
      android.os.Process.killProcess(android.os.Process.myPid());
    }
  }

  @Override
  public void init() {
    if (debugLogs) {
      FrameworkWrapper.logDebug("GooglePlayLicenseVerification(" + pluginName + "): init()\n" //
          + "    Developer Key: " + publicKey + "\n"
          + "}.\n");
    }

    // register listener and timer methods
    PluginRegistry.registerActivityLifecycleListener(this);

    licenseChecker.checkAccess(this);
  }

  @Override
  public void onCreate() {
    // Do nothing
  }

  @Override
  public void onStart() {
    // Do nothing
  }

  @Override
  public void onResume() {
    // Do nothing
  }

  @Override
  public void onPause() {
    // Do nothing
  }

  @Override
  public void onStop() {
    // Do nothing
  }

  @Override
  public void onRestart() {
    // Do nothing
  }

  @Override
  public void onDestroy() {
    // Passes activity destruction on to the verifier so it can release what it holds.
    licenseChecker.onDestroy();
  }
}
