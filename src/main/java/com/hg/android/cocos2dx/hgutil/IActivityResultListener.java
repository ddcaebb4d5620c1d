package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;

/**
 * Receives the result of an activity started under a request code from
 * PluginRegistry.registerActivityResultListener().
 */
public interface IActivityResultListener {
  public void onActivityResult(int requestCode, int resultCode, Intent data);
}
