package com.hg.android.cocos2dx.hgutil;

public class InterstitialTypes {
  /**
   * Enum that is used in callbacks to report errors. The ordinal is passed to native, so the order
   * of the constants is part of the native contract.
   */
  public enum InterstitialErrors {
    /**Success*/
    INTERSTITIAL_ERROR_NO_ERROR,
    /**No (valid) identifier set.*/
    INTERSTITIAL_ERROR_NO_IDENTIFIER,
    /**Network error.*/
    INTERSTITIAL_ERROR_NETWORK,
    /**No interstitial content was available.*/
    INTERSTITIAL_ERROR_NO_FILL,
    /**Invalid request.*/
    INTERSTITIAL_ERROR_INVALID_REQUEST,
    /**Unknown error.*/
    INTERSTITIAL_ERROR_UNKNOWN,
  }
}
