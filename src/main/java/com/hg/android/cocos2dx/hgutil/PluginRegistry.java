package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands the game activity's lifecycle, activity results and back presses on to the plug-ins
 * that registered for them.
 */
public class PluginRegistry {
  public static final String TAG = "PluginRegistry";
  /**Activity results are routed by request code. One listener may hold several codes.*/
  private static HashMap<Integer, IActivityResultListener> activityResultListeners = new HashMap<Integer, IActivityResultListener>();
  private static ArrayList<IActivityLifecycleListener> activityLifecycleListeners = new ArrayList<IActivityLifecycleListener>();
  private static int nextRequestCode = 1000;

  /**Returns the listeners as they are now, so a listener may unregister while being called.*/
  private static ArrayList<IActivityLifecycleListener> lifecycleListeners() {
    return new ArrayList<IActivityLifecycleListener>(activityLifecycleListeners);
  }

  /**Returns true when a plug-in consumed the back key. No plug-in of this version takes it.*/
  public static boolean onBackClicked() {
    return false;
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    IActivityResultListener listener = activityResultListeners.get(requestCode);
    if(listener != null) {
      listener.onActivityResult(requestCode, resultCode, data);
    }
    else {
      Log.w(TAG, "No listener for activity result " + requestCode);
    }
  }

  public static void onCreate() {
    for(IActivityLifecycleListener listener : lifecycleListeners()) {
      listener.onCreate();
    }
  }

  public static void onDestroy() {
    for(IActivityLifecycleListener listener : lifecycleListeners()) {
      listener.onDestroy();
    }
  }

  public static void onPause() {
    for(IActivityLifecycleListener listener : lifecycleListeners()) {
      listener.onPause();
    }
  }

  public static void onRestart() {
    for(IActivityLifecycleListener listener : lifecycleListeners()) {
      listener.onRestart();
    }
  }

  public static void onResume() {
    for(IActivityLifecycleListener listener : lifecycleListeners()) {
      listener.onResume();
    }
  }

  public static void onStart() {
    for(IActivityLifecycleListener listener : lifecycleListeners()) {
      listener.onStart();
    }
  }

  public static void onStop() {
    for(IActivityLifecycleListener listener : lifecycleListeners()) {
      listener.onStop();
    }
  }

  public static void registerActivityLifecycleListener(IActivityLifecycleListener listener) {
    if(!activityLifecycleListeners.contains(listener)) {
      activityLifecycleListeners.add(listener);
    }
  }

  /**Returns a new request code under which results reach the listener.*/
  public static int registerActivityResultListener(IActivityResultListener listener) {
    int requestCode = nextRequestCode++;
    activityResultListeners.put(requestCode, listener);
    return requestCode;
  }

  public static void unregisterActivityLifecycleListener(IActivityLifecycleListener listener) {
    activityLifecycleListeners.remove(listener);
  }

  public static void unregisterActivityResultListener(int requestCode) {
    activityResultListeners.remove(requestCode);
  }
}
