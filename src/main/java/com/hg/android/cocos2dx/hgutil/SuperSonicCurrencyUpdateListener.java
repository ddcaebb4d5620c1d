package com.hg.android.cocos2dx.hgutil;

/**
 * Receives the coins that SuperSonicManager claimed from the reward server for the listener's user
 * and application, once registered with SuperSonicManager.registerCurrencyUpdateListener().
 */
public interface SuperSonicCurrencyUpdateListener {
  public String getApplicationName();

  public String getUserIdentifier();

  public void onReceivedCurrency(int amount);
}
