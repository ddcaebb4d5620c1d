// Stand-in for the Play Store's in-app billing service, which is not here. It answers unpaid: nothing
// is owned and no purchase completes unless a caller's own buy() sets it, and item details come only
// from what putItem() puts in its catalog. It serves API version 3 and the "inapp" type, keeps owned
// purchases in order and pages them by pageSize, and writes each call it gets into `calls`.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** How many owned purchases one getPurchases page holds. */
    public int pageSize = 100;
    private final Context context;
    private final LinkedHashMap<String, String> catalog = new LinkedHashMap<String, String>();
    /** Owned purchases by token: {sku, purchase data, signature}. */
    private final LinkedHashMap<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private int orders;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** Puts an item into the catalog, its price given in millionths of the currency unit. */
    public synchronized void putItem(String sku, String title, long priceMicros, String currency) throws JSONException {
        catalog.put(sku, new JSONObject()
                .put("productId", sku)
                .put("type", "inapp")
                .put("title", title)
                .put("price", String.format(Locale.US, "%.2f %s", priceMicros / 1E6, currency))
                .put("price_amount_micros", priceMicros)
                .put("price_currency_code", currency)
                .toString());
    }

    /**
     * Completes a purchase of a catalog item as the store's purchase screen would, with the given
     * signature (this stand-in holds no signing key), and returns the result data the screen hands back.
     */
    public synchronized Intent buy(String sku, String signature) throws JSONException {
        if (!catalog.containsKey(sku)) {
            return new Intent().putExtra("RESPONSE_CODE", ITEM_UNAVAILABLE);
        }
        orders++;
        String token = "token-" + orders;
        String data = new JSONObject()
                .put("orderId", "order-" + orders)
                .put("packageName", context.getPackageName())
                .put("productId", sku)
                .put("purchaseToken", token)
                .toString();
        owned.put(token, new String[] {sku, data, signature});
        return new Intent()
                .putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        calls.add("isBillingSupported " + type);
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        calls.add("getSkuDetails " + skus);
        if (skus == null || skus.isEmpty()) {
            return response(DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (catalog.containsKey(sku)) {
                details.add(catalog.get(sku));
            }
        }
        Bundle result = response(OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        calls.add("getBuyIntent " + sku);
        if (!catalog.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("sku", sku);
        Bundle result = response(OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        calls.add("getPurchases " + continuationToken);
        List<String[]> all = new ArrayList<String[]>(owned.values());
        int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        int end = Math.min(all.size(), start + pageSize);
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : all.subList(start, end)) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle result = response(OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (end < all.size()) {
            result.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(end));
        }
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        calls.add("consumePurchase " + purchaseToken);
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
