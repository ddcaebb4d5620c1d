/*
 * A static registry that maps interstitial identifiers to backend objects and passes their events
 * to native code. init loads a backend class by name through reflection, stores it under the
 * identifier and initializes it. request, show, readiness and dispose look the identifier up. They
 * do nothing, or report not ready, when no backend is stored. Backends report progress through the
 * fire methods, which pass the identifier and any error or reward value to the native layer.
 */
package com.hg.android.cocos2dx.hgutil;

import android.view.View;

import com.hg.android.cocos2dx.Application;

import java.util.HashMap;

public class InterstitialManager {
  /**
   * Each init call overwrites this, so the parameters of the most recent init decide logging for
   * all backends.
   */
  public static boolean enableLogs = false;
  public static final String TAG = "InterstitialManager";
  /**
   * One backend per identifier; a second init with the same identifier replaces the stored entry.
   */
  private static HashMap<String, InterstitialBackend> backends = new HashMap<String, InterstitialBackend>();

  /**
   * The class needs a public no-argument constructor. If loading or instantiation fails, or the
   * class is not an InterstitialBackend, the stack trace is printed and null is returned, so init
   * stores nothing.
   */
  private static InterstitialBackend createBackend(String backendClassName) {
    InterstitialBackend backend = null;
    try {
      Class<?> backendClass = Class.forName(backendClassName);
      Object backendObject = backendClass.newInstance();
      backend = (InterstitialBackend) backendObject;
    }
    catch(InstantiationException e) {
      e.printStackTrace();
    }
    catch(IllegalAccessException e) {
      e.printStackTrace();
    }
    catch(ClassNotFoundException e) {
      e.printStackTrace();
    }
    catch(ClassCastException e) {
      e.printStackTrace();
    }
    return backend;
  }
  
  public static void dispose(String identifier) {
    // The entry is removed first, so any later call with this identifier becomes a no-op.
    InterstitialBackend backend = backends.remove(identifier);
    if(backend != null) {
      backend.dispose();
    }
  }
  
  public static void fireOnFailedToReceiveInterstitial(String identifier, InterstitialTypes.InterstitialErrors error) {
    // Native code receives the enum's ordinal, so the order of the InterstitialErrors constants is
    // part of the contract with it.
    jniFireOnFailedToReceiveInterstitial(identifier, error.ordinal());
  }
  
  public static void fireOnInterstitialDismissed(String identifier) {
    // Requests focus for the GL surface view before notifying native code. This step is skipped if
    // the view is not found.
    View view = Application.getApplicationInstance().findViewById(R.id.gl_surfaceview);
    if(view != null) {
      view.requestFocus();
    }
    jniFireOnInterstitialDismissed(identifier);
  }
  
  public static void fireOnInterstitialReceived(String identifier) {
    jniFireOnInterstitialReceived(identifier);
  }

  public static void fireOnLeaveApplication(String identifier) {
    jniFireOnLeaveApplication(identifier);
  }
  
  public static void fireOnPresentInterstitial(String identifier) {
    jniFireOnPresentInterstitial(identifier);
  }
  
  public static void fireOnRewardedInterstitialFinished(String identifier, int rewardAmount) {
    jniFireOnRewardedInterstitialFinished(identifier, rewardAmount);
  }
  
  public static void fireOnRewardedInterstitialReceived(String identifier, int rewardAmount) {
    jniFireOnRewardedInterstitialReceived(identifier, rewardAmount);
  }
  
  public static void init(String backendClassName, String identifier, HashMap<String, String> interstitialManagerParameters) {
    enableLogs = Utility.getBooleanProperty("interstitialmanager.debug.logs", interstitialManagerParameters, true, false);
    
    InterstitialBackend backend = InterstitialManager.createBackend(backendClassName);
    if(backend != null) {
      backends.put(identifier, backend);
      backend.init(identifier, interstitialManagerParameters);
    }
  }
  
  public static boolean isInterstitialReady(String identifier) {
    InterstitialBackend backend = backends.get(identifier);
    // Unknown identifiers read as not ready instead of failing.
    return backend != null ? backend.isInterstitialReady() : false;
  }
  
  /**
   * These are implemented in native code; calling any of them before the native library is loaded
   * throws UnsatisfiedLinkError.
   */
  private static native void jniFireOnFailedToReceiveInterstitial(String identifier, int error);
  
  private static native void jniFireOnInterstitialDismissed(String identifier);
  
  private static native void jniFireOnInterstitialReceived(String identifier);
  
  private static native void jniFireOnLeaveApplication(String identifier);
  
  private static native void jniFireOnPresentInterstitial(String identifier);
  
  private static native void jniFireOnRewardedInterstitialFinished(String identifier, int rewardAmount);
  
  private static native void jniFireOnRewardedInterstitialReceived(String identifier, int rewardAmount);
  
  /**
   * Does nothing for identifiers without a backend, for example after dispose or a failed backend
   * creation.
   */
  public static void requestInterstitial(String identifier) {
    InterstitialBackend backend = backends.get(identifier);
    if(backend != null) {
      backend.requestInterstitial();
    }
  }
    
  /**
   * The backend decides what happens when no ad is loaded; callers can check isInterstitialReady
   * first.
   */
  public static void showInterstitial(String identifier) {
    InterstitialBackend backend = backends.get(identifier);
    if(backend != null) {
      backend.showInterstitial();
    }
  }
}
