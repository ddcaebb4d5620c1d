package com.hg.android.cocos2dx.hgutil.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the Play Store reports it: its JSON purchase data. The signature that comes with it
 * is checked by Security, not here.
 */
public class Purchase {
	private final String orderId;
	private final String sku;
	private final String token;

	/**
	 * Throws JSONException when the purchase data is not a JSON object.
	 */
	public Purchase(String purchaseData, String signature) throws JSONException {
		JSONObject object = new JSONObject(purchaseData);
		orderId = object.optString("orderId");
		sku = object.optString("productId");
		token = object.optString("purchaseToken");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
