package com.hg.android.cocos2dx.hgutil;

import com.hg.android.cocos2dx.Application;

import java.util.HashMap;

/**
 * AdManager for android. This class is used by native to create and access backends that provide ad
 * content.
 */
public class AdManager {
	/**Property key of the Cocos2D scale factor passed to init().*/
	public static final String BACKEND_KEY_COCOS_SCALE_FACTOR =	"admanager.internal.cocos2d.scalefactor";
	/**
	 * Backends are keyed by the identifier native passes in. Every static call below looks them up
	 * here.
	 */
	private static HashMap<String, AdBackend> sBackends = new HashMap<String, AdBackend>();
	private static float cocos2dScaleFactor = 1.0f;

	/**Enum that is used in callbacks to report errors. The ordinal is passed to native.*/
	public enum AdError
	{
		/**Success*/
		AD_ERROR_NO_ERROR,
		/**No (valid) identifier set.*/
		AD_ERROR_NO_IDENTIFIER,
		/**Network error.*/
		AD_ERROR_NETWORK,
		/**No ad content was available.*/
		AD_ERROR_NO_FILL,
		/**Invalid request.*/
		AD_ERROR_INVALID_REQUEST,
		/**Unknown error.*/
		AD_ERROR_UNKNOWN,
	}

	/**
	 * The class needs a public no-argument constructor. Any listed failure is printed and yields
	 * null, so init() registers nothing.
	 */
	private static AdBackend createBackend(final String className)
	{
		AdBackend result = null;
		try {
			result = (AdBackend) Class.forName(className).newInstance();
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
		// Removed before dispose(), so later calls with this identifier become no-ops.
		final AdBackend backend = sBackends.remove(identifier);
		if (backend != null) {
			backend.dispose();
		}
	}

	/**Called when an ad was closed and control is about to return to the application.*/
	public static void fireOnAdDismissed(final String identifier)
	{
		jniFireOnDismissAd(identifier);
	}

	/**Called when the ad backend encountered problems to fulfill an ad request.*/
	public static void fireOnAdFailed(final String identifier, final AdError error)
	{
		// The ordinal is the error code native receives. Reordering the AdError constants changes
		// the codes native sees.
		jniFireOnFailedToReceiveAd(identifier, error.ordinal());
	}

	/**
	 * Called when the application is left because of an ad.
	 */
	public static void fireOnLeaveApplication(final String identifier) {
		jniFireOnLeaveApplication(identifier);
	}

	/**Called when a successfully received ad is displayed.*/
	public static void fireOnPresentAd(final String identifier)
	{
		jniFireOnPresentAd(identifier);
	}

	/**Called when an ad was received.*/
	public static void fireOnReceiveAd(final String identifier)
	{
		jniFireOnReceiveAd(identifier);
	}

	/**Called when the user pressed the remove-banner button.*/
	public static void fireOnRemoveAdButtonPressed(final String identifier)
	{
		jniFireOnRemoveAdButtonPressed(identifier);
	}

	/**Returns the scaled height of the ad, or 0 when no backend is registered.*/
	public static int getAdHeight(final String identifier)
	{
		final AdBackend backend = sBackends.get(identifier);
		// Rounds up after scaling so no partial pixel is lost. For example, 50 * 1.33 = 66.5 gives
		// 67. An unknown identifier gives 0.
		return backend != null ? (int)Math.ceil(backend.getAdHeight() * Application.getApplicationInstance().getFixedSizeScale()) : 0;
	}

	/**Returns the scaled width of the ad, or 0 when no backend is registered.*/
	public static int getAdWidth(final String identifier)
	{
		final AdBackend backend = sBackends.get(identifier);
		return backend != null ? (int)Math.ceil(backend.getAdWidth() * Application.getApplicationInstance().getFixedSizeScale()) : 0;
	}

	/**Allows to get the currently used scaling factor for the Cocos2D*/
	public static float getCocos2DScreenScale()
	{
		return cocos2dScaleFactor;
	}

	/**Initializes this AdManager with the specified backend. The arguments are passed to the backend's init().*/
	public static void init(final String backendClassName, final String identifier, final HashMap<String, String> params)
	{
		// This single static factor is read before the backend is created. It is kept even if
		// creation fails, and the last init() wins for all identifiers.
		cocos2dScaleFactor = Utility.getFloatProperty(BACKEND_KEY_COCOS_SCALE_FACTOR, params, false, 1.0f);
		final AdBackend backend = createBackend(backendClassName);
		if (backend != null) {
			// Registered before backend.init(), so callbacks raised during init can already find
			// it. An earlier backend under the same identifier is replaced here without dispose()
			// being called.
			sBackends.put(identifier, backend);
			backend.init(identifier, params);
		}
	}

	/**
	 * These are implemented on the native side. Renaming them or changing their signatures breaks
	 * the JNI binding.
	 */
	private static native void jniFireOnDismissAd(final String identifier);

	private static native void jniFireOnFailedToReceiveAd(final String identifier, final int errorcode);

	private static native void jniFireOnLeaveApplication(final String identifier);

	private static native void jniFireOnPresentAd(final String identifier);

	private static native void jniFireOnReceiveAd(final String identifier);

	private static native void jniFireOnRemoveAdButtonPressed(final String identifier);

	/**Requests a new ad from the backend registered under the given identifier.*/
	public static void requestAd(final String identifier)
	{
		// An unknown identifier is ignored here and in the methods below.
		final AdBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.requestAd();
		}
	}

	/**Request ad when in "no ads"-mode.*/
	public static void requestOfflineBanner(final String identifier, final boolean frequencyCapped)
	{
		final AdBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.requestOfflineBanner(frequencyCapped);
		}
	}

	/**Sets the ad (banner) visibility.*/
	public static void setAdVisibility(final String identifier, final boolean isVisible)
	{
		final AdBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.setAdVisibility(isVisible);
		}
	}

	/**Sets and updates the offline banner visibility flag. */
	public static void setOfflineBannerVisibility(final String identifier, final boolean isVisible)
	{
		final AdBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.setOfflineBannerVisibility(isVisible);
		}
	}

	/**Starts remove-ad-button animation.*/
	public static void startRemoveAdButtonAnimation(final String identifier)
	{
		final AdBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.startRemoveAdButtonAnimation();
		}
	}

	/**Stops remove-ad-button animation.*/
	public static void stopRemoveAdButtonAnimation(final String identifier, final boolean backgroundChanged)
	{
		final AdBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.stopRemoveAdButtonAnimation(backgroundChanged);
		}
	}
}
