package com.hg.android.cocos2dx.hgutil;

/**
 * Receives the lifecycle of the game's activity once registered with
 * PluginRegistry.registerActivityLifecycleListener().
 */
public interface IActivityLifecycleListener {
  public void onCreate();

  public void onDestroy();

  public void onPause();

  public void onRestart();

  public void onResume();

  public void onStart();

  public void onStop();
}
