package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Interface of the analytics backends that AnalyticsManager creates by class name. Each call
 * comes from AnalyticsManager for the module the backend was created for.
 */
public interface AnalyticsBackend
{
	public void init(String moduleIdentifier, HashMap<String, String> data);

	public void dispose();

	public void logEvent(String key);

	public void logEventWithValue(String key, int value);

	public void logEventWithParameters(String key, HashMap<String, String> parameters);

	public void logEventWithParametersAndValue(String key, HashMap<String, String> parameters, int value);

	public void logTimedEvent(String key);

	public void logTimedEventWithParameters(String key, HashMap<String, String> parameters);

	public void endTimedEvent(String key);

	public void enterView(String view);

	public void pauseSession();

	public void resumeSession();

	public void trackEcommerceEvent(String orderID, String storeName, double price, String itemIdentifier, String itemName, String itemCurrency, int itemQuantity);
}
