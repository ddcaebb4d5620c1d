/*
 * Keeps one shared SuperSonic publisher, reference-counted by createPublisher and releasePublisher
 * and told about pause and resume, and polls a reward server for free currency on behalf of
 * registered listeners. requestCurrencyUpdate schedules mCurrencyRunner on a UI-thread Handler
 * after one second; the runner starts an UpdateTask for the current listener, whose background
 * step asks the server for "<currency>@<timestamp>" and, for a positive amount, claims it with the
 * timestamp. onPostExecute hands the amount to that listener, then polls the next listener at once
 * or, after the last one, waits 30, 60, 120 and then 300 seconds before the next round. The
 * listener list, current listener, timeout and handler are shared by these steps.
 */
package com.hg.android.cocos2dx.hgutil;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Manager class managing the SuperSonic Ad-SDK.
 */
public class SuperSonicManager implements IActivityLifecycleListener
{
	private static final String LOG_TAG = "SuperSonicManager";
	
	private static SuperSonicManager sSharedInstance;
	private SSAPublisher mAdAgent;
	/**
	 * Number of createPublisher calls not yet matched by releasePublisher.
	 */
	private int mRetainCount;
	private boolean mEnableDebugLogs;	
	
	/*
	 * Currency
	 */
	private ArrayList<SuperSonicCurrencyUpdateListener> mCurrencyListeners;
	/**
	 * Created on the UI thread, so the runner and every delayed post run there.
	 */
	private Handler mCurrencyHandler = null;
	private SuperSonicCurrencyUpdateListener mCurrentCurrencyListener = null;
	/**
	 * Seconds of the last polling delay; 0 means the backoff starts again at 30.
	 */
	private int mCurrencyTimeout = 0;
	/**
	 * Starts one UpdateTask for the current listener; the polling chain then continues from
	 * onPostExecute.
	 */
	private Runnable mCurrencyRunner = new Runnable()
	{
		public void run()
		{
			if (mCurrentCurrencyListener != null)
			{
				// The listener's user identifier and application name are copied into the task
				// when it starts.
				new UpdateTask(mCurrentCurrencyListener.getUserIdentifier(), mCurrentCurrencyListener.getApplicationName()).execute(mCurrentCurrencyListener);
			}
		}
	};

	public static SuperSonicManager sharedInstance()
	{
		if (sSharedInstance == null)
		{
			sSharedInstance = new SuperSonicManager();
		}

		return sSharedInstance;
	}
	
	{
		mCurrencyListeners = new ArrayList<SuperSonicCurrencyUpdateListener>();
	}
	
	public SSAPublisher createPublisher()
	{
		// Only the first call creates the publisher; later calls share it and just raise the
		// count.
		if (mAdAgent == null)
		{
			mAdAgent = SSAFactory.getPublisherInstance(Application.getApplicationInstance());
		}
		
		mRetainCount++;
		return mAdAgent;
	}
	
	public void enableDebugLogs()
	{
		mEnableDebugLogs = true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener#onCreate()
	 */
	public void onCreate() { /* nop */ }
	/*
	 * (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener#onDestroy()
	 */
	public void onDestroy() { /* nop */ }

	/*
	 * (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener#onPause()
	 */
	public void onPause()
	{
		if (mAdAgent != null)
		{
			mAdAgent.onPause(Application.getApplicationInstance());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener#onRestart()
	 */
	public void onRestart() { /* nop */ }

	/*
	 * (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener#onResume()
	 */
	public void onResume()
	{
		if (mAdAgent != null)
		{
			mAdAgent.onResume(Application.getApplicationInstance());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener#onStart()
	 */
	public void onStart() { /* nop */ }
	
	/*
	 * (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener#onStop()
	 */
	public void onStop() { /* nop */ }
	
	/**
	 * Adds an update listener, unless it is already registered.
	 */
	public void registerCurrencyUpdateListener(SuperSonicCurrencyUpdateListener listener)
	{
		if (!mCurrencyListeners.contains(listener))
		{
			mCurrencyListeners.add(listener);
		}
	}
	
	public void releasePublisher()
	{		
		mRetainCount--;
		// Two creates then two releases reach 0 and free the publisher; a third release would go
		// to -1, is clamped to 0 and finds no publisher to free.
		if (mRetainCount <= 0)
		{
			mRetainCount  = 0;
					
			if (mAdAgent != null)
			{
				mAdAgent.release(Application.getApplicationInstance());
				mAdAgent = null;
			}
		}
	}
	
	/**
	 * (Re-)Start the timer for updating currency.
	 */
	public void requestCurrencyUpdate()
	{
		// get first registered listener
		mCurrentCurrencyListener = mCurrencyListeners.get(0);
		
		// Handler work is done on the UI thread so the Handler binds to its looper.
		Application.getApplicationInstance().runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				if (mCurrencyHandler == null)
				{
					mCurrencyHandler = new Handler();
				}
				
				// Cancelling the pending poll makes repeated calls restart the timer instead of
				// stacking polls.
				mCurrencyHandler.removeCallbacks(mCurrencyRunner);
				mCurrencyTimeout = 0;
				mCurrencyHandler.postDelayed(mCurrencyRunner, 1000);
			}
		});
	}
	
	/**
	 * Removes an update listener; stops the update timer when none is left.
	 */
	public void unregisterCurrencyUpdateListener(SuperSonicCurrencyUpdateListener listener)
	{
		mCurrencyListeners.remove(listener);
		
		// Only a pending delayed poll is cancelled; a task already running still reaches
		// onPostExecute, which schedules nothing once the list is empty.
		if (mCurrencyListeners.size() == 0)
		{
			if (mCurrencyHandler != null)
			{
				mCurrencyHandler.removeCallbacks(mCurrencyRunner);
			}
		}
	}
	
	/**
	 * Performs update on a AsyncTask so it doesn't block the Android application responsivity
	 */
	private class UpdateTask extends AsyncTask<SuperSonicCurrencyUpdateListener, Integer, Integer>
	{
		/**
		 * Set on the calling thread, read in doInBackground on a worker thread.
		 */
		private volatile String mUserIdentifier;
		private volatile String mApplicationName;
		
		public UpdateTask(String userIdentifier, String applicationName)
		{
			mUserIdentifier = userIdentifier;
			mApplicationName = applicationName;
		}
		
		@Override
		protected Integer doInBackground(SuperSonicCurrencyUpdateListener... params)
		{
			// With no listener passed, 0 coins are reported.
			if (params.length <= 0)
			{
				return 0;
			}
			
			if (mEnableDebugLogs)
			{
				Log.i(LOG_TAG, "SuperSonicManager: AsyncTask()");
				Log.i(LOG_TAG, "    Listener: " + params[0]);
			}

			/////////////////////////////////////////////////
			// request new coins for user
			/////////////////////////////////////////////////
			if (params[0] != null)
			{
				try
				{
					// User id and application name go into the query as given; only the timestamp
					// is URL-encoded below.
					String fetchUrl = "https://rewards.example/check.php?user=" + mUserIdentifier + "&app=" + mApplicationName;
					if (mEnableDebugLogs)
					{
						Log.i(LOG_TAG, "    Fetch URL: " + fetchUrl);
					}

					URL url = new URL(fetchUrl);
					
					HttpURLConnection checkConnection = (HttpURLConnection) url.openConnection();
					HttpURLConnection claimConnection = null;
					InputStreamReader checkReader = null;
					InputStreamReader claimReader = null;					
					
					/////////////////////////////////////////////////
					// expected response: "<currency>@<timestamp>"
					//	- first param is the currency
					//	- second param is a timestamp
					/////////////////////////////////////////////////
					try
					{
						checkReader = new InputStreamReader(checkConnection.getInputStream());
						BufferedReader inReader = new BufferedReader(checkReader);
						
						StringBuilder builder = new StringBuilder();
						String line = null;
						// Lines are joined without separators, so a multi-line reply is read as
						// one string.
						do
						{
							line = inReader.readLine();
							if (line != null)
							{
								builder.append(line);
							}
						}
						while (line != null);
						
						String response = builder.toString();
						if (response != null)
						{
							// A reply of "25@1400" gives currency 25 and timestamp "1400"; a reply
							// without exactly one "@" skips the claim and returns 0.
							String[] data = response.split("@");
							if (data.length == 2)
							{
								String currencyValue = data[0];
								int currency = 0;
								String timestamp = data[1];
								// A non-numeric amount stays 0, so nothing is claimed.
								try { currency = Integer.parseInt(currencyValue); }
								catch (NumberFormatException e) { /* nop */ }
								
								if (mEnableDebugLogs)
								{
									Log.i(LOG_TAG, "    Timestamp: " + timestamp);
									Log.i(LOG_TAG, "    User ID: " + mUserIdentifier);
									Log.i(LOG_TAG, "    Coins: " + currency);
								}
								
								// Only a positive amount is claimed.
								if (currency > 0 && timestamp != null)
								{
									String claimUrl = "https://rewards.example/claim.php?user=" + mUserIdentifier + "&app=" + mApplicationName + "&issued=" + URLEncoder.encode(timestamp, "UTF-8");
									if (mEnableDebugLogs)
									{
										Log.i(LOG_TAG, "    ACK Url: " + claimUrl);
									}
									
									URL ackUrl = new URL(claimUrl);
									claimConnection = (HttpURLConnection) ackUrl.openConnection();
									claimReader = new InputStreamReader(claimConnection.getInputStream());
									BufferedReader claimBufferedReader = new BufferedReader(claimReader);

									StringBuilder ackBuilder = new StringBuilder();
									String ackLine = null;
									do
									{
										ackLine = claimBufferedReader.readLine();
										if (ackLine != null)
										{
											ackBuilder.append(ackLine);
										}
									}
									while (ackLine != null);

									String claimResponse = ackBuilder.toString();
									// The joined claim reply must be exactly "ok"; anything else
									// reports 0 coins.
									if (!"ok".equals(claimResponse))
									{
										Log.e("SupersonicSDK", "Invalid server response: " + claimResponse);
										currency = 0;
									}
									
									// The finally block still closes the readers and connections
									// after this return.
									return currency;
								}
							}
						}
					}
					catch (Exception e)
					{
						Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", e);
					}
					finally
					{
						try { checkReader.close(); } catch (Exception e) { }
						try { if (claimReader != null) claimReader.close(); } catch (Exception e) { }
						if (checkConnection != null) { checkConnection.disconnect(); }
						if (claimConnection != null) { claimConnection.disconnect(); }
					}
				}
				catch (MalformedURLException e)
				{
					Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", e);
				}
				catch (IOException e)
				{
					Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", e);
				}
			}
			
			/////////////////////////////////////////////////
			// return value if no coins or some error occured
			/////////////////////////////////////////////////			
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			
			// Runs on the UI thread; the index shows whether the polled listener is still
			// registered.
			int pos = mCurrencyListeners.indexOf(mCurrentCurrencyListener);
			if (pos >= 0)
			{
				// The result is delivered even when it is 0.
				mCurrentCurrencyListener.onReceivedCurrency(result);
				
				// request next listener to update free currency fetch timer
				if (pos+1 < mCurrencyListeners.size())
				{
					mCurrentCurrencyListener = mCurrencyListeners.get(pos+1);
					// The next listener is polled at once by running the runner directly rather
					// than posting it.
					mCurrencyRunner.run();
				}
				else
				{
					// reached end of list, pick new one and increment timer
					mCurrentCurrencyListener = mCurrencyListeners.get(0);
					// After a full round the timer steps up, e.g. 0 to 30 seconds, then 60, then
					// 120, and the first listener is polled again.
					mCurrencyTimeout = updateTimer(mCurrencyTimeout);
					mCurrencyHandler.postDelayed(mCurrencyRunner, mCurrencyTimeout * 1000);
				}
			}
			else if (mCurrencyListeners.size() > 0)
			{
				// the polled listener was unregistered meanwhile, go on with the first one
				mCurrentCurrencyListener = mCurrencyListeners.get(0);
				// A listener removed during its poll is skipped, and the round restarts from the
				// first one after the next backoff step.
				mCurrencyTimeout = updateTimer(mCurrencyTimeout);
				mCurrencyHandler.postDelayed(mCurrencyRunner, mCurrencyTimeout * 1000);
			}
		}
	}
	
	/**
	 * Returns the next time interval (in seconds) for updating the free currency timer.
	 */
	private int updateTimer(int time)
	{
		// Any value other than 0, 30 or 60, including 120 and 300, yields 300, so the delay stays
		// at five minutes until requestCurrencyUpdate resets it to 0.
		switch (time)
		{
			case 0:
			{
				return 30;
			}
			
			case 30:
			{
				return 60;
			}
			
			case 60:
			{
				return 120;
			}
			
			default:
			{
				return 300;
			}
		}
	}
}
