package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * VirtualCurrencyManager for android. This class is used by native to create and access backends
 * that show offer walls and deliver free coins.
 */
public class VirtualCurrencyManager {
	/**Turns on the backends' logs. Each init() sets it anew; it defaults to false.*/
	public static boolean enableLogs = false;
	/**
	 * Backends are keyed by the identifier native passes in. Every static call below looks them up
	 * here.
	 */
	private static HashMap<String, VirtualCurrencyBackend> sBackends = new HashMap<String, VirtualCurrencyBackend>();

	/**
	 * The class needs a public no-argument constructor. Any listed failure is printed and yields
	 * null, so init() registers nothing.
	 */
	private static VirtualCurrencyBackend createBackend(final String className)
	{
		VirtualCurrencyBackend result = null;
		try {
			result = (VirtualCurrencyBackend) Class.forName(className).newInstance();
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
		final VirtualCurrencyBackend backend = sBackends.remove(identifier);
		if (backend != null) {
			backend.dispose();
		}
	}

	/**Called when the user earned coins.*/
	public static void fireOnCoinsEarned(final String identifier, final int coins)
	{
		jniFireOnCoinsEarned(identifier, coins);
	}

	/**Called when the offer wall was closed and control is back in the application.*/
	public static void fireOnOfferwallClosed(final String identifier)
	{
		jniFireOnOfferwallClosed(identifier);
	}

	/**Initializes this VirtualCurrencyManager with the specified backend. The arguments are passed to the backend's init().*/
	public static void init(final String backendClassName, final String identifier, final HashMap<String, String> params)
	{
		enableLogs = Utility.getBooleanProperty("virtualcurrencymanager.debug.logs", params, true, false);
		final VirtualCurrencyBackend backend = createBackend(backendClassName);
		if (backend != null) {
			sBackends.put(identifier, backend);
			backend.init(identifier, params);
		}
	}

	/**
	 * These are implemented on the native side. Renaming them or changing their signatures breaks
	 * the JNI binding.
	 */
	private static native void jniFireOnCoinsEarned(final String identifier, final int coins);

	private static native void jniFireOnOfferwallClosed(final String identifier);

	/**Asks the backend registered under the given identifier for the coins earned.*/
	public static void requestCurrencyUpdate(final String identifier)
	{
		// An unknown identifier is ignored here and in requestOffers.
		final VirtualCurrencyBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.requestCurrencyUpdate();
		}
	}

	/**Shows the offer wall of the backend registered under the given identifier.*/
	public static void requestOffers(final String identifier)
	{
		final VirtualCurrencyBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.requestOffers();
		}
	}
}
