/*
 * Connects the billing manager to the Google Play in-app billing service. `init` records each
 * module's item list and developer key. The first `init` also binds the service and starts one
 * worker thread, and the last `dispose` undoes both. Each public request is wrapped in a
 * `Runnable` and queued on the worker, which runs jobs only while the service binder is set. A
 * purchase launches the Play buy intent under a request code from `PluginRegistry`. The result
 * comes back through `onActivityResult`, which checks the SKU and signature, reports to
 * `BillingManager` and analytics, and consumes consumable items. `init` must run before any
 * request, because the worker thread is created there.
 */
package com.hg.android.cocos2dx.hgutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.billing.Purchase;
import com.hg.android.cocos2dx.hgutil.billing.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the activity-result listener, and registers itself once for each purchase it
 * launches.
 */
public class BillingBackendGooglePlay implements BillingBackend, IActivityResultListener {

	/*****************************************************************************
	 * CONSTANTS
	 ******************************************************************************/

	public static final String BACKEND_KEY_DEVELOPER_KEY = "googleplay.developer.key";
	/**
	 * Both keys are looked up as moduleIdentifier + "." + key, so each module carries its own
	 * developer key and analytics setting.
	 */
	public static final String BACKEND_KEY_ANALYTICS_MODULE = "googleplay.analytics.module";
	
	/**
	 * Compared against `isBillingSupported` return values and against the `RESPONSE_CODE` found in
	 * bundles and result intents.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;


	/*****************************************************************************
	 * MEMBER VARIABLES
	 ******************************************************************************/

	// Hold Data about each billing module instance
	private HashMap<String, BillingData> backendData_ = new HashMap<String, BillingData>();
	// Handle Service Connection
	ServiceConnection mServiceConn;
	/**
	 * Set and cleared by the connection callbacks and read by jobs on the worker thread; it is
	 * null until the bind completes and again after a disconnect, and the worker waits while it is
	 * null.
	 */
	IInAppBillingService mService;
	// Processing Runnables in a seperate thread
	private BillingWorkerThread workerThread;
	// Store Information about Active Purchase Requests we send to Google Play
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, PendingRequest> pendingPurchases = new HashMap<Integer, PendingRequest>();
	/**
	 * Shared by all modules: each `init` overwrites it, so the last initialized module's setting
	 * (or null) decides for everyone; null turns off all analytics calls.
	 */
	private String mAnalyticsModule = null;

	/*****************************************************************************
	 * PRIVATE METHODS
	 ******************************************************************************/

	private Activity getActivity() {
		return Application.getApplicationInstance();
	}

	/**
	 * A missing code gives -1, which every caller treats as failure. An Integer or Long is
	 * narrowed to int (for example Long 0L becomes 0, which is OK). Any other object type is
	 * returned as OK.
	 */
	private int getResponseCodeFromBundle(Bundle response) {
		Object code = response.get("RESPONSE_CODE");

		if (code == null) {
			return -1;
		} else if (code instanceof Integer) {
			return ((Integer) code).intValue();
		} else if (code instanceof Long) {
			return (int) ((Long) code).longValue();
		} else {
			return BILLING_RESPONSE_RESULT_OK;
		}
	}

	/**
	 * The service's reply and any `RemoteException` are discarded, so no callback reports whether
	 * consumption worked. It runs on the caller's thread: the worker during a restore, and the
	 * `onActivityResult` caller after a purchase.
	 */
	private void requestConsumePurchase(String token) {
		// Consume Item
		String packageName = getActivity().getPackageName();
		try {
			mService.consumePurchase(3,
					packageName, token);
		} catch (RemoteException e) {
		}
	}

	/**
	 * Runs on the worker thread. The first call passes a null token to get the first page of owned
	 * items, and each returned continuation token causes one more nested call, so recursion depth
	 * equals the page count. Each verified item fires one restore callback, and consumable items
	 * are then consumed.
	 */
	private void restoreTransactionRecursive(String moduleIdentifier,
			String continuationToken) {
		try {
			String packageName = getActivity().getPackageName();
			Bundle ownedItems = mService.getPurchases(
					3, packageName,
					"inapp", continuationToken);

			int response = getResponseCodeFromBundle(ownedItems);
			if (BillingManager.enableLogs)
				Log.i("InAppBilling",
						"BillingBackendGooglePlay: getPurchases returned response: "
								+ response);

			if (response == BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> ownedSkus = ownedItems
						.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedItems
						.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems
						.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				String continuationToken_ = ownedItems
						.getString("INAPP_CONTINUATION_TOKEN");

				// If any of the three lists is missing, the whole page is skipped and its
				// continuation token is not followed, so later pages are not restored either.
				if (signatureList == null || ownedSkus == null
						|| purchaseDataList == null) {
					if (BillingManager.enableLogs)
						Log.e("InAppBilling",
								"BillingBackendGooglePlay: error restoring transactions: Invalid data");
				} else {
					// The three lists are read by the same index, so they must be equal-length and
					// parallel; the size of the purchase data list drives the loop.
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String purchaseData = purchaseDataList.get(i);
						String signature = signatureList.get(i);
						String sku = ownedSkus.get(i);

						if (BillingManager.enableLogs)
							Log.i("InAppBilling",
									"BillingBackendGooglePlay: Restoring purchase for item "
											+ sku);

						// Looked up for every item so a concurrent dispose is noticed; a missing
						// module returns at once and abandons the rest of this page and all later
						// pages.
						BillingData data = backendData_.get(moduleIdentifier);
						if (data == null) {
							if (BillingManager.enableLogs)
								Log.e("InAppBilling",
										"BillingBackendGooglePlay: invalid module");
							return;
						} else {
							// Verify signature
							if (!Security.verifyPurchase(data.developerKey,
									purchaseData, signature)) {
								if (BillingManager.enableLogs)
									Log.e("InAppBilling",
											"BillingBackendGooglePlay: Signature verification failed");
							} else {
								// Notify about the restored item
								try {
									// Parsing happens before the callback, so purchase data that
									// is not valid JSON gives neither a restore callback nor
									// consumption for that item.
									Purchase purchase = new Purchase(
											purchaseData, signature);
									if (BillingManager.enableLogs)
										Log.i("InAppBilling",
												"BillingBackendGooglePlay: Restore Success");
									// The restore callback fires before the consume request, so
									// listeners see the item even if consumption later fails.
									BillingManager.fireOnRestoreTransaction(
											moduleIdentifier, sku);
									// Consume the item if it can be Consumed
									if (data.getIsConsumeableItem(sku)) {
										if (BillingManager.enableLogs)
											Log.i("InAppBilling",
													"BillingBackendGooglePlay: Consuming purchase: "
															+ purchase
																	.getToken());
										requestConsumePurchase(purchase
												.getToken());
									}
								} catch (JSONException e) {
									if (BillingManager.enableLogs)
										Log.e("InAppBilling",
												"BillingBackendGooglePlay: exception parsing the server response",
												e);
								}
							}
						}
					}
					// The next page is fetched only after every item on this page has been
					// handled, keeping callbacks in service order.
					if (continuationToken_ != null) {
						restoreTransactionRecursive(moduleIdentifier,
								continuationToken_);
					}
				}
			}
		} catch (RemoteException e) {
			if (BillingManager.enableLogs)
				Log.e("InAppBilling",
						"BillingBackendGooglePlay: exception calling the service",
						e);
		}
	}

	/**
	 * Builds a one-entry map from item to outcome, for example {"gold.pack": "SUCCESS"}, and logs
	 * it under a fixed event name; nothing happens when no analytics module is set.
	 */
	private void trackBillingResult(String itemIdentifier, String result) {
		if (mAnalyticsModule != null) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put(itemIdentifier, result);

			AnalyticsManager.logEventWithParameters(mAnalyticsModule,
					"HG:InAppPurchase", parameters);
		}
	}
	
	/*****************************************************************************
	 * PUBLIC METHODS
	 ******************************************************************************/

	@Override
	public void dispose(String moduleIdentifier) {
		if (BillingManager.enableLogs)
			Log.i("InAppBilling",
					"BillingBackendGooglePlay: dispose(" + moduleIdentifier
							+ ")");

		// Remove Module Data from our Local Datastructure
		backendData_.remove(moduleIdentifier);

		// Destroy Service Connection and worker Thread, when disposing the
		// final module
		if (backendData_.size() == 0 && mServiceConn != null) {
			if (BillingManager.enableLogs)
				Log.i("InAppBilling",
						"BillingBackendGooglePlay: destroy service connection and worker thread");

			// Teardown runs only when the last module is removed; clearing `mServiceConn` makes a
			// later dispose skip this block and a later `init` rebind. Stopping the worker drops
			// any jobs still queued.
			getActivity().unbindService(mServiceConn);
			mServiceConn = null;
			mService = null;
			// Sets the worker's stop flag and wakes it; a job already running finishes first, and
			// the thread exits at its next check.
			workerThread.dispose();
			workerThread = null;
		}
	}

	@Override
	public void init(String moduleIdentifier, HashMap<String, String> properties) {
		if (BillingManager.enableLogs)
			Log.i("InAppBilling",
					"BillingBackendGooglePlay: init(" + moduleIdentifier + ")");

		// Set up local data structure
		BillingData data = new BillingData();
		String item;
		// Get consumable items
		String propertyPrefix = moduleIdentifier + "." + "billingmanager.consumable.item" + ".";
		// Reads prefix.0, prefix.1, … until the first index whose lookup returns null, so
		// numbering must be contiguous; keys .0, .1 and .3 register only .0 and .1.
		for (int i = 0; (item = Utility.getStringProperty(propertyPrefix + i, properties, true, null)) != null; ++i) {
			ItemData itemData = new ItemData(item, true);
			data.itemData_.add(itemData);
			if (BillingManager.enableLogs) {
				Log.i("InAppBilling",
						"BillingBackendGooglePlay: Register consumeable Item "
								+ item);
			}
		}

		// Get managed items
		propertyPrefix = moduleIdentifier + "." + "billingmanager.managed.item" + ".";
		// Managed items are appended after the consumables. If an identifier appears in both
		// lists, `getIsConsumeableItem` finds the consumable entry first.
		for (int i = 0; (item = Utility.getStringProperty(propertyPrefix + i, properties, true, null)) != null; ++i) {
			ItemData itemData = new ItemData(item, false);
			data.itemData_.add(itemData);
			if (BillingManager.enableLogs) {
				Log.i("InAppBilling",
						"BillingBackendGooglePlay: Register managed Item "
								+ item);
			}
		}

		// Retrieve AnalyticsModule
		mAnalyticsModule = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_ANALYTICS_MODULE, properties, true, null);
		
		// Retrieve DeveloperKey
		data.developerKey = Utility.getStringProperty(moduleIdentifier + "."
				+ BACKEND_KEY_DEVELOPER_KEY, properties, true, "YOUR_GOOGLE_PLAY_LICENSE_KEY");
		// Calling `init` again with the same identifier replaces that module's items and key.
		backendData_.put(moduleIdentifier, data);

		// Initialize Service Connection and worker Thread, when initializing
		// the first module
		if (mServiceConn == null) {
			if (BillingManager.enableLogs)
				Log.i("InAppBilling",
						"BillingBackendGooglePlay: Create service connection and worker thread");
			// The Service Connection
			mServiceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					mService = null;
				}

				@Override
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					// The worker may be blocked waiting for a non-null service. Without this
					// notify, jobs queued before the bind would wait until the next
					// `scheduleRunnable`.
					mService = IInAppBillingService.Stub.asInterface(service);
					// Bind was async, so we notify the worker thread to
					// continue processing jobs in the queue
					synchronized (workerThread) {
						workerThread.notify();
					}
				}
			};

			// Create a Workerthread that processes the queued jobs
			workerThread = new BillingWorkerThread();
			// Started before binding so that `workerThread` already exists when
			// `onServiceConnected` synchronizes on it.
			workerThread.start();

			// Bind to Google play Service
			Intent serviceIntent = new Intent(
					"com.android.vending.billing.InAppBillingService.BIND");
			// Restricts the bind intent to the Play Store package, so no other app can answer it.
			serviceIntent.setPackage("com.android.vending");
			// Binding is asynchronous, so any requests scheduled before the connection stay queued
			// until `onServiceConnected` wakes the worker.
			getActivity().bindService(serviceIntent, mServiceConn,
					Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void isBillingSupported(final String moduleIdentifier) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (BillingManager.enableLogs)
					Log.i("InAppBilling",
							"BillingBackendGooglePlay: isBillingSupported("
									+ moduleIdentifier + ")");

				// Launch the job to check whether advanced billing is supported
				// by this device
				String packageName = getActivity().getPackageName();
				try {
					int response = mService.isBillingSupported(
							3, packageName,
							"inapp");

					if (BillingManager.enableLogs)
						Log.i("InAppBilling",
								"BillingBackendGooglePlay: isBillingSupported returned response: "
										+ response);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						BillingManager.fireOnInAppPurchaseSupported(
								moduleIdentifier, true);
						return;
					}
				} catch (RemoteException e) {
					if (BillingManager.enableLogs)
						Log.e("InAppBilling",
								"BillingBackendGooglePlay: exception calling the service",
								e);
				}
				// If we reach this statement, there probably has been an error
				BillingManager.fireOnInAppPurchaseSupported(moduleIdentifier,
						false);
			}
		};

		// Returns at once; the callback arrives later on the worker thread, after all earlier
		// queued jobs.
		workerThread.scheduleRunnable(runnable);
	}

	@Override
	public void requestItemInformation(final String moduleIdentifier) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (BillingManager.enableLogs)
					Log.i("InAppBilling",
							"BillingBackendGooglePlay: isBillingSupported("
									+ moduleIdentifier + ")");

				BillingData data = backendData_.get(moduleIdentifier);
				if (data != null) {

					// Send Request
					ArrayList<String> skuList = new ArrayList<String>();
					int itemCount = data.itemData_.size();
					for (int i = 0; i < itemCount; i++) {
						if (BillingManager.enableLogs) {
							Log.i("InAppBilling",
									"BillingBackendGooglePlay: Request Info for Item: "
											+ data.itemData_.get(i).itemIdentifier);
						}
						// Identifiers go in registration order: consumables first, then managed
						// items.
						skuList.add(data.itemData_.get(i).itemIdentifier);
					}
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList(
							"ITEM_ID_LIST",
							skuList);
					String packageName = getActivity().getPackageName();

					// Parse response and notify interested partied
					try {
						Bundle response = mService.getSkuDetails(
								3,
								packageName, "inapp",
								querySkus);
						int resultCode = getResponseCodeFromBundle(response);

						if (BillingManager.enableLogs)
							Log.i("InAppBilling",
									"BillingBackendGooglePlay: getSkuDetails returned response: "
											+ resultCode);

						if (resultCode == BILLING_RESPONSE_RESULT_OK) {
							ArrayList<String> responseList = response
									.getStringArrayList("DETAILS_LIST");

							if (BillingManager.enableLogs)
								Log.i("InAppBilling",
										"BillingBackendGooglePlay: Response contains "
												+ responseList.size()
												+ " items");

							// A `JSONException` on any entry aborts the remaining entries, but the
							// finished callback below still fires. With a non-OK result code, only
							// the finished callback fires.
							for (String thisResponse : responseList) {
								// Parse JSON Response
								JSONObject object = new JSONObject(thisResponse);
								String sku = object
										.getString("productId");
								// The formatted price string goes to the listener as-is; the
								// numeric amount below is kept only for analytics.
								String price = object
										.getString("price");
								String itemName = object
										.getString("title");
								// Converts micro-units to units: 990000 / 1E06 gives 0.99.
								double itemPrice = object
										.getLong("price_amount_micros")
										/ 1E06;
								String itemCurrency = object
										.getString("price_currency_code");

								if (BillingManager.enableLogs)
									Log.i("InAppBilling",
											"BillingBackendGooglePlay: received item information: "
													+ sku + " Name: "
													+ itemName + " Price: "
													+ price);

								// The first entry with a matching identifier gets the details;
								// returned SKUs not registered for the module still fire the
								// callback but update nothing.
								ArrayList<ItemData> itemData = backendData_
										.get(moduleIdentifier).itemData_;
								int listSize = itemData.size();
								for (int i = 0; i < listSize; i++) {
									ItemData item = itemData.get(i);
									if (item.itemIdentifier.equals(sku)) {
										item.setItemName(itemName);
										item.setItemPrice(itemPrice);
										item.setItemCurrency(itemCurrency);
										break;
									}
								}
								BillingManager.fireOnReceivedItemInformation(
										moduleIdentifier, sku, itemName, price);
							}
						}
					} catch (RemoteException e) {
						if (BillingManager.enableLogs)
							Log.e("InAppBilling",
									"BillingBackendGooglePlay: exception calling the service",
									e);
					} catch (JSONException e) {
						if (BillingManager.enableLogs)
							Log.e("InAppBilling",
									"BillingBackendGooglePlay: exception parsing the server response",
									e);
					}

					// Notify that we have now processed the ItemInformation
					BillingManager.fireOnReceivedItemInformationFinished(moduleIdentifier);
				} else {
					if (BillingManager.enableLogs)
						Log.w("InAppBilling",
								"BillingBackendGooglePlay: invalid module");
				}
			}
		};

		workerThread.scheduleRunnable(runnable);
	}

	@Override
	public void requestPurchase(final String moduleIdentifier,
			final String itemIdentifier) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				if (BillingManager.enableLogs)
					Log.i("InAppBilling",
							"BillingBackendGooglePlay: requestPurchase("
									+ moduleIdentifier + ", " + itemIdentifier
									+ ")");

				// Launch the job to purchase an item
				String packageName = getActivity().getPackageName();
				Bundle buyIntentBundle;
				try {
					// Passes no developer payload; the returned bundle carries the response code
					// and the `BUY_INTENT`.
					buyIntentBundle = mService.getBuyIntent(
							3, packageName,
							itemIdentifier, "inapp", null);
					int response = getResponseCodeFromBundle(buyIntentBundle);
					if (BillingManager.enableLogs)
						Log.i("InAppBilling",
								"BillingBackendGooglePlay: getBuyIntent returned response: "
										+ response);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						// start purchase flow
						PendingIntent pendingIntent = (PendingIntent) buyIntentBundle
								.getParcelable("BUY_INTENT");

						// Store Billing Request so we know about it, and Init
						// Backend Data for this Request
						PendingRequest request = new PendingRequest(
								moduleIdentifier, itemIdentifier);
						// The returned request code is the key used later to find this request and
						// to unregister the listener.
						int requestCode = PluginRegistry
								.registerActivityResultListener(BillingBackendGooglePlay.this);
						// Stored before launching the UI, so the result can always find its
						// request.
						pendingPurchases.put(requestCode, request);

						if (BillingManager.enableLogs)
							Log.i("InAppBilling",
									"BillingBackendGooglePlay: RequestCode for purchasing item "
											+ itemIdentifier + ": " + requestCode);

						if (mAnalyticsModule != null) {
							AnalyticsManager.enterView(mAnalyticsModule, "HG:GooglePlayBillingPopup");
						}
						
						// The zero arguments are the flags mask, flag values and extra flags of
						// `startIntentSenderForResult`.
						getActivity().startIntentSenderForResult(
								pendingIntent.getIntentSender(), requestCode,
								new Intent(), 0, 0, 0);

						// Return Quickly, our job is done here, We will be
						// notified about the result in onActivityResult
						return;
					}
				} catch (RemoteException e) {
					if (BillingManager.enableLogs)
						Log.e("InAppBilling",
								"BillingBackendGooglePlay: exception calling the service",
								e);
				} catch (IntentSender.SendIntentException e) {
					if (BillingManager.enableLogs)
						Log.e("InAppBilling",
								"BillingBackendGooglePlay: exception sending purchase intent",
								e);
				}

				// Notify that we failed
				BillingManager.fireOnFailedTransaction(moduleIdentifier,
						itemIdentifier,
						8);
			}
		};

		workerThread.scheduleRunnable(runnable);
	}

	@Override
	public void requestRestoreTransactions(final String moduleIdentifier) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (BillingManager.enableLogs)
					Log.i("InAppBilling",
							"BillingBackendGooglePlay: requestRestoreTransactions("
									+ moduleIdentifier + ")");
				// Restore Transactions
				restoreTransactionRecursive(moduleIdentifier, null);
			}
		};

		workerThread.scheduleRunnable(runnable);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (BillingManager.enableLogs)
			Log.i("InAppBilling",
					"BillingBackendGooglePlay: Received activity result: "
							+ requestCode);

		// Find Pending Request for Current RequestCode
		PendingRequest request = pendingPurchases.remove(requestCode);
		// Removal and unregistering happen before any validation, so each request code is handled
		// at most once. An unknown code is logged and produces no callback.
		PluginRegistry.unregisterActivityResultListener(requestCode);
		
		if (request == null) {
			Log.e("InAppBilling",
					"BillingBackendGooglePlay: Cannot find a pending request for code "
							+ requestCode);
			return;
		}
		String itemIdentifier = request.itemIdentifier;
		String moduleIdentifier = request.moduleIdentifier;
		if (BillingManager.enableLogs)
			Log.i("InAppBilling",
					"BillingBackendGooglePlay: Pending Request Info: "
							+ moduleIdentifier + " Item: " + itemIdentifier);

		// Parse Result Data
		if (data == null) {
			// No result data at all counts as failure, whatever the result code says.
			if (BillingManager.enableLogs) {
				Log.e("InAppBilling",
						"BillingBackendGooglePlay: Purchase failed, as we didn't receive any response data");
			}		
			trackBillingResult(itemIdentifier, "ERROR: No response data");
			BillingManager.fireOnFailedTransaction(
					moduleIdentifier,
					itemIdentifier,
					8);
			return;
		}

		// A missing `RESPONSE_CODE` defaults to OK, leaving the decision to the Activity result
		// code and the purchase payload.
		int responseCode = data.getIntExtra("RESPONSE_CODE",
				BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// RESULT_OK with an OK response is verified below. RESULT_OK with any other response fails
		// with 8, RESULT_CANCELED fails with 1, and any other result code fails with 8.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				if (BillingManager.enableLogs)
					Log.e("InAppBilling",
							"BillingBackendGooglePlay: Could not determine purchase or signature data");
				trackBillingResult(itemIdentifier, "ERROR: No purchase or signature data");
				BillingManager.fireOnFailedTransaction(
						moduleIdentifier,
						itemIdentifier,
						8);
				return;
			}

			try {
				// Parse Purchase Data and verify that the item is the expected
				// Item
				Purchase purchase = new Purchase(purchaseData, dataSignature);
				// The SKU check comes before the signature check, so a purchase for a different
				// item is rejected without verifying it.
				if (!purchase.getSku().equals(itemIdentifier)) {
					if (BillingManager.enableLogs)
						Log.e("InAppBilling",
								"BillingBackendGooglePlay: Unexpected Item Identifier in purchase data: "
										+ purchase.getSku());
					trackBillingResult(itemIdentifier, "ERROR: Unexpected Item Identifier");
					BillingManager.fireOnFailedTransaction(
							moduleIdentifier,
							itemIdentifier,
							8);
					return;
				}

				// Verify the signature
				BillingData module = backendData_.get(moduleIdentifier);
				// The module may have been disposed while the purchase UI was open, leaving no key
				// to verify with.
				if (module == null) {
					if (BillingManager.enableLogs)
						Log.e("InAppBilling",
								"BillingBackendGooglePlay: invalid module");
					trackBillingResult(itemIdentifier, "ERROR: Invalid Billing Module");
					BillingManager.fireOnFailedTransaction(
							moduleIdentifier,
							itemIdentifier,
							8);
				} else if (Security.verifyPurchase(module.developerKey,
						purchaseData, dataSignature)) {
					if (BillingManager.enableLogs)
						Log.i("InAppBilling",
								"BillingBackendGooglePlay: Purchase Success");
					
					// Let Analytics Module know about the purchase
					if (mAnalyticsModule != null) {
						// Price and currency come from the `ItemData` cache, which only
						// `requestItemInformation` fills. Without a prior lookup the price stays
						// 0, so no ecommerce event is sent, though SUCCESS is still tracked.
						ArrayList<ItemData> itemData = backendData_.get(moduleIdentifier).itemData_;
						int itemCount = itemData.size();
						double itemPrice = 0;
						String itemCurrency = null;
						for (int i = 0; i < itemCount; i++) {
							ItemData item = itemData.get(i);
							if (item.itemIdentifier.equals(itemIdentifier)) {
								itemPrice = item.getItemPrice();
								itemCurrency = item.getItemCurrency();
								break;
							}
						}
						if (itemPrice > 0 && itemCurrency != null) {
							// The identifier is passed both as product name and SKU, with quantity
							// 1 and the Play order ID as the transaction ID.
							AnalyticsManager.trackEcommercEvent(mAnalyticsModule, purchase.getOrderId(), "GooglePlay", itemPrice, itemIdentifier, itemIdentifier, itemCurrency, 1);
						}
					}
					
					trackBillingResult(itemIdentifier, "SUCCESS");
					
					// Notify that the Request was successful
					BillingManager.fireOnCompleteTransaction(moduleIdentifier,
							itemIdentifier);

					// Consume Purchase if it is a consumeable Item
					if (module.getIsConsumeableItem(itemIdentifier)) {
						if (BillingManager.enableLogs)
							Log.i("InAppBilling",
									"BillingBackendGooglePlay: Consuming purchase: "
											+ purchase.getToken());
						// Consumption is requested after the completion callback, so the listener
						// is told of the purchase even if consumption fails.
						requestConsumePurchase(purchase.getToken());
					}

				} else {
					if (BillingManager.enableLogs)
						Log.e("InAppBilling",
								"BillingBackendGooglePlay: Signature verification failed");
					trackBillingResult(itemIdentifier, "ERROR: Signature verification Failed");
					BillingManager.fireOnFailedTransaction(
							moduleIdentifier,
							itemIdentifier,
							8);
				}
			} catch (JSONException e) {
				if (BillingManager.enableLogs)
					Log.e("InAppBilling",
							"BillingBackendGooglePlay: exception parsing the server response",
							e);
				trackBillingResult(itemIdentifier, "ERROR: Invalid Server Response");
				BillingManager.fireOnFailedTransaction(
						moduleIdentifier,
						itemIdentifier,
						8);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			if (BillingManager.enableLogs)
				Log.e("InAppBilling",
						"BillingBackendGooglePlay: Error processing purchase request");
			trackBillingResult(itemIdentifier, "ERROR: Cannot process request");
			
			BillingManager.fireOnFailedTransaction(
					moduleIdentifier,
					itemIdentifier,
					8);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (BillingManager.enableLogs)
				Log.e("InAppBilling",
						"BillingBackendGooglePlay: Error processing purchase request: User cancelled");
			// Cancellation is the only path that reports code 1 instead of 8, letting listeners
			// tell a user cancel from an error.
			trackBillingResult(itemIdentifier, "CANCELED");
			
			BillingManager.fireOnFailedTransaction(
					moduleIdentifier,
					itemIdentifier,
					1);
		} else {
			if (BillingManager.enableLogs)
				Log.e("InAppBilling",
						"BillingBackendGooglePlay: Error processing purchase request: Unkown error");
			trackBillingResult(itemIdentifier, "ERROR: unkown error");
			BillingManager.fireOnFailedTransaction(
					moduleIdentifier,
					itemIdentifier,
					8);
		}

	}

	/*****************************************************************************
	 * PRIVATE CLASSES
	 ******************************************************************************/

	// Data we need to Process a incoming purchase request
	private class PendingRequest {
		public final String moduleIdentifier;
		public final String itemIdentifier;

		/**
		 * Links a request code to the module and item it was launched for, so `onActivityResult`
		 * can report against them.
		 */
		public PendingRequest(String moduleIdentifier, String itemIdentifier) {
			super();
			this.moduleIdentifier = moduleIdentifier;
			this.itemIdentifier = itemIdentifier;
		}
	}

	// Storing Information about active modules
	private class BillingData {
		/**
		 * Holds consumables first, then managed items, each in property-index order;
		 * `requestItemInformation` fills in their details.
		 */
		public ArrayList<ItemData> itemData_ = new ArrayList<BillingBackendGooglePlay.ItemData>();
		/**
		 * Falls back to a placeholder text when the module's key property is absent, and signature
		 * checks then run against that value.
		 */
		public String developerKey;

		/**
		 * Returns the flag of the first entry with this identifier. An unknown identifier returns
		 * false, so it is treated as non-consumable and never consumed.
		 */
		public boolean getIsConsumeableItem(String item) {
			int listSize = itemData_.size();
			for (int i = 0; i < listSize; i++) {
				if (itemData_.get(i).itemIdentifier.equals(item)) {
					return itemData_.get(i).isConsumeable;
				}
			}
			return false;
		}
	}

	// Store Information about each item of a module
	private class ItemData {
		final String itemIdentifier;
		final boolean isConsumeable;

		private String itemName;
		private String itemCurrency;
		/**
		 * Stays 0.0 until `requestItemInformation` sets it; the purchase path treats a price above
		 * zero as known.
		 */
		private double itemPrice;

		public ItemData(String itemIdentifier, boolean isConsumeable) {
			super();
			this.itemIdentifier = itemIdentifier;
			this.isConsumeable = isConsumeable;
		}

		public String getItemName() {
			return itemName;
		}

		public void setItemName(String itemName) {
			this.itemName = itemName;
		}

		public double getItemPrice() {
			return itemPrice;
		}

		public void setItemPrice(double itemPrice) {
			this.itemPrice = itemPrice;
		}

		public String getItemCurrency() {
			return itemCurrency;
		}

		public void setItemCurrency(String itemCurrency) {
			this.itemCurrency = itemCurrency;
		}
	}

	// Used as a seperate thread for non-blocking work
	private class BillingWorkerThread extends Thread {

		/**
		 * A concurrent queue, because `scheduleRunnable` adds from caller threads while the worker
		 * polls.
		 */
		private Queue<Runnable> workerQueue = new ConcurrentLinkedQueue<Runnable>();
		/**
		 * Read in the loops below and cleared only by `dispose`.
		 */
		private boolean isActive = true;

		/**
		 * The flag is cleared before the notify, so a woken worker sees it and returns; queued
		 * jobs that have not started are dropped.
		 */
		public void dispose() {
			isActive = false;
			synchronized (this) {
				notify();
			}
		}

		public BillingWorkerThread() {
			super("BillingWorkerThread");
		}

		@Override
		public void run() {
			while (isActive) {
				// Wait until we are in a valid state
				while (mService == null || workerQueue.size() == 0) {
					synchronized (this) {
						try {
							// An interrupt is ignored; the loop re-checks its conditions and waits
							// again.
							wait();
						} catch (InterruptedException e) {
						}
					}
					// Check if we should exit
					if (!isActive) {
						// Exits straight from the wait loop, so the stop flag is honoured even
						// while the service is unbound.
						return;
					}
				}

				// Execute the next Runnable in the Queue
				Runnable request = workerQueue.poll();
				if (request != null) {
					// Jobs run one at a time, in scheduling order, on this thread, so a slow
					// service call delays every later request.
					request.run();
				}
			}
		}

		public void scheduleRunnable(Runnable runnable) {
			// The job is added before the notify, so a worker woken by it finds the queue
			// non-empty.
			workerQueue.add(runnable);
			synchronized (this) {
				notify();
			}
		}
	}
}
