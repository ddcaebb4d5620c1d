package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Interface of the billing backends that BillingManager creates by class name. One backend
 * instance serves every module of its class, so each call names the module it is for.
 */
public interface BillingBackend
{
	public void init(String moduleIdentifier, HashMap<String, String> properties);

	public void dispose(String moduleIdentifier);

	public void isBillingSupported(String moduleIdentifier);

	public void requestItemInformation(String moduleIdentifier);

	public void requestPurchase(String moduleIdentifier, String itemIdentifier);

	public void requestRestoreTransactions(String moduleIdentifier);
}
