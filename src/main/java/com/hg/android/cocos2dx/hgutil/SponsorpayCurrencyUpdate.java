package com.hg.android.cocos2dx.hgutil;

import com.hg.android.cocos2dx.Application;
import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;

import java.util.ArrayList;

/**
 * Asks the Sponsorpay SDK for the coins each registered listener earned.
 */
public class SponsorpayCurrencyUpdate
{
	private static SponsorpayCurrencyUpdate sSharedInstance;
	private ArrayList<SponsorpayCurrencyUpdateListener> mCurrencyListeners;

	public static SponsorpayCurrencyUpdate sharedInstance()
	{
		if (sSharedInstance == null)
		{
			sSharedInstance = new SponsorpayCurrencyUpdate();
		}

		return sSharedInstance;
	}
	
	{
		mCurrencyListeners = new ArrayList<SponsorpayCurrencyUpdateListener>();
	}
	
	/**
	 * Adds an update listener, unless it is already registered.
	 */
	public void registerCurrencyUpdateListener(SponsorpayCurrencyUpdateListener listener)
	{
		if (!mCurrencyListeners.contains(listener))
		{
			mCurrencyListeners.add(listener);
		}
	}
	
	/**
	 * Asks the SDK's currency connector for each listener's coin delta with its credentials.
	 */
	public void requestCurrencyUpdate()
	{
		for (SponsorpayCurrencyUpdateListener listener : new ArrayList<SponsorpayCurrencyUpdateListener>(mCurrencyListeners))
		{
			new SPVirtualCurrencyConnector(Application.getApplicationInstance(), listener.getCredentials(), listener).fetchDeltaOfCoins();
		}
	}
	
	/**
	 * Removes an update listener.
	 */
	public void unregisterCurrencyUpdateListener(SponsorpayCurrencyUpdateListener listener)
	{
		mCurrencyListeners.remove(listener);
	}
}
