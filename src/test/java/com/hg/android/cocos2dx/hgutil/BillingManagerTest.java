package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.BehindSignatureCheck;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game sells items through BillingManager and the Play Store backend. The store is a stand-in
 * that answers unpaid; no key here passes the purchase signature check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingManagerTest.ShadowBillingManager.class)
public class BillingManagerTest {
  /**
   * The backend's class name is also its key in sBackendInstances, so shop and other share one
   * backend, which keeps each module's data in backendData_.
   */
  static final String PLAY = "com.hg.android.cocos2dx.hgutil.BillingBackendGooglePlay";

  @Implements(BillingManager.class)
  public static class ShadowBillingManager {
    /**
     * Synchronized because the worker thread adds to it while the test thread reads it.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    @Implementation protected static void jniFireOnInAppPurchaseSupported(String m, boolean s) { calls.add("supported " + m + " " + s); }
    @Implementation protected static void jniFireOnReceivedItemInformation(String m, String sku, String name, String price) { calls.add("info " + m + " " + sku + " " + name + " " + price); }
    @Implementation protected static void jniFireOnReceivedItemInformationFinished(String m) { calls.add("finished " + m); }
    @Implementation protected static void jniFireOnCompleteTransaction(String m, String sku) { calls.add("complete " + m + " " + sku); }
    @Implementation protected static void jniFireOnFailedTransaction(String m, String sku, int code) { calls.add("failed " + m + " " + sku + " " + code); }
    @Implementation protected static void jniFireOnRestoreTransaction(String m, String sku) { calls.add("restore " + m + " " + sku); }
  }

  Application app;
  InAppBillingService store;
  /** A well-formed public key whose private half nobody uses. */
  String key;

  @Before
  public void setUp() throws Exception {
    // The list is static and would otherwise carry calls over from an earlier test.
    ShadowBillingManager.calls.clear();
    app = BehindSignatureCheck.launch();
    store = new InAppBillingService(app);
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
        new ComponentName("com.android.vending", "InAppBillingService"), store);
    // The private half is thrown away, so a signature string can never verify against this key.
    key = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
  }

  @After
  public void disposeModules() {
    // Disposes every module name that the tests use, so that no module or backend carries over
    // into the next test.
    for (String module : new String[] {"shop", "other", "nokey"}) {
      BillingManager.dispose(module);
    }
  }

  /**
   * The debug flag stays unprefixed, and the other entries come in key-value pairs under the
   * module's name. For example, params("shop", "a", "b") gives billingmanager.debug.logs=true and
   * shop.a=b.
   */
  static HashMap<String, String> params(String module, String... entries) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("billingmanager.debug.logs", "true");
    for (int i = 0; i < entries.length; i += 2) {
      params.put(module + "." + entries[i], entries[i + 1]);
    }
    return params;
  }

  static Object backend() {
    return ReflectionHelpers.<Map<String, ?>>getStaticField(BillingManager.class, "sBackendInstances").get(PLAY);
  }

  static Thread worker() {
    return ReflectionHelpers.getField(backend(), "workerThread");
  }

  /** Waits until the worker waits for work, so that a call made next is not lost on it. */
  static void settle() throws InterruptedException {
    // Waits at most 1000 × 5 ms, about 5 s, and then goes on regardless.
    for (int i = 0; i < 1000 && worker().getState() != Thread.State.WAITING; i++) {
      Thread.sleep(5);
    }
  }

  /** The store answers the backend's bind; the queued jobs then run. */
  static void connect() throws InterruptedException {
    settle();
    ShadowLooper.idleMainLooper();
  }

  /** Waits until native has received what is expected. */
  static void await(String expected) throws InterruptedException {
    // The whole list must match as a string. settle afterwards keeps a call made next from being
    // lost on a busy worker.
    for (int i = 0; i < 1000 && !ShadowBillingManager.calls.toString().equals(expected); i++) {
      Thread.sleep(5);
    }
    assertEquals(expected, ShadowBillingManager.calls.toString());
    settle();
  }

  @Test
  public void initRegistersItemsUpToTheFirstGapAndReportsSupport() throws Exception {
    // Item 2 is missing, so after-gap (item 3) is never registered. The store is asked for the
    // consumables and then the managed item: gold, gems, noads.
    BillingManager.init(PLAY, "shop", params("shop", "billingmanager.consumable.item.0", "gold",
        "billingmanager.consumable.item.1", "gems", "billingmanager.consumable.item.3", "after-gap",
        "billingmanager.managed.item.0", "noads", "googleplay.developer.key", key));
    // These calls come before the bind and run once connect lets the queued jobs go.
    BillingManager.isBillingSupported("shop");
    BillingManager.requestItemInformation("shop");
    connect();
    await("[supported shop true, finished shop]");
    assertEquals("[isBillingSupported inapp, getSkuDetails [gold, gems, noads]]", store.calls.toString());
  }

  @Test
  public void itemInformationReachesNativeAndFinishesEvenOnAnError() throws Exception {
    // Prices are given in micros: 990000 / 1,000,000 = 0.99.
    store.putItem("gold", "Gold", 990000, "EUR");
    store.putItem("noads", "No ads", 2490000, "USD");
    BillingManager.init(PLAY, "shop", params("shop", "billingmanager.consumable.item.0", "gold",
        "billingmanager.consumable.item.1", "gems", "billingmanager.managed.item.0", "noads"));
    // A module without items still asks the store with an empty list and still gets its finished
    // callback.
    BillingManager.init(PLAY, "other", params("other"));
    BillingManager.requestItemInformation("shop");
    BillingManager.requestItemInformation("other");
    connect();
    // gems is unknown to the store and yields no info line, yet shop still finishes.
    await("[info shop gold Gold 0.99 EUR, info shop noads No ads 2.49 USD, finished shop, finished other]");
    Object shop = ReflectionHelpers.<Map<String, ?>>getField(backend(), "backendData_").get("shop");
    Object gold = ReflectionHelpers.<List<?>>getField(shop, "itemData_").get(0);
    // The price stored per item is the micros converted, 0.99, kept next to its currency.
    assertEquals(0.99, ReflectionHelpers.<Double>getField(gold, "itemPrice"), 0);
    assertEquals("EUR", ReflectionHelpers.getField(gold, "itemCurrency"));
    assertEquals("[getSkuDetails [gold, gems, noads], getSkuDetails []]", store.calls.toString());
  }

  @Test
  public void purchaseResultsReportFailuresWhileTheSignatureCheckHolds() throws Exception {
    store.putItem("gold", "Gold", 990000, "EUR");
    store.putItem("noads", "No ads", 2490000, "USD");
    HashMap<String, String> analytics = new HashMap<String, String>();
    analytics.put("ga.google.application.identifier", "UA-7");
    // The analytics module named in the billing params is the one that receives the billing hits.
    AnalyticsManager.init(AnalyticsManagerTest.GOOGLE, "ga", analytics);
    BillingManager.init(PLAY, "shop", params("shop", "billingmanager.consumable.item.0", "gold",
        "googleplay.developer.key", key, "googleplay.analytics.module", "ga"));
    for (int i = 0; i < 5; i++) {
      BillingManager.requestPurchase("shop", "gold");
    }
    // The unknown SKU fails with code 8 and shows no store popup, so only the five gold requests
    // count toward the popups and their request codes.
    BillingManager.requestPurchase("shop", "unknown");
    connect();
    await("[failed shop unknown 8]");
    ShadowLooper.idleMainLooper();

    // The five gold requests took consecutive codes, so the last one minus 4 is the first. For
    // example, a last code of 104 gives 100 to 104.
    int code = shadowOf(app).getLastIntentSenderRequest().requestCode - 4;
    // A cancel with RESPONSE_CODE 1 is reported with code 1 and logged as CANCELED.
    app.onActivityResult(code, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    app.onActivityResult(code + 1, Activity.RESULT_OK, null);
    // The data holds no signature, so the result is "No purchase or signature data".
    app.onActivityResult(code + 2, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{}"));
    // A noads purchase answering a gold request is rejected as an unexpected item.
    app.onActivityResult(code + 3, Activity.RESULT_OK, store.buy("noads", "c2lnbmF0dXJl"));
    Intent bought = store.buy("gold", "c2lnbmF0dXJl");
    app.onActivityResult(code + 4, Activity.RESULT_OK, bought);
    // The same request code a second time adds no call, so five gold failures appear for five
    // requests.
    app.onActivityResult(code + 4, Activity.RESULT_OK, bought);
    assertEquals("[failed shop unknown 8, failed shop gold 1, failed shop gold 8, failed shop gold 8, failed shop gold 8, failed shop gold 8]",
        ShadowBillingManager.calls.toString());

    // Each popup logs one screenview, and then each result logs one event labelled with its
    // outcome.
    List<String> hits = new ArrayList<String>(Collections.nCopies(5, "{screenName=HG:GooglePlayBillingPopup, type=screenview}"));
    for (String result : new String[] {"CANCELED", "ERROR: No response data", "ERROR: No purchase or signature data",
        "ERROR: Unexpected Item Identifier", "ERROR: Signature verification Failed"}) {
      hits.add("{action=gold, category=HG:InAppPurchase, label=" + result + ", type=event}");
    }
    assertEquals(hits, AnalyticsManagerTest.hits("ga"));
  }

  @Test
  public void restoreSkipsUnverifiedItemsPagesAndStopsForADisposedModule() throws Exception {
    store.putItem("gold", "Gold", 990000, "EUR");
    store.putItem("noads", "No ads", 2490000, "USD");
    store.buy("gold", "c2lnbmF0dXJl");
    // noads has an empty signature, and with pageSize 1 each getPurchases answer holds one
    // purchase plus a continuation token.
    store.buy("noads", "");
    store.pageSize = 1;
    BillingManager.init(PLAY, "shop", params("shop", "billingmanager.consumable.item.0", "gold",
        "billingmanager.managed.item.0", "noads", "googleplay.developer.key", key));
    BillingManager.init(PLAY, "nokey", params("nokey", "billingmanager.consumable.item.0", "gold"));
    BillingManager.init(PLAY, "other", params("other", "googleplay.developer.key", key));
    BillingManager.requestRestoreTransactions("shop");
    BillingManager.requestRestoreTransactions("nokey");
    BillingManager.requestRestoreTransactions("other");
    // other is disposed before the bind, so its queued restore never reaches the store.
    BillingManager.dispose("other");
    BillingManager.isBillingSupported("shop");
    connect();
    await("[supported shop true]");
    // shop and nokey each fetch two pages: the first with a null token, the second with token 1.
    // No restore reaches native, since gold's signature fails, noads has none and nokey has no
    // key.
    assertEquals("[getPurchases null, getPurchases 1, getPurchases null, getPurchases 1, getPurchases null, isBillingSupported inapp]",
        store.calls.toString());
  }

  @Test
  public void disposingTheLastModuleUnbindsAndEndsTheWorker() throws Exception {
    BillingManager.init(PLAY, "shop", params("shop"));
    BillingManager.init(PLAY, "other", params("other"));
    connect();
    Thread worker = worker();
    BillingManager.dispose("shop");
    // One module is still left, so the shared connection stays bound.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    BillingManager.dispose("other");
    // Disposing the last module unbinds once, and the worker thread ends.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    worker.join(5000);
    assertFalse(worker.isAlive());

    // After a full dispose, init binds again and the support answer arrives through a new worker.
    BillingManager.init(PLAY, "shop", params("shop"));
    BillingManager.isBillingSupported("shop");
    connect();
    await("[supported shop true]");
  }
}
