package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Interface of the backends that InterstitialManager creates by class name. Each backend reports
 * back through the fireOn... methods of InterstitialManager.
 */
public interface InterstitialBackend {
  public void init(String identifier, HashMap<String, String> interstitialManagerParameters);

  public void dispose();

  public boolean isInterstitialReady();

  public void requestInterstitial();

  public void showInterstitial();
}
