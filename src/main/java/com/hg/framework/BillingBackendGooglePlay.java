/*
 * Connects the framework's billing layer to the Play billing client. init builds the client and
 * starts an asynchronous connection, and isBillingSupported waits for that setup result on a
 * worker thread. requestItemInformation queries product details for every registered item and
 * hands them to each ItemData, and requestPurchase launches the purchase flow from the details
 * stored there, remembering the item as pending. Purchase updates and restore queries both pass
 * through handlePurchase, which checks each purchase's RSA signature against the configured
 * developer key, keeps verified purchases by product id and fires success, restore or failure
 * events to BillingManager. consumePurchase later takes a stored purchase and consumes or
 * acknowledges it.
 */
package com.hg.framework;

import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.billing.AbstractBillingBackend;
import com.hg.framework.manager.billing.BillingError;
import com.hg.framework.manager.billing.ItemData;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing backend using the GooglePlay in-app billing.
 */
public class BillingBackendGooglePlay extends AbstractBillingBackend
    implements PurchasesUpdatedListener, BillingClientStateListener {

  /**
   * Read from "googleplay.debug.logs" with default false; gates the debug and info logging in this
   * class, while error logs are always written.
   */
  private final boolean debugLogs;

  /**
   * Created in init and set to null in dispose; consumePurchase, requestItemInformation and
   * requestPurchase use it without a null check, so init must have run before them.
   */
  BillingClient billingClient;
  /**
   * Verified purchases keyed by the product id taken from the purchase JSON; handlePurchase adds
   * entries and consumePurchase removes them, and a later purchase of the same id replaces the
   * earlier entry.
   */
  private final HashMap<String, Purchase> purchasesByItem = new HashMap<>();

  /**
   * Set only when launchBillingFlow returns OK and never cleared, so it names the most recently
   * launched item. It stays null before the first launch. Failure events without an item of their
   * own are reported against it, and it is the fallback product id when the purchase JSON has
   * none.
   */
  private String pendingItemId;

  /**
   * Base64 form of an X.509-encoded RSA public key from "googleplay.developer.key"; the
   * constructor rejects null and verifyPurchase rejects empty.
   */
  private final String developerKey;

  /**
   * True while a background support check runs; isBillingSupported returns early while it is set,
   * and checkBillingSupported clears it after firing its event.
   */
  private boolean billingSupportChecking;
  /**
   * True between requestItemInformation sending a query and onSkuDetailsResponse finishing, so
   * repeated requests in that window are ignored.
   */
  private boolean itemInfoRequested;
  
  /** The result code of the asynchronous setup request for the billing service. */
  private int billingSetupResult = 0;

  /**
   * registeredItems must already be filled when the superclass constructor returns, because it is
   * checked here together with the developer key.
   */
  public BillingBackendGooglePlay(String pluginName, HashMap<String, String> config) {

    super(pluginName, config);
    debugLogs = FrameworkWrapper.getBooleanProperty("googleplay.debug.logs", config, false);
    developerKey = FrameworkWrapper.getStringProperty("googleplay.developer.key", config, null);

    billingSupportChecking = false;
    itemInfoRequested = false;

    // Every problem found is added to one log message before throwing, so a config missing both
    // the key and the items reports both.
    if ((developerKey == null) || (registeredItems.size() == 0)) {
      final StringBuilder builder = new StringBuilder();
      builder.append("BillingBackendGooglePlay(").append(moduleIdentifier).append("): ctor()\n");
      builder.append("    ERROR creating the plugin");
      if (developerKey == null) {
        builder.append("\n    Missing developer key, use ")
            .append("googleplay.developer.key")
            .append("to set a valid developer key");
      }
      if (registeredItems.size() == 0) {
        builder.append("\n    No items were registered, use either ")
            .append("billingmanager.managed.item").append(".<item index> or ")
            .append("billingmanager.managed.item").append(".<item index> to register items");
      }
      FrameworkWrapper.logError(builder.toString());
      throw new IllegalArgumentException("Failed to create BillingBackend-GooglePlay module: " + moduleIdentifier);
    }
  }

  /**
   * Generates a public key from a string representation
   * 
   * @param signedData
   *          The string representation of the public key
   * @return Returns the generated PubicKey
   */
  private PublicKey generatePublicKey(String signedData) {
    /* Load the PublicKey from the base64 encoded string */
    try {
      // Malformed base64 throws IllegalArgumentException, which the catch below turns into a null
      // result.
      final byte[] decodedKey = Base64.decode(signedData, Base64.DEFAULT);
      final KeyFactory keyFactory = KeyFactory.getInstance("RSA");

      // X509EncodedKeySpec expects the DER SubjectPublicKeyInfo encoding of the key.
      return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    } catch (final Exception e) {
      // Any failure is only logged; verifyPurchase treats the resulting null as a failed
      // verification.
      FrameworkWrapper.logError("Error generating public key: " + e.getMessage());
    }
    return null;
  }

  /**
   * Handles the result of a purchase or restore request
   * 
   * @param purchases
   *          the list of purchases
   */
  private void handlePurchase(BillingResult billingResult, List<Purchase> purchases, boolean isRestore) {
    if (debugLogs) {
      FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): handlePurchase()\n" //
          + "    BillingResult.ResponseCode: " + billingResult.getResponseCode() + "\n"
          + "    Thread: " + FrameworkWrapper.getThreadInfo());
    }
    // Only an OK result leads to per-purchase processing; every other response code maps to
    // exactly one failure event for pendingItemId.
    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
      try {
        // An OK result with a null or empty list still counts as a failed purchase, reported as
        // ERROR_UNKNOWN.
        if (purchases == null || purchases.size() < 1) {
          FrameworkWrapper
          .logError("BillingBackendGooglePlay: Purchase failed, as we didn't receive any response data");

          BillingManager.fireOnRequestPurchaseFailure(this.moduleIdentifier, getItemId(pendingItemId), BillingError.ERROR_UNKNOWN);
          return;
        }
        // Each purchase in the list fires its own event, but the JSONException catch sits outside
        // the loop, so a parse error stops the remaining purchases from being handled.
        for (Purchase purchase : purchases) {
          final String signedData = purchase.getOriginalJson();
          final String signature = purchase.getSignature();
          final JSONObject purchaseData = new JSONObject(signedData);
          // The product id comes from the purchase JSON and falls back to pendingItemId when the
          // field is absent.
          final String itemIdentifier = purchaseData.optString("productId", pendingItemId);

          // Purchases in any other state, such as pending ones, fire a failure for pendingItemId
          // rather than for their own product id.
          if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (verifyPurchase(developerKey, signedData, signature)) {
              // This token is read only for the debug log; consumePurchase takes the token from
              // Purchase.getPurchaseToken instead.
              final String purchaseToken = purchaseData.optString("token", purchaseData.optString("purchaseToken", "<unknown token>"));

              if (debugLogs) {
                FrameworkWrapper.logDebug("BillingBackendGooglePlay: Successful purchase\n" //
                    + "    itemIdentifier: " + itemIdentifier + "\n" //
                    + "    purchaseToken: " + purchaseToken + "\n");
              }
              // The entry is stored before the event fires, so a listener that calls
              // consumePurchase from the event already finds it.
              purchasesByItem.put(itemIdentifier, purchase);

              // Restored and newly bought purchases differ only in the event fired; the quantity
              // passed is always 1.
              if (isRestore) {
                // fire transaction restored event
                BillingManager.fireOnTransactionRestored(moduleIdentifier, getItemId(itemIdentifier), 1);
              } else {
                BillingManager.fireOnRequestPurchaseSuccess(moduleIdentifier, getItemId(itemIdentifier), 1);
              }
            } else {
              FrameworkWrapper.logError("BillingBackendGooglePlay: Signature verification failed");
              // No entry is stored for a purchase whose signature fails, so consumePurchase cannot
              // act on it later.
              BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, getItemId(pendingItemId), BillingError.ERROR_DEVELOPER_ERROR);
            }
          } else {
            FrameworkWrapper.logError("BillingBackendGooglePlay: this item (" + itemIdentifier + "), has not been purchased yet: purchase.getPurchaseState = " + purchase.getPurchaseState());
            BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, getItemId(pendingItemId), BillingError.ERROR_UNKNOWN);
          }
        }
      } catch (JSONException e) {
        // Thrown when getOriginalJson does not parse as a JSON object.
        FrameworkWrapper.logError("BillingBackendGooglePlay: Exception parsing the server response: " + e.getMessage());
        BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, getItemId(pendingItemId), BillingError.ERROR_UNKNOWN);
      }
    } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
      FrameworkWrapper.logError("BillingBackendGooglePlay: Error processing purchase request for " + pendingItemId + " : Item already owned");
      BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, getItemId(pendingItemId), BillingError.ERROR_ITEM_ALREADY_OWNED);
    } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_NOT_OWNED) {
      FrameworkWrapper.logError("BillingBackendGooglePlay: Error processing purchase request for " + pendingItemId + " : Item not owned");
      BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, getItemId(pendingItemId), BillingError.ERROR_ITEM_NOT_OWNED);
    } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_UNAVAILABLE) {
      FrameworkWrapper.logError("BillingBackendGooglePlay: Error processing purchase request for " + pendingItemId + " : Item unavailable");
      BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, getItemId(pendingItemId), BillingError.ERROR_ITEM_UNAVAILABLE);
    } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
      FrameworkWrapper.logError("BillingBackendGooglePlay: Error processing purchase request for " + pendingItemId + " : User cancelled");
      BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, getItemId(pendingItemId), BillingError.ERROR_USER_CANCELED);
    } else {
      FrameworkWrapper.logError("BillingBackendGooglePlay: Error processing purchase request for " + pendingItemId + " : Unkown error");
      BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, getItemId(pendingItemId), BillingError.ERROR_UNKNOWN);
    }
  }

  /**
   * Called from the consumeAsync callback. On success it only logs. The purchase was already
   * removed from purchasesByItem, so after a failure a later consumePurchase for the item finds
   * nothing to consume.
   */
  private void onConsumeResponse(BillingResult result, String purchaseToken) {
    if (debugLogs) {
      FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): billingClient.consumeAsync()\n" //
          + "    purchaseToken: " + purchaseToken + "\n"
          + "    BillingResult.ResponseCode: " + result.getResponseCode() + "\n"
          + "    Thread: " + FrameworkWrapper.getThreadInfo());
    }
    if (result.getResponseCode() != BillingResponseCode.OK) {
      FrameworkWrapper.logError("BillingBackendGooglePlay: Error consuming purchase: response code: " + result.getResponseCode());
      BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, getItemId(pendingItemId), BillingError.ERROR_UNKNOWN);
    }
  }

  /**
   * Called from the acknowledgePurchase callback; as with consuming, a failure fires an event for
   * pendingItemId but the stored purchase is already gone.
   */
  private void onAcknowledgeResponse(BillingResult billingResult) {
    if (debugLogs) {
      FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): billingClient.acknowledgePurchase()\n" //
          + "    BillingResult.ResponseCode: " + billingResult.getResponseCode() + "\n"
          + "    Thread: " + FrameworkWrapper.getThreadInfo());
    }
    if (billingResult.getResponseCode() != BillingResponseCode.OK) {
      FrameworkWrapper.logError("BillingBackendGooglePlay: Error acknowledging purchase: response code: " + billingResult.getResponseCode());
      BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, getItemId(pendingItemId), BillingError.ERROR_UNKNOWN);
    }
  }

  /**
   * Runs as the only task of the executor created in isBillingSupported.
   */
  private void checkBillingSupported(ExecutorService service) {
    // The outer loop restarts the whole wait after an InterruptedException; an interrupt during
    // awaitTermination means the support event fires a second time.
    while (true) {
      try {
        // Polls every 300 ms until onBillingSetupFinished sets 1 or -1; if setup never finishes,
        // the loop keeps waiting.
        while (billingSetupResult == 0) {
          TimeUnit.MILLISECONDS.sleep(300);
        }

        if (debugLogs) {
          FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): isBillingSupported()\n" //
              + "    Result: " + (billingSetupResult == 1) + "\n"
              + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // A stored 1 fires true and -1 fires false.
        BillingManager.fireOnInAppPurchaseSupported(moduleIdentifier, (billingSetupResult == 1));

        // Waiting on its own executor from inside its running task cannot end early, so this waits
        // the full 500 ms and returns false; shutdown then lets the worker thread exit once this
        // task returns.
        if (!service.awaitTermination(500, TimeUnit.MILLISECONDS)) {
          service.shutdown();
        }
        billingSupportChecking = false;
        return;
      } catch (InterruptedException e) {
        // interrupted: start waiting again
      }
    }
  }

  /**
   * The list arrives untyped from the query callback, so each element is cast to ProductDetails.
   */
  private void onSkuDetailsResponse(final BillingResult result, final List productDetailsList) {

    // When the response is not OK, no item is updated, but the received-information event still
    // fires and the flag is cleared, so callers always get a completion.
    if (result.getResponseCode() == BillingResponseCode.OK) {

      final Iterator itr = productDetailsList.iterator();
      while (itr.hasNext()) {
        final ProductDetails productDetails = (ProductDetails) itr.next();
        final String itemId = productDetails.getProductId();
        final ItemData item = registeredItems.get(itemId);

        // Details for products that are not registered are skipped.
        if (item == null) {

          continue;
        }

        final ProductDetails.OneTimePurchaseOfferDetails pricingPhase = productDetails.getOneTimePurchaseOfferDetails();
        // Details without a one-time offer leave the ItemData unchanged, yet the native item
        // information below is still fired with whatever name and price it already held.
        if (pricingPhase != null) {

          // requestPurchase reads product details back from the ItemData via getProductDetails and
          // fails when they are null, so a purchase depends on this update having happened.
          item.updateFromProductDetails(productDetails, productDetails.d(), pricingPhase.b(), pricingPhase.c(), pricingPhase.a());
        }

        if (debugLogs) {
          FrameworkWrapper.logDebug("BillingBackendGooglePlay: received item information: " + itemId + " Name: " + item.getItemName() + " Price: " + item.getItemPriceString());
        }

        // Fired once per registered product in the response, with the product id mapped back
        // through getItemId.
        BillingManager.fireCreateNativeItemInformation(moduleIdentifier, getItemId(itemId), item.getItemName(), item.getItemPriceString());
      }
    }

    BillingManager.fireOnReceivedItemInformation(moduleIdentifier);
    // Cleared only after the final event, so a request made from inside that event is still
    // ignored.
    itemInfoRequested = false;
  }

  /**
   * Restore results go through handlePurchase with isRestore true. On error only a log entry is
   * written; no event fires.
   */
  private void onRestoreResponse(final BillingResult result, List list) {
    if (result.getResponseCode() == BillingResponseCode.OK) {
      // With isRestore true, verified purchases fire restored events, but failures inside
      // handlePurchase still fire purchase-failure events for pendingItemId.
      handlePurchase(result, list, true);
    } else {
      FrameworkWrapper.logError("BillingBackendGooglePlay: Error restoring purchases: " + result.getResponseCode());
    }
  }

  /**
   * Verify the autenticity of the signature of the data
   * 
   * @param publicKey
   *          the public key previous generated
   * @param signedData
   *          the data to verify
   * @param signature
   *          the signature to use on the verification
   * @return true when data is valid, false otherwise
   */
  private boolean verifySignature(PublicKey publicKey, String signedData, String signature) {

    // Stays false unless verification succeeds; any exception, such as bad base64 or an unusable
    // key, also yields false.
    boolean valid = false;

    try {
      // The data is hashed with SHA-1 and checked against an RSA signature made with the private
      // key that matches developerKey.
      final Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(publicKey);
      // The JSON string is turned into bytes with the platform default charset, UTF-8 on Android;
      // these bytes must equal the ones that were signed.
      security.wrapper.SignatureWrapper.update(sig, signedData.getBytes());

      // The signature is base64 text and is decoded before checking.
      if (security.wrapper.SignatureWrapper.verify(sig, Base64.decode(signature, Base64.DEFAULT))) {
        valid = true;
      } else {
        FrameworkWrapper.logError("Error verifying purchase");
      }

    } catch (Exception e) {
      FrameworkWrapper.logError("Exception verifying purchase: " + e.getMessage());
    }

    return valid;
  }

  /**
   * Verify the sucess of the purchase and its autenticity
   * 
   * @param publicKey
   *          the base64 encoded public key
   * @param signedData
   *          the data to verify
   * @param signature
   *          the signature to use on the verification
   * @return true when data is valid, false otherwise
   */
  private boolean verifyPurchase(String publicKey, String signedData, String signature) {

    // TextUtils.isEmpty treats null and "" alike, so a missing value in any of the three inputs
    // fails before any crypto work.
    if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) {
      FrameworkWrapper.logError("Purchase verification failed: missing data.");
      return false;
    }
    // The key is decoded again on every call; a null key counts as a failed verification.
    final PublicKey key = generatePublicKey(publicKey);
    if (key != null) {

      return verifySignature(key, signedData, signature);
    }
    return false;
  }

  @Override
  public void consumePurchase(String itemId) {
    // purchasesByItem is keyed by product identifiers, so the caller's id is translated with
    // getItemIdentifier first.
    final String itemIdentifier = getItemIdentifier(itemId);

    if (debugLogs) {
      FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): consumePurchase()\n" //
          + "    Item Identifier: " + itemIdentifier + "\n"
          + "    Thread: " + FrameworkWrapper.getThreadInfo());
    }

    // Removing before the asynchronous call means each stored purchase is acted on at most once.
    // With no stored purchase nothing happens and no event fires.
    final Purchase purchase = purchasesByItem.remove(itemIdentifier);
    if (purchase != null) {
      final String purchaseToken = purchase.getPurchaseToken();
      if (purchaseToken != null) {
        // consumeable items are consumed, all others are acknowledged if not acknowledged yet
        if (isConsumeableItem(itemIdentifier)) {

          // Consumable items are consumed; the token returned in the callback goes to
          // onConsumeResponse for logging.
          final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
          billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> onConsumeResponse(billingResult, outToken));
        } else if (!purchase.isAcknowledged()) {
          final AcknowledgePurchaseParams acknowledgePurchaseParams =
              AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
          // Non-consumable items are acknowledged only while isAcknowledged is false; already
          // acknowledged ones are only logged.
          billingClient.acknowledgePurchase(acknowledgePurchaseParams,
              billingResult -> onAcknowledgeResponse(billingResult));
        } else if (debugLogs) {
          FrameworkWrapper.logInfo("BillingBackendGooglePlay: Item " + itemIdentifier + " is already acknowledged.");
        }
      } else {
        FrameworkWrapper.logError("BillingBackendGooglePlay: Error consuming purchase: Purchase tocken is null");
        // The failure is reported for pendingItemId, not for the item being consumed.
        BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, getItemId(pendingItemId), BillingError.ERROR_UNKNOWN);
      }
    }
  }

  @Override
  public void dispose() {
    if (debugLogs) {
      FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): dispose()\n" //
          + "    Thread: " + FrameworkWrapper.getThreadInfo());
    }
    // The null check makes a repeated dispose harmless; afterwards the methods that use
    // billingClient need init to run again.
    if (billingClient != null) {
      // disconnect from the service
      billingClient.endConnection();
      billingClient = null;
    }
  }

  @Override
  public void init() {
    // start listening for updates
    billingClient = BillingClient.newBuilder(FrameworkWrapper.getActivity())
      .setListener(this).enablePendingPurchases().build();

    // Start setup. This is asynchronous and the specified listener will be called once setup
    // completes.
    // It also starts to report all the new purchases through onPurchasesUpdated() callback.
    billingClient.startConnection(this);

    // When debug logging is on, the developer key is written to the log along with the debug info.
    if (debugLogs) {
      final StringBuilder builder = new StringBuilder();
      builder.append("BillingBackendGooglePlay(").append(moduleIdentifier).append("): init()\n");
      appendDebugInfo(builder);
      builder.append("    Developer Key: ").append(developerKey).append("\n") //
          .append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
      FrameworkWrapper.logDebug(builder.toString());
    }
  }

  @Override
  public void isBillingSupported() {
    if (debugLogs) {
      FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): isBillingSupported()\n" //
          + "    Thread: " + FrameworkWrapper.getThreadInfo());
    }
    //check if we are already quering this information. If true return;
    if (billingSupportChecking) {
      return;
    }
    // Set before the worker starts so a second call made while it waits returns early instead of
    // starting another executor.
    billingSupportChecking = true;

    //create a thread in background for verifying if the system supports billing purchases
    final ExecutorService service = Executors.newFixedThreadPool(1);
    // Each check gets its own single-thread executor, which checkBillingSupported shuts down after
    // firing the event.
    service.execute(() -> checkBillingSupported(service));
  }

  @Override
  public void onBillingServiceDisconnected() {
    // Only logs: nothing here reconnects, and billingSetupResult keeps its earlier value.
    if (debugLogs) {
      FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): onBillingServiceDisconnected()\n" //
          + "    Thread: " + FrameworkWrapper.getThreadInfo());
    }
  }

  /**
   * Method called when setup has finished; status can be success or failure.
   * 
   * @param aResult
   *          result of the setup
   */
  @Override
  public void onBillingSetupFinished(BillingResult aResult) {
    if (debugLogs) {
      FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): onBillingSetupFinished()\n" //
          + "    BillingResult.ResponseCode: " + aResult.getResponseCode() + "\n"
          + "    Thread: " + FrameworkWrapper.getThreadInfo());
    }
    // Any code other than OK maps to -1; either non-zero value releases the polling loop in
    // checkBillingSupported.
    billingSetupResult = (aResult.getResponseCode() == BillingResponseCode.OK) ? 1 : -1;
  }

  /**
   * Method called when a purchase is made
   * 
   * @param billingResult
   *          status of the purchase
   * @param purchases
   *          the list of purchases
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult,
      List<Purchase> purchases) {
    if (debugLogs) {
      FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): onPurchasesUpdated()\n" //
          + "    BillingResult.ResponseCode: " + billingResult.getResponseCode() + "\n"
          + "    Thread: " + FrameworkWrapper.getThreadInfo());
    }

    // isRestore is false, so successes here fire purchase-success events, not restored events.
    handlePurchase(billingResult, purchases, false);
  }

  @Override
  public void requestItemInformation() {
    if (debugLogs) {
      FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): requestItemInformation()\n" //
          + "    Thread: " + FrameworkWrapper.getThreadInfo());
    }

    if (itemInfoRequested) {

      return;
    }

    itemInfoRequested = true;

    // One "inapp" product is queried for each registered id; the constructor guarantees there is
    // at least one.
    final ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
    for (String prodId : registeredItems.keySet()) {
      products.add(QueryProductDetailsParams
          .Product.newBuilder().setProductId(prodId).setProductType("inapp").build());
    }

    final QueryProductDetailsParams params = QueryProductDetailsParams
        .newBuilder().setProductList(products).build();

    // The response is handled in onSkuDetailsResponse, which fires the events and clears
    // itemInfoRequested.
    billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> onSkuDetailsResponse(billingResult, productDetailsList));
  }

  @Override
  public void requestPurchase(String itemId) {
    final String itemIdentifier = getItemIdentifier(itemId);

    if (debugLogs) {
      FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): requestPurchase()\n" //
          + "    Item Identifier: " + itemIdentifier + "\n"
          + "    Thread: " + FrameworkWrapper.getThreadInfo());
    }

    //Check if item is registered
    final ItemData item = registeredItems.get(itemIdentifier);
    // Unregistered items fail at once with ERROR_UNKNOWN, and nothing is sent to the billing
    // client.
    if (item == null) {
      FrameworkWrapper.logError("BillingBackendGooglePlay: Error purchasing item: " + itemIdentifier + ". Item not registered.");
      BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, getItemId(itemIdentifier), BillingError.ERROR_UNKNOWN);
      return;
    }
    final ProductDetails productDetails = (ProductDetails)item.getProductDetails();
    // Details are only present after requestItemInformation has received a response for this item.
    if (productDetails != null) {
      final ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
      productDetailsParamsList.add(
          BillingFlowParams.ProductDetailsParams.newBuilder()
              .setProductDetails(productDetails)
              .build());
      //initialize purchase flow
      final BillingFlowParams billingFlowParams =
          BillingFlowParams.newBuilder()
              .setProductDetailsParamsList(productDetailsParamsList)
              .build();
      FrameworkWrapper.getActivity().getRequestedOrientation();
      final BillingResult billingResult =
          billingClient.launchBillingFlow(FrameworkWrapper.getActivity(), billingFlowParams);
      if (billingResult.getResponseCode() == BillingResponseCode.OK) {
        // pendingItemId changes only when the flow launched; the outcome arrives later through
        // onPurchasesUpdated.
        pendingItemId = itemIdentifier;
      } else {
        // A launch that does not return OK fails right away, and pendingItemId keeps its previous
        // value.
        BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, getItemId(itemIdentifier), BillingError.ERROR_UNKNOWN);
      }


    } else {
      FrameworkWrapper.logError("BillingBackendGooglePlay: Error purchasing item: " + itemIdentifier + ". SkuDetails not available. Did you request item information?");
      BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, getItemId(itemIdentifier), BillingError.ERROR_UNKNOWN);
    }
  }

  @Override
  public void requestRestoreTransactions() {
    if (debugLogs) {
      FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): requestRestoreTransactions()\n" //
          + "    Thread: " + FrameworkWrapper.getThreadInfo());
    }
    // Without a client, nothing is queried and no event fires.
    if (billingClient != null) {
      // Queries the owned "inapp" purchases; the result goes through onRestoreResponse and then
      // handlePurchase.
      billingClient.queryPurchasesAsync(
          QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (billingResult, list) -> onRestoreResponse(billingResult, list));
    }
  }
}
