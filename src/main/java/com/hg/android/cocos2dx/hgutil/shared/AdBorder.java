package com.hg.android.cocos2dx.hgutil.shared;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.AdManager;
import com.hg.android.cocos2dx.hgutil.R;
import com.hg.android.cocos2dx.hgutil.Utility;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This class holds the ad view with the given size and layout that can be
 * controlled from native code via API in {@link AdManager}.
 * 
 * It holds a border view in which the ad can be setup in any orientation.
 *
 */
public class AdBorder {
	/** The default offline banner URL. */
	public static final String DEFAULT_OFFLINE_BANNER_URL = "http://play.google.com/store/apps/developer?id=ExampleDeveloper";
	/** The default anchor. */
	public static final String DEFAULT_ANCHOR = "top|center";
	/** The default color of the border. */
	public static final String DEFAULT_BORDER_COLOR = "FF000000";
	/** The default size of the border. */
	public static final int DEFAULT_BORDER_SIZE = 16;
	private static ArrayList<Point> sBannerDimensions = null;
	
	private Uri mOfflineBannerUrl;
	private RelativeLayout mRootLayout;
	private ImageView mOfflineBanner;
	private View mAdView;
	private ImageView mRemoveAdButton;
	private Point mBannerSize;
	private String mModuleIdentifier;
	private int mHorizontalAlignment;
	private int mVerticalAlignment;
	private boolean mBorderEnabled;
	private boolean mRemoveAdsButtonIsAnimating;
	
	/**
	 * Create a new ad view for the ads to be controlled from native code.
	 * 
	 * @param context The context of the view.
	 * @param size The size of the ad view in dips.
	 * @param anchor The anchor of the ad view, e.g. "top|center".
	 * @param borderColor The color of the border. Format used here 
	 * is "FFFFFFFF" with AARRGGBB.
	 * @param borderSize Defines the size of the border. When set to 0
	 * no border will be displayed.
	 * @param offlineBannerUrl The url the offline banner opens when
	 * pressed. When <code>null</code> the default URL is used.
	 * @param moduleIdentifier Identifies the corresponding native
	 * module when forwarding the call back to native code.
	 * @param removeAdsButton Whether a remove ads button is added
	 * next to the banner.
	 */
	public AdBorder(Context context, Point size, String anchor, String borderColor,
			int borderSize, String offlineBannerUrl, String moduleIdentifier,
			boolean removeAdsButton) {
		
		// known banner sizes, created once
		if (AdBorder.sBannerDimensions == null) {
			AdBorder.sBannerDimensions = new ArrayList<Point>();
			AdBorder.sBannerDimensions.add(new Point(320, 50));
			AdBorder.sBannerDimensions.add(new Point(468, 60));
			AdBorder.sBannerDimensions.add(new Point(728, 90));
		}
		this.mModuleIdentifier = moduleIdentifier;
		// Copied before the size is scaled, so mBannerSize stays in dips for the banner lookup and
		// getBannerPosition. The caller's Point itself is changed below.
		this.mBannerSize = new Point(size);
		final DisplayMetrics displayMetrics = Application.getApplicationInstance()
				.getDisplayMetrics();
		if (borderSize > 0) {
			size.x = displayMetrics.widthPixels;
			// The border height is added in dips before scaling, and the width always spans the
			// whole screen. For example, 320x50 with border 16 at density 2 gives a height of (50
			// + 16) * 2 = 132 px.
			size.y += borderSize;
			size.y *= displayMetrics.density;
			this.mBorderEnabled = true;
		} else {
			// The compound assignment truncates the float product back to int, so 50 * 1.5 gives
			// 75.
			size.x *= displayMetrics.density;
			size.y *= displayMetrics.density;
			this.mBorderEnabled = false;
		}
		// Locale.US gives the same lowercase result regardless of the device language. An anchor
		// without left or right, or without top or bottom, falls back to centring on that axis.
		anchor = anchor.toLowerCase(Locale.US);
		if (anchor.contains("left")) {
			this.mHorizontalAlignment = RelativeLayout.ALIGN_PARENT_LEFT;
		} else if (anchor.contains("right")) {
			this.mHorizontalAlignment = RelativeLayout.ALIGN_PARENT_RIGHT;
		} else {
			this.mHorizontalAlignment = RelativeLayout.CENTER_HORIZONTAL;
		}
		if (anchor.contains("top")) {
			this.mVerticalAlignment = RelativeLayout.ALIGN_PARENT_TOP;
		} else if (anchor.contains("bottom")) {
			this.mVerticalAlignment = RelativeLayout.ALIGN_PARENT_BOTTOM;
		} else {
			this.mVerticalAlignment = RelativeLayout.CENTER_VERTICAL;
		}
		int buttonPadding;
		if (this.mBorderEnabled) {
			buttonPadding = (int) (displayMetrics.density * 5);
		} else {
			buttonPadding = (int) (displayMetrics.density * 20);
		}
		final Drawable removeAdImage = Application.getApplicationInstance().getResources().
			getDrawable(R.drawable.remove_ads_button);
		final int imageSize = removeAdImage.getIntrinsicWidth() + buttonPadding;
		int expBorderWidth;
		// Room is kept for the button. A centred layout reserves it on both sides so the banner
		// stays centred. For example, a 40 px image with padding 40 gives imageSize 80 and adds
		// 160 px.
		if (this.mHorizontalAlignment == RelativeLayout.CENTER_HORIZONTAL) 
			expBorderWidth = imageSize * 2;
		else
			expBorderWidth = imageSize;
		LayoutParams layoutParams = new LayoutParams(size.x + expBorderWidth, size.y);
		layoutParams.addRule(this.mHorizontalAlignment);
		layoutParams.addRule(this.mVerticalAlignment);
		this.mRootLayout = new RelativeLayout(context);
		if (borderSize > 0) {
			// Parsed as a long and then cast so that alpha values of 0x80 and above, like
			// "FF000000", wrap into a negative ARGB int instead of overflowing an int parse. A
			// leading "0x" is stripped. Any other non-hex text throws NumberFormatException.
			this.mRootLayout.setBackgroundColor((int) Long.parseLong(
					borderColor.replace("0x", ""), 16));
			// With a border, a tap anywhere on the border counts as a remove-ads press.
			this.mRootLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AdManager.fireOnRemoveAdButtonPressed(AdBorder.this.mModuleIdentifier);
				}
			});
		}
		this.mRootLayout.setLayoutParams(layoutParams);
		// The view stays hidden until setVisible(true) is called.
		this.mRootLayout.setVisibility(View.GONE);
		if (removeAdsButton) {
			this.mRemoveAdsButtonIsAnimating = false;
			this.mRemoveAdButton = new ImageView(Application.getApplicationInstance());
			this.mRemoveAdButton.setImageDrawable(removeAdImage);
			this.mRemoveAdButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AdManager.fireOnRemoveAdButtonPressed(AdBorder.this.mModuleIdentifier);
				}
			});
		}
		if (this.mBorderEnabled && removeAdsButton) {
			RelativeLayout.LayoutParams removeButtonPos = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			//correct position as not to overlap the add
			if (this.mVerticalAlignment == RelativeLayout.ALIGN_PARENT_BOTTOM) {
				removeButtonPos.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else {
				removeButtonPos.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			// The button goes in the corner opposite the horizontal anchor, so it sits away from
			// the anchored banner.
			if (this.mHorizontalAlignment == RelativeLayout.ALIGN_PARENT_RIGHT) {
				removeButtonPos.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				removeButtonPos.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			//apply padding
			this.mRemoveAdButton.setPadding(
					buttonPadding, buttonPadding, buttonPadding, buttonPadding);
			this.mRootLayout.addView(this.mRemoveAdButton, removeButtonPos);
		}
		if (offlineBannerUrl == null) {
			offlineBannerUrl = DEFAULT_OFFLINE_BANNER_URL;
		}
		this.mOfflineBannerUrl = Uri.parse(offlineBannerUrl);
		this.mOfflineBanner = new ImageView(Application.getApplicationInstance());
		// This id is needed for the LEFT_OF and RIGHT_OF rules that place the button next to the
		// banner.
		this.mOfflineBanner.setId(R.id.adlayout);
		final Drawable image = getOfflineBannerImage();
		if (image != null) {
			this.mOfflineBanner.setImageDrawable(image);
		}
		this.mOfflineBanner.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utility.openURL(AdBorder.this.mOfflineBannerUrl);
			}
		});
		final RelativeLayout.LayoutParams bannerPos = getBannerPosition();
		this.mRootLayout.addView(this.mOfflineBanner, bannerPos);
		if ((!this.mBorderEnabled) && (removeAdsButton)) {
			int buttonTopPadding = 0, buttonBottomPadding = 0,
				buttonLeftPadding = 0, buttonRightPadding = 0;
			RelativeLayout.LayoutParams removeButtonPos = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			//correct position as not to overlap the add
			if (this.mVerticalAlignment == RelativeLayout.ALIGN_PARENT_BOTTOM) {
				removeButtonPos.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// Padding is set only on the sides facing the banner and the inner edge, so the
				// button touches the outer screen edge.
				buttonTopPadding = buttonPadding;
			} else {
				removeButtonPos.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				buttonBottomPadding = buttonPadding;
			}
			if (this.mHorizontalAlignment == RelativeLayout.ALIGN_PARENT_RIGHT) {
				removeButtonPos.addRule(RelativeLayout.LEFT_OF, this.mOfflineBanner.getId());
				buttonLeftPadding = buttonPadding;
			} else {
				removeButtonPos.addRule(RelativeLayout.RIGHT_OF, this.mOfflineBanner.getId());
				buttonRightPadding = buttonPadding;
			}
			//apply padding
			this.mRemoveAdButton.setPadding(
					buttonLeftPadding, buttonTopPadding, buttonRightPadding, buttonBottomPadding);
			this.mRootLayout.addView(this.mRemoveAdButton, removeButtonPos);
		}
		// The view attaches itself to the app layout on construction. removeFromSuperView detaches
		// it.
		Application.getApplicationInstance().getLayout().addView(this.mRootLayout);
	}
	
	private RelativeLayout.LayoutParams getBannerPosition() {
		final DisplayMetrics displayMetrics = Application.getApplicationInstance().getDisplayMetrics();
		LayoutParams bannerPos;
		final int width, height;
		if (this.mBorderEnabled) {
			width = LayoutParams.WRAP_CONTENT;
			height = LayoutParams.WRAP_CONTENT;
		} else {
			width = (int) (this.mBannerSize.x * displayMetrics.density);
			height = (int) (this.mBannerSize.y * displayMetrics.density);
		}
		bannerPos = new RelativeLayout.LayoutParams(width, height);
		bannerPos.addRule(this.mHorizontalAlignment);
		bannerPos.addRule(this.mVerticalAlignment);
		return bannerPos;
	}
	
	/**
	 * Computes the best fitting banner image for the currently loaded ad size.
	 * @return The corresponding banner image, or <code>null</code> if not found.
	 */
	private Drawable getOfflineBannerImage() {
		final int dimSize = AdBorder.sBannerDimensions.size();
		Point bestFitDim = null;
		int bestFitError = 1000000; //just some very large value
		for (int i = 0; i < dimSize; ++i) {
			final Point dim = AdBorder.sBannerDimensions.get(i);
			// The error is the sum of the width and height differences. For example, 300x50 scores
			// 20 against 320x50 and 178 against 468x60. On a tie the earlier entry wins.
			final int curError = Math.abs(dim.x - this.mBannerSize.x) + Math.abs(dim.y - this.mBannerSize.y);
			if (curError < bestFitError) {
				bestFitError = curError;
				bestFitDim = dim;
				if (curError == 0) break;
			}
		}
		if (bestFitDim == null) {
			bestFitDim = AdBorder.sBannerDimensions.get(0);
		}
		final String imgName = "offline_banner_" + bestFitDim.x + "x" + bestFitDim.y;
		final int resId = Application.getApplicationInstance().getResources()
				.getIdentifier(imgName, "drawable",
						Application.getApplicationInstance().getPackageName());
		// getIdentifier returns 0 when no drawable has that name. The banner is then left without
		// an image.
		if (resId <= 0) return null;
		return Application.getApplicationInstance().getResources().getDrawable(resId);
	}
	
	/**
	 * To be called when an ad loading failed.
	 */
	public void adFailed() {
		if (this.mOfflineBanner != null) {
			this.mOfflineBanner.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * To be called when an ad loading succeeded.
	 */
	public void adReceived() {
		if (this.mOfflineBanner != null) {
			// INVISIBLE rather than GONE keeps the banner's space, so the button laid out relative
			// to its id does not move.
			this.mOfflineBanner.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean isVisible() {
		return (this.mRootLayout.getVisibility() == View.VISIBLE);
	}
	
	public void removeFromSuperView() {
		Application.getApplicationInstance().getLayout().removeView(this.mRootLayout);
	}
	
	/**
	 * Call to set an ad view to this object.
	 * 
	 * View can be <code>null</code> to handle offline case.
	 * 
	 * @param view The view to be added. Can be <code>null</code>.
	 */
	public void setAdView(final View view) {
		if (this.mAdView != null) {
			// The previous ad view is removed so that views do not stack. Passing null only clears
			// it.
			this.mRootLayout.removeView(this.mAdView);
		}
		this.mAdView = view;
		if (this.mAdView != null) {
			final RelativeLayout.LayoutParams bannerPos = getBannerPosition();
			this.mRootLayout.addView(this.mAdView, bannerPos);
			if (this.mRemoveAdButton != null) {
				//ensure that the removeAdButton is at the upper most level
				this.mRootLayout.bringChildToFront(this.mRemoveAdButton);
			}
		}
	}
	
	/**
	 * Set the whole view visible or invisible.
	 * @param visible <code>true</code> for visibility.
	 */
	public void setVisible(final boolean visible) {
		if (visible) {
			this.mRootLayout.setVisibility(View.VISIBLE);
		} else {
			this.mRootLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Call this in order to start the removeAdButton animation.
	 */
	public void startRemoveAdButtonAnimation() {
		// A button hidden by stopRemoveAdButtonAnimation(false) is INVISIBLE and never spins
		// again.
		if ((this.mRemoveAdButton != null)
				&& (!this.mRemoveAdsButtonIsAnimating)
				&& (this.mRemoveAdButton.getVisibility() != View.INVISIBLE)) {
			// prepare animation
			this.mRemoveAdsButtonIsAnimating = true;
			// Taps are blocked while the spinner is showing.
			this.mRemoveAdButton.setClickable(false);
			this.mRemoveAdButton.setImageResource(R.drawable.remove_ads_spinner);
			float xPivot = 0.5f;
			float yPivot = 0.5f;
			final int leftPaddingOfRAB = this.mRemoveAdButton.getPaddingLeft();
			final int rightPaddingOfRAB = this.mRemoveAdButton.getPaddingRight();
			if (leftPaddingOfRAB != rightPaddingOfRAB) {
				//then not at the center of the remove add buttons
				final int adWidth = this.mRemoveAdButton.getWidth();
				// The pivot is the centre of the area inside the padding, as a fraction of the
				// view width. For example, width 100, left padding 0 and right padding 40 give
				// (100 - 40 + 0) / 200 = 0.3, the middle of the first 60 pixels.
				xPivot = (adWidth - rightPaddingOfRAB + leftPaddingOfRAB) / (float) (2 * adWidth);
			}
			final int topPaddingOfRAB = this.mRemoveAdButton.getPaddingTop();
			final int bottomPaddingOfRAB = this.mRemoveAdButton.getPaddingBottom();
			if (topPaddingOfRAB != bottomPaddingOfRAB) {
				//then not at the center of the remove add buttons
				final int adHeight = this.mRemoveAdButton.getHeight();
				yPivot = (adHeight - bottomPaddingOfRAB + topPaddingOfRAB) / (float) (2 * adHeight);
			}
			final RotateAnimation rotate = new RotateAnimation(0,
					360, Animation.RELATIVE_TO_SELF, xPivot,
					Animation.RELATIVE_TO_SELF, yPivot);
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setRepeatMode(Animation.INFINITE);
			rotate.setInterpolator(new LinearInterpolator());
			// One full turn takes 750 ms at constant speed.
			rotate.setDuration(750L);
			//start animation
			this.mRemoveAdButton.startAnimation(rotate);
		}
	}
	
	/**
	 * Stop the animation on the remove add button.
	 * @param visible <code>true</code> if this button should stay
	 * displayed and clickable when the spinner stops, otherwise it
	 * is hidden.
	 */
	public void stopRemoveAdButtonAnimation(final boolean visible) {
		// This does nothing unless an animation was started.
		if ((this.mRemoveAdButton != null) && (this.mRemoveAdsButtonIsAnimating)) {
			this.mRemoveAdsButtonIsAnimating = false;
			this.mRemoveAdButton.clearAnimation();
			this.mRemoveAdButton.setImageResource(R.drawable.remove_ads_button);
			if (!visible) {
				this.mRemoveAdButton.setVisibility(View.INVISIBLE);
			} else {
				this.mRemoveAdButton.setClickable(true);
			}
		}
	}
}
