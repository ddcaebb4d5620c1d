/*
 * Shows a two-button "rate me" alert and reports the user's choice back through the dialog
 * manager. init reads the title, message, both button labels and an optional target URL from the
 * parameter map. It must run before requestDialog, which reads the fields init fills.
 * requestDialog builds the alert on the UI thread. The two buttons and cancelling all lead to
 * onRatemeClicked, which fires button index 0 for "rate now" and index 1 for "later" or cancel.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Rate-me dialog implementation
 * 
 * The following parameters can be set via properties:
 * <dialogidentifier>.rateme.title =
 * <dialogidentifier>.rateme.message =
 * <dialogidentifier>.rateme.rate.button =
 * <dialogidentifier>.rateme.later.button =
 * <dialogidentifier>.rateme.url = defaults to the market page of this app
 * 
 */
public class DialogBackendRateme extends DialogBackend {
  private static final String BACKEND_KEY_MESSAGE = "rateme.message";
  private static final String BACKEND_KEY_RATE_LATER_BUTTON = "rateme.later.button";
  private static final String BACKEND_KEY_RATE_NOW_BUTTON = "rateme.rate.button";
  private static final String BACKEND_KEY_RATE_TIMEOUT = "rateme.timeout.";
  private static final String BACKEND_KEY_RATE_URL = "rateme.url";
  private static final String BACKEND_KEY_TITLE = "rateme.title";
  
  private String dialogTitle;
  private String dialogMessage;
  private String rateMeNowButtonText;
  private String rateMeLaterButtonText;
  /**
   * Target opened on "rate now". init sets it from the url property or, when that key is absent,
   * from the market details URI of this app's package.
   */
  private Uri rateMeURL;
  
  /**
   * When rateNow is true, it reports index 0 and then opens rateMeURL. Otherwise it only reports
   * index 1. The later button and cancel both map to index 1, so listeners cannot tell them apart.
   */
  private void onRatemeClicked(String dialogIdentifier, boolean rateNow) {
    if(rateNow) {
      if(getLogsEnabled()) {
        Log.e("Dialog", "Rateme clicked");
      }
      DialogManager.fireOnDialogButtonClicked(dialogIdentifier, 0);
      
      Utility.openURL(rateMeURL);
    }
    else {
      if(getLogsEnabled()) {
        Log.e("Dialog", "Rateme canceled");
      }
      DialogManager.fireOnDialogButtonClicked(dialogIdentifier, 1);
    }
  }

  @Override
  public void dispose(String identifier) {
    // not needed for this backend
  }

  @Override
  public void init(String identifier, HashMap<String, String> dialogManagerParameters) {
    super.init(identifier, dialogManagerParameters);
    
    // Keys are the identifier, a dot, then the suffix; for identifier "intro" the title key is
    // "intro.rateme.title". A missing text falls back to the empty string, so the dialog still
    // builds, but with a blank title, message or label.
    dialogTitle = Utility.getStringProperty(identifier + "." + BACKEND_KEY_TITLE, dialogManagerParameters, true, "");
    dialogMessage = Utility.getStringProperty(identifier + "." + BACKEND_KEY_MESSAGE, dialogManagerParameters, true, "");
    rateMeNowButtonText = Utility.getStringProperty(identifier + "." + BACKEND_KEY_RATE_NOW_BUTTON, dialogManagerParameters, true, "");
    rateMeLaterButtonText = Utility.getStringProperty(identifier + "." + BACKEND_KEY_RATE_LATER_BUTTON, dialogManagerParameters, true, "");
    // The null default separates an absent URL from an empty one. Only a missing key falls back to
    // the market page; any value that is present is parsed as given.
    String rateMeURLstring = Utility.getStringProperty(identifier + "." + BACKEND_KEY_RATE_URL, dialogManagerParameters, true, null);
    if(rateMeURLstring != null) {
      rateMeURL = Uri.parse(rateMeURLstring);
    }
    else {
      rateMeURL = Uri.parse("market://details?id=" + Cocos2dxActivity.getContext().getApplicationInfo().packageName);
    }
  }

  @Override
  public void requestDialog(int requestCode, final String dialogIdentifier) {
    // AlertDialog must be built and shown on the main thread, and this hands that work to it.
    // dialogIdentifier is final so the listeners below can capture it.
    Cocos2dxActivity.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.getContext());
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);
        builder.setNegativeButton(rateMeLaterButtonText, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            onRatemeClicked(dialogIdentifier, false);
          }
        });
        builder.setPositiveButton(rateMeNowButtonText, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            onRatemeClicked(dialogIdentifier, true);
          }
        });
        // Cancelling the dialog, for example with back, also reports index 1, so the manager gets
        // a result even when no button is pressed.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            onRatemeClicked(dialogIdentifier, false);
          }
        });
        
        builder.create();
        builder.show();
      }
    });
  }
  
}
