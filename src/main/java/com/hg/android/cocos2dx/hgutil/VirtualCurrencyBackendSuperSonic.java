/*
 * Connects a virtual-currency module to the Supersonic offer wall SDK. init reads per-module
 * settings from the backend map; only when they are complete and the device is API 11 or later
 * does it get a publisher, register this object for activity lifecycle and currency update
 * callbacks, and set mHasValidData. init, dispose, requestCurrencyUpdate and requestOffers do
 * their work in Runnables passed to runOnUiThread. requestOffers shows the offer wall with this
 * object as listener. Closing the wall notifies VirtualCurrencyManager and requests a currency
 * update, and positive amounts arriving in onReceivedCurrency are forwarded as coins earned.
 */
package com.hg.android.cocos2dx.hgutil;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.listeners.OnOfferWallListener;

import java.util.HashMap;
import java.util.Map;

public class VirtualCurrencyBackendSuperSonic implements IActivityLifecycleListener, SuperSonicCurrencyUpdateListener, VirtualCurrencyBackend,
		OnOfferWallListener {
	/**
	 * These keys are suffixes behind the module identifier and a dot, so module "vc1" reads
	 * "vc1.supersonic.debug.testmode".
	 */
	public final static String BACKEND_KEY_ENABLE_TESTMODE = "supersonic.debug.testmode";
	public final static String BACKEND_KEY_ENABLE_DEBUG_LOGS = "supersonic.debug.logs";
	
	private static final String BACKEND_KEY_APPLICATION_NAME = "supersonic.application.name";
	
	private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "supersonic.application.identifier";
	
	private static final String LOG_TAG = "VirtualCurrencyBackend-Supersonic";
	
	private SSAPublisher mAdsAgent;
	
	private String mApplicationName;
	
	private String mApplicationIdentifier;
	
	private String mModuleIdentifier;
	
	private boolean mEnableDebugLogs;
	
	private boolean mEnableTestMode;
	
	/**
	 * Set true only after the publisher is created and both listener registrations return without
	 * throwing; it gates dispose, requestCurrencyUpdate and requestOffers.
	 */
	private boolean mHasValidData;
	
	@Override
	public void onReceivedCurrency(final int pAmount) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onReceivedCurrency()");
			Log.i(LOG_TAG, "    Amount: " + pAmount);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
		
		// Zero or negative amounts are dropped, so no coins-earned event fires for them.
		if (pAmount > 0) {
			VirtualCurrencyManager.fireOnCoinsEarned(mModuleIdentifier, pAmount);
		}
	}
	
	@Override
	public boolean onOWAdCredited(final int pCredits, final int pTotalCredits, final boolean pTotalCreditsFlag) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOWAdCredited()");
			Log.i(LOG_TAG, "    Credits: " + pCredits);
			Log.i(LOG_TAG, "    TotalCredits: " + pTotalCredits);
			Log.i(LOG_TAG, "    TotalCreditsFlag: " + pTotalCreditsFlag);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
		
		// Credits reported here are only logged; coin events come from onReceivedCurrency instead.
		return false;
	}
	
	@Override
	public void onOWGeneric(final String pArg0, final String pArg1) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOWGeneric()");
			Log.i(LOG_TAG, "    Arg0: " + pArg0);
			Log.i(LOG_TAG, "    Arg1: " + pArg1);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
	}
	
	@Override
	public void onOWShowSuccess() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOWShowSuccess()");
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
	}
	
	@Override
	public void onOWAdClosed() {
		// Not gated by the debug flag or mHasValidData; the closed event goes out first, then a
		// fresh balance is requested from the manager.
		VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
		SuperSonicManager.sharedInstance().requestCurrencyUpdate();
	}
	
	@Override
	public void onGetOWCreditsFailed(final String pDescription) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onGetOWCreditsFailed()");
			Log.i(LOG_TAG, "    Message: " + pDescription);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
	}
	
	@Override
	public void onOWShowFail(final String pDescription) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOWShowFail()");
			Log.i(LOG_TAG, "    Description: " + pDescription);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
	}
	
	@Override
	public void init(final String pModuleIdentifier, final HashMap<String, String> pBackendData) {
		Application.getApplicationInstance().runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				mModuleIdentifier = pModuleIdentifier;
				// The debug flag is read first so every later log in this run honours it.
				mEnableDebugLogs = Utility.getBooleanProperty(pModuleIdentifier + '.' + BACKEND_KEY_ENABLE_DEBUG_LOGS, pBackendData, true, false);
				// Reset before validation so a failed repeat init leaves the backend disabled.
				mHasValidData = false;
				
				mApplicationIdentifier = Utility.getStringProperty(pModuleIdentifier + '.' + BACKEND_KEY_APPLICATION_IDENTIFIER, pBackendData, true,
						null);
				mApplicationName = Utility.getStringProperty(pModuleIdentifier + '.' + BACKEND_KEY_APPLICATION_NAME, pBackendData, true, null);
				// Test mode must be read before the check below, because getUserIdentifier depends
				// on it.
				mEnableTestMode = Utility.getBooleanProperty(pModuleIdentifier + '.' + BACKEND_KEY_ENABLE_TESTMODE, pBackendData, true, false);
				
				boolean supportedSDKVersion = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					supportedSDKVersion = true;
				}
				// In test mode the user identifier is a fixed non-empty string, so only the API
				// level, application identifier and name can fail this check.
				if (supportedSDKVersion && mApplicationIdentifier != null && mApplicationName != null
						&& getUserIdentifier().length() > 0) {
					// Any exception from creating the publisher or registering leaves mAdsAgent
					// null and mHasValidData false; registrations already made before the throw
					// are not undone here.
					try {
						mAdsAgent = SuperSonicManager.sharedInstance().createPublisher();
						PluginRegistry.registerActivityLifecycleListener(VirtualCurrencyBackendSuperSonic.this);
						SuperSonicManager.sharedInstance().registerCurrencyUpdateListener(VirtualCurrencyBackendSuperSonic.this);
						if (mEnableDebugLogs) {
							SuperSonicManager.sharedInstance().enableDebugLogs();
						}
						mHasValidData = true;
					} catch (Exception e) {
						mAdsAgent = null;
					}
				}
				
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): init()");
					Log.i(LOG_TAG, "    Application ID: " + mApplicationIdentifier);
					Log.i(LOG_TAG, "    Application Name: " + mApplicationName);
					Log.i(LOG_TAG, "    User ID: " + getUserIdentifier());
					Log.i(LOG_TAG, "    TestMode: " + mEnableTestMode);
					Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
				}
				
				// Each cause is logged separately; for example, on API 10 with identifier and name
				// present, both the publisher line and the API level line print, since the
				// publisher was never created.
				if (!mHasValidData) {
					Log.e(LOG_TAG, "VirtualCurrencyBackendSuperSonic(" + mModuleIdentifier + "): init()");
					Log.e(LOG_TAG, "    ERROR initializing the plugin");
					if (mApplicationIdentifier == null) {
						Log.e(LOG_TAG,
								"    Missing application identifier, use supersonic.application.identifier to specifiy a correct identifier");
					}
					if (mApplicationName == null) {
						Log.e(LOG_TAG,
								"    Missing application name, use supersonic.application.name to specifiy a correct identifier");
					}
					if (getUserIdentifier().length() == 0) {
						Log.e(LOG_TAG,
								"    Missing user identifier, there was an error creating or retrieving the user identifier");
					}
					if (mAdsAgent == null) {
						Log.e(LOG_TAG,
								"    There was an error initializing the SuperSonic ad publisher");
					}
					if (!supportedSDKVersion) {
						Log.e(LOG_TAG, "Current Device has API Level " + Build.VERSION.SDK_INT
								+ ". Min for SuperSonic 5.9 is Level 11 (HONEYCOMB)!");
					}
				}
			}
		});
	}
	
	@Override
	public void dispose() {
		Application.getApplicationInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): dispose()");
					Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
				}
				
				// Only what a successful init registered is released, so a failed init makes
				// dispose just log.
				if (mHasValidData) {
					SuperSonicManager.sharedInstance().releasePublisher();
					SuperSonicManager.sharedInstance().unregisterCurrencyUpdateListener(VirtualCurrencyBackendSuperSonic.this);
					PluginRegistry.unregisterActivityLifecycleListener(VirtualCurrencyBackendSuperSonic.this);
				}
			}
		});
	}
	
	@Override
	public String getApplicationName() {
		// The thread check only warns; the field is returned either way.
		if (mEnableDebugLogs && !Utility.isRunningOnMainThread()) {
			Log.w(LOG_TAG, "VirtualCurrencyBackendSuperSonic(" + mModuleIdentifier + "): " + "getApplicationName()");
			Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
		}
		return mApplicationName;
	}
	
	@Override
	public String getUserIdentifier() {
		if (mEnableDebugLogs && !Utility.isRunningOnMainThread()) {
			Log.w(LOG_TAG, "VirtualCurrencyBackendSuperSonic(" + mModuleIdentifier + "): " + "getUserIdentifier()");
			Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
		}
		
		// Test mode swaps the device UUID for a fixed identifier, which also goes to
		// showOfferWall.
		return mEnableTestMode ? "DemoStudio" : Utility.getUuid();
	}
	
	@Override
	public void requestCurrencyUpdate() {
		Application.getApplicationInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): requestCurrencyUpdate()");
					Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
				}
				
				if (mHasValidData) {
					SuperSonicManager.sharedInstance().requestCurrencyUpdate();
				}
			}
		});
	}
	
	@Override
	public void requestOffers() {
		Application.getApplicationInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): requestOffers()");
					Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
				}
				
				// Without valid data the module still gets an offerwall-closed event, just as it
				// would after a real wall closes.
				if (!mHasValidData) {
					VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
				} else {
					
					// Extra parameters stay null outside test mode; test mode sends
					// demoCampaigns=1.
					Map<String, String> extraOfferParams = null;
					if (mEnableTestMode) {
						extraOfferParams =  new HashMap<String, String>();
						extraOfferParams.put("demoCampaigns", "1");
					}
					
					// mAdsAgent is non-null here because mHasValidData is only set after it was
					// assigned.
					mAdsAgent.showOfferWall(mApplicationIdentifier, getUserIdentifier(), extraOfferParams, VirtualCurrencyBackendSuperSonic.this);
				}
			}
		});
	}
	
	/**
	 * Of the lifecycle callbacks, only pause and resume are forwarded to the publisher; the rest
	 * are empty.
	 */
	@Override
	public void onCreate() {
	}
	
	@Override
	public void onDestroy() {
	}
	
	@Override
	public void onPause() {
		// The null check covers a publisher that was never created, such as when creation threw.
		if (mAdsAgent != null) {
			mAdsAgent.onPause(Application.getApplicationInstance());
		}
	}
	
	@Override
	public void onRestart() {
	}
	
	@Override
	public void onResume() {
		if (mAdsAgent != null) {
			mAdsAgent.onResume(Application.getApplicationInstance());
		}
	}
	
	@Override
	public void onStart() {
	}
	
	@Override
	public void onStop() {
	}
	
}
