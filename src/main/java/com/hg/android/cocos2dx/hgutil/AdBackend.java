package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Interface of the backends that AdManager creates by class name. Each backend provides the ads of
 * one module identifier and reports back through the fireOn... methods of {@link AdManager}.
 */
public interface AdBackend {
	/**Sets up the backend for the given identifier with the parameters native passed to AdManager.init().*/
	public void init(final String identifier, final HashMap<String, String> params);

	/**Releases the backend. AdManager has already removed it from its list.*/
	public void dispose();

	/**Returns the width of the ad in pixels, before AdManager scales it.*/
	public int getAdWidth();

	/**Returns the height of the ad in pixels, before AdManager scales it.*/
	public int getAdHeight();

	/**Requests a new ad.*/
	public void requestAd();

	/**Request ad when in "no ads"-mode.*/
	public void requestOfflineBanner(final boolean frequencyCapped);

	/**Sets the ad (banner) visibility.*/
	public void setAdVisibility(final boolean isVisible);

	/**Sets and updates the offline banner visibility flag.*/
	public void setOfflineBannerVisibility(final boolean isVisible);

	/**Starts remove-ad-button animation.*/
	public void startRemoveAdButtonAnimation();

	/**Stops remove-ad-button animation.*/
	public void stopRemoveAdButtonAnimation(final boolean backgroundChanged);
}
