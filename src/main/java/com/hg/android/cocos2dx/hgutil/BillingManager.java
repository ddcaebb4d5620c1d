package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * BillingManager for android. This class is used by native to create and access backends that sell
 * in-app items, and reports their results back to native.
 */
public class BillingManager {
	public static boolean enableLogs = false;
	/**
	 * Backends are keyed by the identifier native passes in. Every static call below looks them up
	 * here.
	 */
	private static HashMap<String, BillingBackend> sBackends = new HashMap<String, BillingBackend>();
	/**
	 * One backend instance per class serves all modules of that class, keyed by class name.
	 */
	private static HashMap<String, BillingBackend> sBackendInstances = new HashMap<String, BillingBackend>();

	/**
	 * Returns the instance already made for the class, or makes one through its public no-argument
	 * constructor. Any listed failure is printed and yields null, so init() registers nothing.
	 */
	private static BillingBackend createBackend(final String className)
	{
		BillingBackend result = sBackendInstances.get(className);
		if (result != null) {
			return result;
		}
		try {
			result = (BillingBackend) Class.forName(className).newInstance();
			sBackendInstances.put(className, result);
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

	/**Removes the module registered under the given identifier and disposes it in its backend.*/
	public static void dispose(final String identifier)
	{
		final BillingBackend backend = sBackends.remove(identifier);
		if (backend != null) {
			backend.dispose(identifier);
		}
	}

	/**Called when a purchase of the item completed.*/
	public static void fireOnCompleteTransaction(final String identifier, final String itemIdentifier)
	{
		jniFireOnCompleteTransaction(identifier, itemIdentifier);
	}

	/**Called when a purchase of the item failed, with the backend's error code.*/
	public static void fireOnFailedTransaction(final String identifier, final String itemIdentifier, final int errorCode)
	{
		jniFireOnFailedTransaction(identifier, itemIdentifier, errorCode);
	}

	/**Called with the answer to isBillingSupported().*/
	public static void fireOnInAppPurchaseSupported(final String identifier, final boolean isSupported)
	{
		jniFireOnInAppPurchaseSupported(identifier, isSupported);
	}

	/**Called with the details of one item.*/
	public static void fireOnReceivedItemInformation(final String identifier, final String itemIdentifier, final String itemName, final String itemPrice)
	{
		jniFireOnReceivedItemInformation(identifier, itemIdentifier, itemName, itemPrice);
	}

	/**Called when an item information request is done.*/
	public static void fireOnReceivedItemInformationFinished(final String identifier)
	{
		jniFireOnReceivedItemInformationFinished(identifier);
	}

	/**Called for each owned item that was restored.*/
	public static void fireOnRestoreTransaction(final String identifier, final String itemIdentifier)
	{
		jniFireOnRestoreTransaction(identifier, itemIdentifier);
	}

	/**Initializes this BillingManager with the specified backend. The arguments are passed to the backend's init().*/
	public static void init(final String backendClassName, final String identifier, final HashMap<String, String> params)
	{
		enableLogs = Utility.getBooleanProperty("billingmanager.debug.logs", params, true, false);
		final BillingBackend backend = createBackend(backendClassName);
		if (backend != null) {
			sBackends.put(identifier, backend);
			backend.init(identifier, params);
		}
	}

	/**Asks the backend whether in-app purchases are supported; the answer comes through fireOnInAppPurchaseSupported().*/
	public static void isBillingSupported(final String identifier)
	{
		// An unknown identifier is ignored here and in the methods below.
		final BillingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.isBillingSupported(identifier);
		}
	}

	/**
	 * These are implemented on the native side. Renaming them or changing their signatures breaks
	 * the JNI binding.
	 */
	private static native void jniFireOnCompleteTransaction(final String identifier, final String itemIdentifier);

	private static native void jniFireOnFailedTransaction(final String identifier, final String itemIdentifier, final int errorCode);

	private static native void jniFireOnInAppPurchaseSupported(final String identifier, final boolean isSupported);

	private static native void jniFireOnReceivedItemInformation(final String identifier, final String itemIdentifier, final String itemName, final String itemPrice);

	private static native void jniFireOnReceivedItemInformationFinished(final String identifier);

	private static native void jniFireOnRestoreTransaction(final String identifier, final String itemIdentifier);

	/**Requests the details of the module's items.*/
	public static void requestItemInformation(final String identifier)
	{
		final BillingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.requestItemInformation(identifier);
		}
	}

	/**Starts the purchase of an item.*/
	public static void requestPurchase(final String identifier, final String itemIdentifier)
	{
		final BillingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.requestPurchase(identifier, itemIdentifier);
		}
	}

	/**Restores the items the user owns.*/
	public static void requestRestoreTransactions(final String identifier)
	{
		final BillingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.requestRestoreTransactions(identifier);
		}
	}
}
