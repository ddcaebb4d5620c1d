/*
 * Virtual currency backend built on the SponsorPay SDK, with every setting read from a backend
 * data map under keys prefixed by the module identifier. init runs on the UI thread: it reads the
 * application identifier and security token, takes a request code from PluginRegistry, subscribes
 * to the shared SponsorpayCurrencyUpdate, starts the SDK to obtain credentials and asks for a
 * first balance update. requestOffers opens the offer wall for a result under that request code;
 * when that result comes back, onActivityResult requests a new balance and reports the wall
 * closed, and positive deltas are reported as earned coins. The SDK's UI strings are global, so
 * the static localizationIdentifier records which module's translations are currently installed,
 * and dispose clears it and drops both registrations.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.SponsorPayPublisher.UIStringIdentifier;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;
import com.sponsorpay.utils.SponsorPayLogger;

import java.util.HashMap;

public class VirtualCurrencyBackendSponsorpay implements IActivityResultListener, SponsorpayCurrencyUpdateListener, VirtualCurrencyBackend {

  // Localization strings for Sponsorpay.
  private static final String LOCALIZED_CURRENCY = "sponsorpay.currency.name";
  /**
   * The constants ending in dialog, error and loading text name the five SDK UI strings a module
   * may translate; the currency constant names the offer wall currency label.
   */
  private static final String LOCALIZED_DISMISS_ERROR_DIALOG = "sponsorpay.error.dialog.dismiss";
  private static final String LOCALIZED_ERROR_DIALOG_TITLE = "sponsorpay.error.dialog.title";
  private static final String LOCALIZED_GENERIC_ERROR = "sponsorpay.generic.error";
  /**
   * Prefix placed between the module identifier and the text key to form a translation key.
   */
  private static final String LOCALIZED_ITEM_NAME = "sponsorpay.translation.";
  private static final String LOCALIZED_LOADING_INTERSTITIAL = "sponsorpay.loading.interstitial";
  private static final String LOCALIZED_LOADING_OFFERWALL = "sponsorpay.loading.offerwall";

  // BackendData keys for this backend.
  public static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "sponsorpay.application.identifier";
  public static final String BACKEND_KEY_SECURITY_TOKEN = "sponsorpay.security.token";

  /**
   * Module whose translations are currently set in the SDK, shared by all instances; null means no
   * module's strings are known to be installed.
   */
  private static String localizationIdentifier = null;
  /**
   * SDK default texts keyed by the localization constants, filled once and used when a module has
   * no translation of its own.
   */
  private static HashMap<String, String> defaultMessages = new HashMap<String, String>();

  private HashMap<String, String> mBackendData;
  private String mCredentials;
  /**
   * Returned by PluginRegistry in init; it starts the offer wall and is the code onActivityResult
   * matches to recognise that wall's result.
   */
  private int mCurrencyRequestCode;
  private String mModuleIdentifier;

  /**
   * The full key is "<module>.sponsorpay.translation.<identifier>", checked first with the
   * "android." prefix. For module "gems" and the currency name, the lookup tries
   * "android.gems.sponsorpay.translation.sponsorpay.currency.name" and then the same key without
   * the prefix.
   */
  private String getTranslatedItemName(final String module, final String identifier) {
    return Utility.getStringProperty(module + "." + LOCALIZED_ITEM_NAME + identifier, mBackendData, true, null);
  }

  private void updateLocalizedText() {

    // Skips all five updates when this module's strings are already installed, so showing the wall
    // repeatedly for one module sets them only once.
    if (mModuleIdentifier.equals(localizationIdentifier) == false) {
      // Set next localization.

      String string = getTranslatedItemName(mModuleIdentifier, LOCALIZED_ERROR_DIALOG_TITLE);
      // Each of the five strings uses the module translation when present, else the default
      // captured in init.
      if (string == null) {
        string = defaultMessages.get(LOCALIZED_ERROR_DIALOG_TITLE);
      }
      SponsorPayPublisher.setCustomUIString(UIStringIdentifier.ERROR_DIALOG_TITLE, string);

      string = getTranslatedItemName(mModuleIdentifier, LOCALIZED_DISMISS_ERROR_DIALOG);
      if (string == null) {
        string = defaultMessages.get(LOCALIZED_DISMISS_ERROR_DIALOG);
      }
      SponsorPayPublisher.setCustomUIString(UIStringIdentifier.DISMISS_ERROR_DIALOG, string);

      string = getTranslatedItemName(mModuleIdentifier, LOCALIZED_GENERIC_ERROR);
      if (string == null) {
        string = defaultMessages.get(LOCALIZED_GENERIC_ERROR);
      }
      SponsorPayPublisher.setCustomUIString(UIStringIdentifier.GENERIC_ERROR, string);

      string = getTranslatedItemName(mModuleIdentifier, LOCALIZED_LOADING_INTERSTITIAL);
      if (string == null) {
        string = defaultMessages.get(LOCALIZED_LOADING_INTERSTITIAL);
      }
      SponsorPayPublisher.setCustomUIString(UIStringIdentifier.LOADING_INTERSTITIAL, string);

      string = getTranslatedItemName(mModuleIdentifier, LOCALIZED_LOADING_OFFERWALL);
      if (string == null) {
        string = defaultMessages.get(LOCALIZED_LOADING_OFFERWALL);
      }
      SponsorPayPublisher.setCustomUIString(UIStringIdentifier.LOADING_OFFERWALL, string);

      // Recorded only after all five strings are set, so the next call for the same module does
      // nothing.
      localizationIdentifier = mModuleIdentifier;
    }
  }

  @Override
  public void dispose() {
    Application.getApplicationInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {

        if (VirtualCurrencyManager.enableLogs) {
          Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): dispose()");
          Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // Only clears the marker when this module owns the installed strings, so the next module
        // to show offers reinstalls its own; another module's marker is left alone.
        if (mModuleIdentifier.equals(localizationIdentifier)) {
          localizationIdentifier = null;
        }

        SponsorpayCurrencyUpdate.sharedInstance().unregisterCurrencyUpdateListener(VirtualCurrencyBackendSponsorpay.this);

        PluginRegistry.unregisterActivityResultListener(mCurrencyRequestCode);
      }
    });
  }

  @Override
  public String getCredentials() {
    if (VirtualCurrencyManager.enableLogs) {
      Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): getCredentials()");
      Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
    }

    // Null until the init runnable has run on the UI thread and SponsorPay.start has returned.
    return mCredentials;
  }

  @Override
  public void init(final String moduleIdentifier, final HashMap<String, String> backendData) {

    final Activity activity = Application.getApplicationInstance();
    // All setup runs inside this runnable, so the exceptions below are thrown on the UI thread,
    // not back to the caller of init, and the fields stay unset until it runs.
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {

        // Read the module specific settings from the backend data.
        final String applicationIdentifier = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, true, null);
        final String securityToken = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_SECURITY_TOKEN, backendData, true, null);
        if (applicationIdentifier == null) {
          throw new IllegalArgumentException("VirtualCurrencyBackendSponsorpay(" + moduleIdentifier + "): Invalid application identifier. Use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to set a valid identifier");
        }
        if (securityToken == null) {
          throw new IllegalArgumentException("VirtualCurrencyBackendSponsorpay(" + moduleIdentifier + "): Invalid security token. Use " + BACKEND_KEY_SECURITY_TOKEN + " to set a valid token");
        }

        if (VirtualCurrencyManager.enableLogs) {
          Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + moduleIdentifier + "): init()");
          Log.i("VirtualCurrencyManager", "    ApplicationID: " + applicationIdentifier);
          // The security token is masked, never written to the log.
          Log.i("VirtualCurrencyManager", "    ApplicationSecret: ***");
          Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());

          SponsorPayLogger.enableLogging(true);
        }

        mModuleIdentifier = moduleIdentifier;

        mBackendData = backendData;

        // Registered before the SDK starts, so the request code exists before any offer wall can
        // be shown.
        mCurrencyRequestCode = PluginRegistry.registerActivityResultListener(VirtualCurrencyBackendSponsorpay.this);

        SponsorpayCurrencyUpdate.sharedInstance().registerCurrencyUpdateListener(VirtualCurrencyBackendSponsorpay.this);

        // Uses the identifier persisted by Utility.getUuid as the user id, keeping the same user
        // across app restarts.
        mCredentials = SponsorPay.start(applicationIdentifier, Utility.getUuid(), securityToken, activity);

        // Stops the SDK from showing its own toast, leaving reward reporting to the coin events
        // below.
        SPVirtualCurrencyConnector.shouldShowToastNotification(false);

        // The map is static, so only the first init of any instance fills it; later instances
        // reuse those values.
        if (defaultMessages.size() == 0) {
          defaultMessages.put(LOCALIZED_ERROR_DIALOG_TITLE, SponsorPayPublisher.getUIString(UIStringIdentifier.ERROR_DIALOG_TITLE));
          defaultMessages.put(LOCALIZED_DISMISS_ERROR_DIALOG, SponsorPayPublisher.getUIString(UIStringIdentifier.DISMISS_ERROR_DIALOG));
          defaultMessages.put(LOCALIZED_GENERIC_ERROR, SponsorPayPublisher.getUIString(UIStringIdentifier.GENERIC_ERROR));
          defaultMessages.put(LOCALIZED_LOADING_INTERSTITIAL, SponsorPayPublisher.getUIString(UIStringIdentifier.LOADING_INTERSTITIAL));
          defaultMessages.put(LOCALIZED_LOADING_OFFERWALL, SponsorPayPublisher.getUIString(UIStringIdentifier.LOADING_OFFERWALL));
        }

        // Asks for a balance right after setup, so coins earned while the app was closed can be
        // reported.
        requestCurrencyUpdate();
      }
    });
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (VirtualCurrencyManager.enableLogs) {
      Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + ") : onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
      Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
    }

    // Results with other request codes belong to other listeners and are ignored.
    if (requestCode == mCurrencyRequestCode) {
      // After the wall closes the balance is checked again, then listeners learn the wall closed.
      requestCurrencyUpdate();
      VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
    }
  }

  @Override
  public void onSPCurrencyDeltaReceived(final SPCurrencyServerSuccessfulResponse spCurrencyServerSuccessfulResponse) {
    if (VirtualCurrencyManager.enableLogs) {
      Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): onSPCurrencyDeltaReceived(" + spCurrencyServerSuccessfulResponse.getDeltaOfCoins() + ")");
      Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
    }

    // The delta is rounded to whole coins: 2.5 becomes 3 and 0.4 becomes 0. Only positive amounts
    // raise an event, so zero or negative deltas are dropped.
    final int coins = (int) Math.round(spCurrencyServerSuccessfulResponse.getDeltaOfCoins());
    if (coins > 0) {
      VirtualCurrencyManager.fireOnCoinsEarned(mModuleIdentifier, coins);
    }
  }

  @Override
  public void onSPCurrencyServerError(final SPCurrencyServerErrorResponse spCurrencyServerErrorResponse) {
    if (VirtualCurrencyManager.enableLogs) {
      Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): onSPCurrencyDeltaReceived(" + spCurrencyServerErrorResponse.getErrorMessage() + ")");
      Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
    }
  }

  @Override
  public void requestCurrencyUpdate() {
    Application.getApplicationInstance().runOnUiThread(new Runnable() {

      @Override
      public void run() {

        if (VirtualCurrencyManager.enableLogs) {
          Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): requestCurrencyUpdate()");
          Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // The shared updater answers through the listener methods above, onSPCurrencyDeltaReceived
        // or onSPCurrencyServerError.
        SponsorpayCurrencyUpdate.sharedInstance().requestCurrencyUpdate();
      }
    });
  }

  @Override
  public void requestOffers() {
    final Activity activity = Application.getApplicationInstance();
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {

        if (VirtualCurrencyManager.enableLogs) {
          Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): requestOffers()");
          Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // Credentials are null until init has finished, and in that case nothing is shown.
        if (mCredentials == null) {
          Log.e("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): Credentials unknown");
        } else {

          // Fetch the localized currency name for the module.
          final String currencyName = getTranslatedItemName(mModuleIdentifier, LOCALIZED_CURRENCY);
          // Installs this module's UI strings before the wall opens, since another module may have
          // replaced the SDK's global strings.
          updateLocalizedText();

          // Get Sponsorpay offer wall.
          final Intent offerwallIntent = SponsorPayPublisher.getIntentForOfferWallActivity(mCredentials, activity.getApplicationContext(), Boolean.FALSE, currencyName, null);

          // Show offer wall.
          activity.startActivityForResult(offerwallIntent, mCurrencyRequestCode);
        }
      }
    });
  }
}
