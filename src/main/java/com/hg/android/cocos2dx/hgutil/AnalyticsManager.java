package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * AnalyticsManager for android. This class is used by native and by other plug-ins to create and
 * access backends that log analytics events. Analytics has no callbacks to native.
 */
public class AnalyticsManager {
	public static boolean enableLogs = false;
	/**
	 * Backends are keyed by the identifier native passes in. Every static call below looks them up
	 * here.
	 */
	private static HashMap<String, AnalyticsBackend> sBackends = new HashMap<String, AnalyticsBackend>();

	/**
	 * The class needs a public no-argument constructor. Any listed failure is printed and yields
	 * null, so init() registers nothing.
	 */
	private static AnalyticsBackend createBackend(final String className)
	{
		AnalyticsBackend result = null;
		try {
			result = (AnalyticsBackend) Class.forName(className).newInstance();
		} catch (final InstantiationException e) {
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		} catch (final ClassNotFoundException e) {
			e.printStackTrace();
		} catch (final ClassCastException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**Removes and disposes the backend registered under the given identifier.*/
	public static void dispose(final String identifier)
	{
		final AnalyticsBackend backend = sBackends.remove(identifier);
		if (backend != null) {
			backend.dispose();
		}
	}

	/**Ends a timed event started under the given key.*/
	public static void endTimedEvent(final String identifier, final String key)
	{
		final AnalyticsBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.endTimedEvent(key);
		}
	}

	/**Logs that the given view was entered.*/
	public static void enterView(final String identifier, final String view)
	{
		final AnalyticsBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.enterView(view);
		}
	}

	/**Initializes this AnalyticsManager with the specified backend. The arguments are passed to the backend's init().*/
	public static void init(final String backendClassName, final String identifier, final HashMap<String, String> params)
	{
		enableLogs = Utility.getBooleanProperty("analyticsmanager.debug.logs", params, true, false);
		final AnalyticsBackend backend = createBackend(backendClassName);
		if (backend != null) {
			sBackends.put(identifier, backend);
			backend.init(identifier, params);
		}
	}

	/**Logs an event.*/
	public static void logEvent(final String identifier, final String key)
	{
		// An unknown identifier is ignored here and in the methods below.
		final AnalyticsBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.logEvent(key);
		}
	}

	/**Logs an event with parameters.*/
	public static void logEventWithParameters(final String identifier, final String key, final HashMap<String, String> parameters)
	{
		final AnalyticsBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.logEventWithParameters(key, parameters);
		}
	}

	/**Logs an event with parameters and a value.*/
	public static void logEventWithParametersAndValue(final String identifier, final String key, final HashMap<String, String> parameters, final int value)
	{
		final AnalyticsBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.logEventWithParametersAndValue(key, parameters, value);
		}
	}

	/**Logs an event with a value.*/
	public static void logEventWithValue(final String identifier, final String key, final int value)
	{
		final AnalyticsBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.logEventWithValue(key, value);
		}
	}

	/**Starts a timed event, ended by endTimedEvent().*/
	public static void logTimedEvent(final String identifier, final String key)
	{
		final AnalyticsBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.logTimedEvent(key);
		}
	}

	/**Starts a timed event with parameters, ended by endTimedEvent().*/
	public static void logTimedEventWithParameters(final String identifier, final String key, final HashMap<String, String> parameters)
	{
		final AnalyticsBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.logTimedEventWithParameters(key, parameters);
		}
	}

	/**Pauses the analytics session.*/
	public static void pauseSession(final String identifier)
	{
		final AnalyticsBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.pauseSession();
		}
	}

	/**Resumes the analytics session.*/
	public static void resumeSession(final String identifier)
	{
		final AnalyticsBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.resumeSession();
		}
	}

	/**Tracks a purchase of an item.*/
	public static void trackEcommercEvent(final String identifier, final String orderID, final String storeName, final double price, final String itemIdentifier, final String itemName, final String itemCurrency, final int itemQuantity)
	{
		final AnalyticsBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.trackEcommerceEvent(orderID, storeName, price, itemIdentifier, itemName, itemCurrency, itemQuantity);
		}
	}
}
