/*
 * Static helpers shared by the plugin code: typed lookups in a string map of backend settings,
 * thread checks, a per-install identifier kept in shared preferences, and UI actions for rating,
 * opening links, showing a web page in a dialog and sharing. The typed getters all go through
 * getStringProperty and fall back to the caller's default when the key is absent or the text
 * cannot be parsed. The UI actions post their work with runOnUiThread, so they can be called from
 * any thread.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hg.android.cocos2dx.Application;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Utility {

  /**
   * Boolean.parseBoolean gives true only for "true" in any letter case, so any other stored text
   * returns false rather than the default.
   */
  public static boolean getBooleanProperty(final String key, final HashMap<String, String> backendData, final boolean fallbackOnGenericExtra, boolean defaultValue) {
    final String propertyAsString = getStringProperty(key, backendData, fallbackOnGenericExtra, null);
    if (propertyAsString != null) {
      try {
        defaultValue = Boolean.parseBoolean(propertyAsString);
      } catch (final NumberFormatException e) {
        // Use default value.
      }
    }
    return defaultValue;
  }

  /**
   * A stored "1.5" returns 1.5f, while "abc" fails to parse and returns defaultValue.
   */
  public static float getFloatProperty(final String key, final HashMap<String, String> backendData, final boolean fallbackOnGenericExtra, float defaultValue) {
    final String propertyAsString = getStringProperty(key, backendData, fallbackOnGenericExtra, null);
    if (propertyAsString != null) {
      try {
        defaultValue = Float.parseFloat(propertyAsString);
      } catch (final NumberFormatException e) {
        // Use default value.
      }
    }
    return defaultValue;
  }

  /**
   * A stored "42" returns 42, while "4.2" or a value beyond int range fails to parse and returns
   * defaultValue.
   */
  public static int getIntegerProperty(final String key, final HashMap<String, String> backendData, final boolean fallbackOnGenericExtra, int defaultValue) {
    final String propertyAsString = getStringProperty(key, backendData, fallbackOnGenericExtra, null);
    if (propertyAsString != null) {
      try {
        defaultValue = Integer.parseInt(propertyAsString);
      } catch (final NumberFormatException e) {
        // Use default value.
      }
    }
    return defaultValue;
  }

  /**
   * Lookup order: "android.<key>" (only when fallbackOnGenericExtra is true), then the bare key,
   * then defaultValue. With a map holding "android.x"="1" and "x"="2", key "x" returns "1" when
   * the flag is true and "2" when it is false; a key present in neither returns defaultValue,
   * which may be null.
   */
  public static String getStringProperty(final String key, final HashMap<String, String> backendData, final boolean fallbackOnGenericExtra, final String defaultValue) {
    String property = null;
    if (fallbackOnGenericExtra == true) {
      // Check for platform prefixed value.
      property = backendData.get("android" + "." + key);
    }
    if (property == null) {
      // Check for specific extra value.
      property = backendData.get(key);
    }
    if (property == null) {
      // Use default value.
      property = defaultValue;
    }
    return property;
  }

  public static String getThreadInfo() {
    // Gives a readable label for log lines: the fixed text on the main thread, otherwise the
    // thread name and id, such as "GLThread 12/12".
    return isRunningOnMainThread() ? "UI Thread" : Thread.currentThread().getName() + "/" + Thread.currentThread().getId();
  }

  public static String getUuid() {
    // The identifier lives in the private "options" preferences under "UniqueIdent", so it
    // survives restarts.
    final SharedPreferences prefs = Cocos2dxActivity.getContext().getSharedPreferences("options", Context.MODE_PRIVATE);
    String uuid = prefs.getString("UniqueIdent", null);
    // A random UUID is created and stored only on the first call, and every later call returns
    // that same value.
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
      final SharedPreferences.Editor e = prefs.edit();
      e.putString("UniqueIdent", uuid);
      // commit writes synchronously, so the value is on disk before it is returned.
      e.commit();
    }
    return uuid;
  }

  public static boolean isRunningOnMainThread() {
    // True when the current thread's Looper is the main Looper; a worker thread without a Looper
    // gets null from myLooper and returns false.
    return Looper.getMainLooper().equals(Looper.myLooper());
  }

  public static boolean isUiThread() {
    // Compares thread objects directly, so unlike isRunningOnMainThread it does not depend on the
    // current thread having a Looper.
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }

  public static void openRateMe() {
    // Builds a market URI for this app's own package name.
    final Uri page = Uri.parse("market://details?id=" + Cocos2dxActivity.getContext().getApplicationInfo().packageName);
    Cocos2dxActivity.getContext().startActivity(new Intent(Intent.ACTION_VIEW, page));
  }

  /**
   * Opens a URL in an default browser or an in-app one, when no default
   * browser is available.
   * @param url The URL to open.
   */
  public static void openURL(final Uri url) {
    Application.getApplicationInstance().runOnUiThread(new Runnable() {
      public void run() {
        // Stays false when no activity handles the URL, the only handler's short name contains
        // "BrowserStub", or resolving or starting throws; any of these leads to the in-dialog
        // WebView below.
        boolean openedInBrowser = false;
        try {
          final Intent intent = new Intent(Intent.ACTION_VIEW, url);
          final ComponentName component = intent.resolveActivity(Application.getApplicationInstance().getPackageManager());
          if (component != null) {
            String value = component.toShortString();
            if (value.contains("BrowserStub") == false) {
              Application.getApplicationInstance().startActivity(intent);
              openedInBrowser = true;
            }
          }
        } catch (Exception e) {
          // Ignore.
        }
        if (openedInBrowser == false) {
          String okLabel = "Ok";
          try {
            // Uses the platform's localized OK text for the dismiss button, keeping "Ok" if the
            // resource lookup fails.
            okLabel = Application.getApplicationInstance().getResources().getString(android.R.string.ok);
          } catch (Resources.NotFoundException e) {
            // Use fallback string.
          }
          Utility.openWebViewForUrl(null, url.toString(), okLabel);
        }
      }
    });

  }

  public static void openWebViewForUrl(final String title, final String url, final String okLabel) {
    Cocos2dxActivity.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The dialog is built on the Cocos2dx activity instance rather than the application
        // instance used by openURL.
        final AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.getInstance());
        // A null title leaves the dialog without a title bar.
        if (title != null) {
          builder.setTitle(title);
        }
        final WebView wv = new WebView(Cocos2dxActivity.getInstance());
        wv.loadUrl(url);
        // Returning true after loading the new URL in the same view keeps followed links inside
        // this dialog instead of handing them to another app.
        wv.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(final WebView view, final String newUrl) {
            view.loadUrl(newUrl);
            return true;
          }
        });
        builder.setView(wv);
        builder.setNegativeButton(okLabel, new DialogInterface.OnClickListener(){
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
          }
        });
        builder.show();
      }
    });
  }

  public static void share(final String subject, final String text, final String image) {
    // When subject, text and image are all null nothing is shared.
    if (subject != null || text != null || image != null) {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      // An image path makes this an image share sending a file URI; otherwise the share is plain
      // text. Subject and text are added in either case when present.
      if (image != null) {
        File path = new File(image);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(path));
      } else {
        shareIntent.setType("text/plain");
      }
      if (subject != null) {
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      }
      if (text != null) {
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      }
      Application.getApplicationInstance().startActivity(Intent.createChooser(shareIntent, null));
    }
  }
}
