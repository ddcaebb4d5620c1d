// Stand-in for a banner ad network's service (the network's SDK and its ad server), which cannot
// be had here: it loads one banner image from a plain ad source URL and shows it in an AdBorder.
package standin.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.AdBackend;
import com.hg.android.cocos2dx.hgutil.AdManager;
import com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener;
import com.hg.android.cocos2dx.hgutil.PluginRegistry;
import com.hg.android.cocos2dx.hgutil.Utility;
import com.hg.android.cocos2dx.hgutil.shared.AdBorder;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Banner backend for AdManager. Each requestAd() reads an image from the ad source URL on a worker
 * thread; an image is the received ad, anything else a failure that shows the offline banner.
 */
public class AdBackendStandIn implements AdBackend, IActivityLifecycleListener {
	/**URL (http: or file:) the banner image is read from. Without it every request fails.*/
	public static final String BACKEND_KEY_AD_SOURCE_URL = "standin.ad.source.url";
	/**URL a tap on the ad opens. Defaults to the ad source URL.*/
	public static final String BACKEND_KEY_AD_CLICK_URL = "standin.ad.click.url";
	/**Banner width and height in dips.*/
	public static final String BACKEND_KEY_AD_WIDTH = "ad.width";
	public static final String BACKEND_KEY_AD_HEIGHT = "ad.height";
	public static final String BACKEND_KEY_ANCHOR = "ad.anchor";
	/**AARRGGBB, e.g. "FF000000" or "0xFF000000".*/
	public static final String BACKEND_KEY_BORDER_COLOR = "ad.border.color";
	/**Border size in dips; 0 shows no border.*/
	public static final String BACKEND_KEY_BORDER_SIZE = "ad.border.size";
	public static final String BACKEND_KEY_OFFLINE_BANNER_URL = "ad.offlinebanner.url";
	public static final String BACKEND_KEY_REMOVE_ADS_BUTTON = "ad.removeadsbutton";

	private String mIdentifier;
	/**In dips until the AdBorder is built, which turns it into the frame's size in pixels.*/
	private Point mAdSize;
	private AdBorder mAdBorder;
	private String mAdSourceUrl;
	private String mClickUrl;
	/**The received ad, or null while there is none.*/
	private ImageView mAdView;
	private boolean mOfflineBannerVisible = true;
	private boolean mLeftApplication = false;

	@Override
	public void init(final String identifier, final HashMap<String, String> params)
	{
		this.mIdentifier = identifier;
		this.mAdSize = new Point(Utility.getIntegerProperty(BACKEND_KEY_AD_WIDTH, params, true, 320),
				Utility.getIntegerProperty(BACKEND_KEY_AD_HEIGHT, params, true, 50));
		this.mAdSourceUrl = Utility.getStringProperty(BACKEND_KEY_AD_SOURCE_URL, params, true, null);
		this.mClickUrl = Utility.getStringProperty(BACKEND_KEY_AD_CLICK_URL, params, true, this.mAdSourceUrl);
		final String anchor = Utility.getStringProperty(BACKEND_KEY_ANCHOR, params, true, AdBorder.DEFAULT_ANCHOR);
		final String borderColor = Utility.getStringProperty(BACKEND_KEY_BORDER_COLOR, params, true, AdBorder.DEFAULT_BORDER_COLOR);
		final int borderSize = Utility.getIntegerProperty(BACKEND_KEY_BORDER_SIZE, params, true, AdBorder.DEFAULT_BORDER_SIZE);
		final String offlineBannerUrl = Utility.getStringProperty(BACKEND_KEY_OFFLINE_BANNER_URL, params, true, null);
		final boolean removeAdsButton = Utility.getBooleanProperty(BACKEND_KEY_REMOVE_ADS_BUTTON, params, true, false);
		Application.getApplicationInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdBackendStandIn.this.mAdBorder = new AdBorder(Application.getApplicationInstance(),
						AdBackendStandIn.this.mAdSize, anchor, borderColor, borderSize,
						offlineBannerUrl, identifier, removeAdsButton);
				PluginRegistry.registerActivityLifecycleListener(AdBackendStandIn.this);
			}
		});
	}

	@Override
	public void dispose()
	{
		Application.getApplicationInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PluginRegistry.unregisterActivityLifecycleListener(AdBackendStandIn.this);
				AdBackendStandIn.this.mAdBorder.removeFromSuperView();
			}
		});
	}

	@Override
	public int getAdWidth()
	{
		return this.mAdSize.x;
	}

	@Override
	public int getAdHeight()
	{
		return this.mAdSize.y;
	}

	@Override
	public void requestAd()
	{
		final String source = this.mAdSourceUrl;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				AdManager.AdError error = AdManager.AdError.AD_ERROR_NO_FILL;
				if (source == null) {
					error = AdManager.AdError.AD_ERROR_NO_IDENTIFIER;
				} else {
					try {
						final InputStream in = new URL(source).openStream();
						try {
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					} catch (final MalformedURLException e) {
						error = AdManager.AdError.AD_ERROR_INVALID_REQUEST;
					} catch (final IOException e) {
						error = AdManager.AdError.AD_ERROR_NETWORK;
					}
				}
				final Bitmap ad = bitmap;
				final AdManager.AdError adError = error;
				Application.getApplicationInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ad != null) {
							adLoaded(ad);
						} else {
							showOfflineBanner();
							AdManager.fireOnAdFailed(AdBackendStandIn.this.mIdentifier, adError);
						}
					}
				});
			}
		}).start();
	}

	/**UI thread: the loaded image becomes the ad view.*/
	private void adLoaded(final Bitmap bitmap)
	{
		final ImageView view = new ImageView(Application.getApplicationInstance());
		view.setImageBitmap(bitmap);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click URL opens outside the game; coming back (onResume) closes the ad.
				AdBackendStandIn.this.mLeftApplication = true;
				AdManager.fireOnLeaveApplication(AdBackendStandIn.this.mIdentifier);
				Utility.openURL(Uri.parse(AdBackendStandIn.this.mClickUrl));
			}
		});
		this.mAdView = view;
		this.mAdBorder.setAdView(view);
		this.mAdBorder.adReceived();
		AdManager.fireOnReceiveAd(this.mIdentifier);
		if (this.mAdBorder.isVisible()) {
			AdManager.fireOnPresentAd(this.mIdentifier);
		}
	}

	/**UI thread: drops the ad view; the offline banner shows unless its flag is off.*/
	private void showOfflineBanner()
	{
		this.mAdView = null;
		this.mAdBorder.setAdView(null);
		if (this.mOfflineBannerVisible) {
			this.mAdBorder.adFailed();
		}
	}

	@Override
	public void requestOfflineBanner(final boolean frequencyCapped)
	{
		// No network request in "no ads"-mode. The stand-in keeps no frequency cap of its own.
		Application.getApplicationInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showOfflineBanner();
			}
		});
	}

	@Override
	public void setAdVisibility(final boolean isVisible)
	{
		Application.getApplicationInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final boolean wasVisible = AdBackendStandIn.this.mAdBorder.isVisible();
				AdBackendStandIn.this.mAdBorder.setVisible(isVisible);
				if (isVisible && !wasVisible && (AdBackendStandIn.this.mAdView != null)) {
					AdManager.fireOnPresentAd(AdBackendStandIn.this.mIdentifier);
				}
			}
		});
	}

	@Override
	public void setOfflineBannerVisibility(final boolean isVisible)
	{
		Application.getApplicationInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdBackendStandIn.this.mOfflineBannerVisible = isVisible;
				if (isVisible && (AdBackendStandIn.this.mAdView == null)) {
					AdBackendStandIn.this.mAdBorder.adFailed();
				} else {
					// AdBorder hides its offline banner through adReceived().
					AdBackendStandIn.this.mAdBorder.adReceived();
				}
			}
		});
	}

	@Override
	public void startRemoveAdButtonAnimation()
	{
		Application.getApplicationInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdBackendStandIn.this.mAdBorder.startRemoveAdButtonAnimation();
			}
		});
	}

	@Override
	public void stopRemoveAdButtonAnimation(final boolean backgroundChanged)
	{
		// A changed background (the ads are gone) hides the button; otherwise it stays usable.
		Application.getApplicationInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdBackendStandIn.this.mAdBorder.stopRemoveAdButtonAnimation(!backgroundChanged);
			}
		});
	}

	@Override
	public void onResume()
	{
		if (this.mLeftApplication) {
			this.mLeftApplication = false;
			AdManager.fireOnAdDismissed(this.mIdentifier);
		}
	}

	@Override
	public void onCreate() {}

	@Override
	public void onDestroy() {}

	@Override
	public void onPause() {}

	@Override
	public void onRestart() {}

	@Override
	public void onStart() {}

	@Override
	public void onStop() {}
}
