package com.hg.android.cocos2dx.hgutil;

import com.sponsorpay.publisher.currency.SPCurrencyServerListener;

/**
 * Receives the SDK's currency answers for the listener's credentials, once registered with
 * SponsorpayCurrencyUpdate.registerCurrencyUpdateListener().
 */
public interface SponsorpayCurrencyUpdateListener extends SPCurrencyServerListener {
  public String getCredentials();
}
