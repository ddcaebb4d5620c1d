package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * A backend that VirtualCurrencyManager creates by class name and calls by module identifier. It
 * reports through VirtualCurrencyManager.fireOnOfferwallClosed() and fireOnCoinsEarned().
 */
public interface VirtualCurrencyBackend {
  public void dispose();

  public void init(String moduleIdentifier, HashMap<String, String> backendData);

  public void requestCurrencyUpdate();

  public void requestOffers();
}
