/*
 * Forwards analytics calls to a Google Analytics Tracker, running the work of nearly every method
 * inside a Runnable passed to the application's runOnUiThread. init must run first, because it
 * builds mTracker from the application identifier in the backend data, and every send path uses
 * that tracker; dispose clears it along with the timing maps. Timed events are split across two
 * calls. logTimedEvent or logTimedEventWithParameters stores a start time, and optionally a
 * parameter map, under a key. endTimedEvent later removes both entries and sends timing hits
 * carrying the elapsed milliseconds. pauseSession and resumeSession only log, on the caller's
 * thread.
 */
package com.hg.android.cocos2dx.hgutil;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.hg.android.cocos2dx.Application;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsBackendGoogle implements AnalyticsBackend
{
	/**
	 * Only a suffix: lookups prefix it with the module identifier and a dot, so module "ga" reads
	 * "ga.google.application.identifier".
	 */
	private static final String BACKEND_KEY_APPLICATION_ID = "google.application.identifier";
	
	private String mModuleIdentifier;
	
	private Tracker mTracker;
	
	/**
	 * Start time in epoch milliseconds per event key; starting the same key again overwrites the
	 * earlier start, so only the latest start is measured.
	 */
	public HashMap<String, Long> mTimings = new HashMap<String, Long>();
	
	/**
	 * Filled only by logTimedEventWithParameters; a key missing here makes endTimedEvent send a
	 * single unlabelled timing hit.
	 */
	public HashMap<String, HashMap<String, String>> mTimingParameters = new HashMap<String, HashMap<String, String>>();
	
	public void dispose() 
	{
		// Clearing goes through the same runOnUiThread path as the other calls, so it stays
		// ordered after work posted earlier from the same thread.
		Application.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				if(AnalyticsManager.enableLogs)
				{
					Log.i("Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): dispose()");
					Log.i("Analytics", "    Thread: " + Thread.currentThread ().getName() + "/" + Thread.currentThread ().getId());
				}
				
				mTracker = null;
				mTimings.clear();
				mTimingParameters.clear();
			}
		});
	}

	public void endTimedEvent(final String key) 
	{
		Application.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				// Both entries are removed before anything is sent, so each start can be ended
				// once; a second endTimedEvent for the key takes the not-found branch and sends
				// nothing.
				Long timeLong = mTimings.remove(key);
				HashMap<String, String> params = mTimingParameters.remove(key);
				
				if(timeLong == null)
				{
					if(AnalyticsManager.enableLogs)
					{
						Log.w("Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): endTimedEvent()");
						Log.w("Analytics", "    Event ID: " + key + " not found");
					}
				} 
				else 
				{
					if(AnalyticsManager.enableLogs)
					{
						Log.i("Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): endTimedEvent()");
						Log.i("Analytics", "    Event ID: " + key);
						// Integer division truncates, so 2500 ms of elapsed time is logged as
						// "2s", while the hits below carry the full milliseconds.
						Log.i("Analytics", "    Time: " + (System.currentTimeMillis() - timeLong) / 1000 + "s");
					}
		
					if(AnalyticsManager.enableLogs)
					{
						if(params != null)
						{
							for(Map.Entry<String, String> param : params.entrySet())
							{
								Log.i("Analytics", "    " + param.getKey() + " -> " +  param.getValue());
							}
						}
						
						Log.i("Analytics", "    Thread: " + Thread.currentThread ().getName() + "/" + Thread.currentThread ().getId());
					}
		
					// With no parameters, one hit uses the key as category and variable. Otherwise
					// one hit is sent per entry, each with its own elapsed time computed at send.
					// Key "level" with {world=1, mode=hard} gives two hits in category "level",
					// with variable/label pairs world/1 and mode/hard.
					if(params == null)
					{
						mTracker.send(new HitBuilders.TimingBuilder()
							.setCategory(key)
							.setVariable(key)
							.setValue(System.currentTimeMillis() - timeLong)
							.build());
					} 
					else
					{
						for(Map.Entry<String, String> entry : params.entrySet()) 
						{
							mTracker.send(new HitBuilders.TimingBuilder()
								.setCategory(key)
								.setVariable(entry.getKey())
								.setLabel(entry.getValue())
								.setValue(System.currentTimeMillis() - timeLong)
								.build());
						}
					}
				}
			}
		});
	}
	
	public void enterView(final String view) 
	{
		Application.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				if(AnalyticsManager.enableLogs)
				{
					Log.i("Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): enterView()");
					Log.i("Analytics", "    View: " + view);
					Log.i("Analytics", "    Thread: " + Thread.currentThread ().getName() + "/" + Thread.currentThread ().getId());
				}
				
				// The screen name is set just for this AppView hit and reset to null afterward, so
				// later event hits from this tracker are not tagged with the view.
				mTracker.setScreenName(view);
				mTracker.send(new HitBuilders.AppViewBuilder().build());
				mTracker.setScreenName(null);
			}
		});
	}

	public void init(final String moduleIdentifier, final HashMap<String, String> data) 
	{
		Application.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				mModuleIdentifier = moduleIdentifier;
				
				// A null result aborts init with the exception below, before any tracker exists;
				// since this runs inside the posted Runnable, the throw happens on the UI thread,
				// not at the caller.
				String applicationID = Utility.getStringProperty(mModuleIdentifier + "." + BACKEND_KEY_APPLICATION_ID, data, true, null);
				if(applicationID == null)
				{
					throw new RuntimeException("Google Analytics requires an application identifier. Make sure you have put the " + BACKEND_KEY_APPLICATION_ID + " key into the backend data");
				}
				
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application.getInstance());
				if(AnalyticsManager.enableLogs)
				{
					// The library's own logger level changes only when the manager's log flag is
					// on.
					analytics.getLogger().setLogLevel(0);
				}
				mTracker = analytics.newTracker(applicationID);
				
				if(AnalyticsManager.enableLogs)
				{
					Log.i("Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): init()");
					Log.i("Analytics", "    ApplicationID: " + applicationID);
					Log.i("Analytics", "    Thread: " + Thread.currentThread ().getName() + "/" + Thread.currentThread ().getId());
				}
			}
		});
	}

	public void logEvent(final String key)
	{
		Application.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				if(AnalyticsManager.enableLogs)
				{
					Log.i("Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): logEvent()");
					Log.i("Analytics", "    Event ID: " + key);
					Log.i("Analytics", "    Thread: " + Thread.currentThread ().getName() + "/" + Thread.currentThread ().getId());
				}
		
				// A plain event uses the key as both category and action, with no label or value.
				mTracker.send(new HitBuilders.EventBuilder()
					.setCategory(key)
					.setAction(key)
					.build());
			}
		});
	}

	public void logEventWithParameters(final String key, final HashMap<String, String> parameters) 
	{
		Application.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				if(AnalyticsManager.enableLogs)
				{
					Log.i("Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): logEventWithParameters()");
					Log.i("Analytics", "    Event ID: " + key);
		
					for(Map.Entry<String, String> entry : parameters.entrySet()) 
					{
						Log.i("Analytics", "    " + entry.getKey() + " -> " +  entry.getValue());
					}
					
					Log.i("Analytics", "    Thread: " + Thread.currentThread ().getName() + "/" + Thread.currentThread ().getId());
				}
		
				// One event hit per parameter entry, all sharing the key as category; an empty map
				// logs the header but sends no hit.
				for(Map.Entry<String, String> entry : parameters.entrySet()) 
				{
					mTracker.send(new HitBuilders.EventBuilder()
						.setCategory(key)
						.setAction(entry.getKey())
						.setLabel(entry.getValue())
						.build());
				}
			}
		});
	}

	public void logEventWithParametersAndValue(final String key, final HashMap<String, String> parameters, final int value) 
	{
		Application.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				if(AnalyticsManager.enableLogs)
				{
					Log.i("Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): logEventWithParametersAndValue()");
					Log.i("Analytics", "    Event ID: " + key);
					Log.i("Analytics", "    Event Value: " + value);
		
					for(Map.Entry<String, String> entry : parameters.entrySet()) 
					{
						Log.i("Analytics", "    " + entry.getKey() + " -> " +  entry.getValue());
					}
					
					Log.i("Analytics", "    Thread: " + Thread.currentThread ().getName() + "/" + Thread.currentThread ().getId());
				}
		
				// Same per-entry split as logEventWithParameters, with the one value attached to
				// every hit, so three parameters repeat the value three times.
				for(Map.Entry<String, String> entry : parameters.entrySet()) 
				{
					mTracker.send(new HitBuilders.EventBuilder()
						.setCategory(key)
						.setAction(entry.getKey())
						.setLabel(entry.getValue())
						.setValue(value)
						.build());
				}
			}
		});
	}

	public void logEventWithValue(final String key, final int value) 
	{
		Application.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				if(AnalyticsManager.enableLogs)
				{
					Log.i("Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): logEventWithValue()");
					Log.i("Analytics", "    Event ID: " + key);
					Log.i("Analytics", "    Event Value: " + value);
					Log.i("Analytics", "    Thread: " + Thread.currentThread ().getName() + "/" + Thread.currentThread ().getId());
				}
		
				// The key fills both category and action, as in logEvent, plus the value.
				mTracker.send(new HitBuilders.EventBuilder()
					.setCategory(key)
					.setAction(key)
					.setValue(value)
					.build());
			}
		});
	}

	public void logTimedEvent(final String key) 
	{
		Application.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				if(AnalyticsManager.enableLogs)
				{
					Log.i("Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): logTimedEvent()");
					Log.i("Analytics", "    Event ID: " + key);
					Log.i("Analytics", "    Thread: " + Thread.currentThread ().getName() + "/" + Thread.currentThread ().getId());
				}
		
				// No parameter map is stored or removed here, so a map left under the same key by
				// an earlier logTimedEventWithParameters is still used by endTimedEvent.
				mTimings.put(key, System.currentTimeMillis());
			}
		});
	}

	public void logTimedEventWithParameters(final String key, final HashMap<String, String> parameters) 
	{
		Application.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				if(AnalyticsManager.enableLogs)
				{
					Log.i("Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): logTimedEventWithParameters()");
					Log.i("Analytics", "    Event ID: " + key);
		
					for(Map.Entry<String, String> entry : parameters.entrySet()) 
					{
						Log.i("Analytics", "    " + entry.getKey() + " -> " +  entry.getValue());
					}
					
					Log.i("Analytics", "    Thread: " + Thread.currentThread ().getName() + "/" + Thread.currentThread ().getId());
				}
		
				mTimings.put(key, System.currentTimeMillis());
				// The caller's map is stored as the same object, so changes the caller makes to it
				// before endTimedEvent show up in the timing hits.
				mTimingParameters.put(key, parameters);
			}
		});
	}

	/**
	 * Neither session method touches the tracker or posts to the UI thread; with logging off they
	 * do nothing.
	 */
	public void pauseSession() 
	{
		if(AnalyticsManager.enableLogs)
		{
			Log.i("Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): pauseSession()");
			Log.i("Analytics", "    Thread: " + Thread.currentThread ().getName() + "/" + Thread.currentThread ().getId());
		}
	}

	public void resumeSession() 
	{
		if(AnalyticsManager.enableLogs)
		{
			Log.i("Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): resumeSession()");
			Log.i("Analytics", "    Thread: " + Thread.currentThread ().getName() + "/" + Thread.currentThread ().getId());
		}
	}
	
	public void trackEcommerceEvent(
			final String orderID, 
			final String storeName, 
			final double price, 
			final String itemIdentifier, 
			final String itemName, 
			final String itemCurrency, 
			final int itemQuantity)
	{
		Application.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				if(AnalyticsManager.enableLogs)
				{
					Log.i("Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): trackEcommerceEvent()");
					Log.i("Analytics", "    OrderID: " + orderID);
					Log.i("Analytics", "    Store: " + storeName);
					Log.i("Analytics", "    Price: " + price);
					Log.i("Analytics", "    Currency: " + itemCurrency);
					Log.i("Analytics", "    Quantity: " + itemQuantity);
					Log.i("Analytics", "    Item: " + itemIdentifier);
					Log.i("Analytics", "    Name: " + itemName);
					Log.i("Analytics", "    Thread: " + Thread.currentThread ().getName() + "/" + Thread.currentThread ().getId());
				}
				
				// Revenue is the unit price times the quantity, so price 0.99 with quantity 3
				// gives 2.97; tax and shipping are fixed at 0.
				Map<String, String> transactionData = new HitBuilders.TransactionBuilder()
					.setTransactionId(orderID)
					.setAffiliation(storeName)
					.setRevenue(price * itemQuantity)
					.setTax(0)
					.setShipping(0)
					.setCurrencyCode(itemCurrency)
					.build();
				
				mTracker.send(transactionData);
				
				// The item hit repeats the order ID to tie it to the transaction sent just before,
				// and carries the unit price, not the total.
				Map<String, String> singularItem = new HitBuilders.ItemBuilder()
					.setTransactionId(orderID)
					.setName(itemName)
					.setSku(itemIdentifier)
					.setPrice(price)
					.setCurrencyCode(itemCurrency)
					.setQuantity(itemQuantity)
					.build();
			
				mTracker.send(singularItem);
			}
		});
	}
}
