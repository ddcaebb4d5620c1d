/*
 * Shares one Google Play games sign-in helper among several callers and ties its lifetime to how
 * many callers are attached. getInstance lazily creates the singleton. Its init reads the app's
 * manifest meta-data to pick the API clients, registers two activity-result codes and lifecycle
 * callbacks with the plugin registry, and starts the helper. Attached callers get each sign-in,
 * sign-out and closed-UI event forwarded from the helper. When the last caller detaches, the
 * helper is stopped, the registrations are removed and the singleton is cleared, so the next
 * getInstance builds a fresh one.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.games.GameHelper;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GooglePlayServicesWrapper implements GameHelper.GameHelperListener,
  IActivityLifecycleListener,
  IActivityResultListener {
  
  private static String TAG = "GooglePlayServices";
  private static GooglePlayServicesWrapper instance = null;
  
  /**
   * Request codes handed out by the plugin registry during init. Both route their results back to
   * this object and are passed to the helper's constructor.
   */
  private int unusedResultCode = 0;
  private int handleErrorResultCode = 0;
  private GameHelper game_helper = null;
  /**
   * Events are forwarded in attach order. Duplicates are not rejected, so a client attached twice
   * gets each event twice and must detach twice.
   */
  private List<GameHelper.GameHelperListener> listeners = new ArrayList<GameHelper.GameHelperListener>();
  
  private GooglePlayServicesWrapper() {
  }
  
  /**
   * True only when the meta-data entry is present and non-empty; Bundle.getString returns null for
   * a missing key.
   */
  private boolean checkIfAppIdExists(Bundle metaDataBundle, String metaDataName) {
    String appId = metaDataBundle.getString(metaDataName);
    return (appId != null) && (!appId.equals(""));
  }
  
  /**
   * The helper is stopped before the registry entries are removed. instance is cleared last, so a
   * later getInstance creates and initializes a new wrapper.
   */
  private void dispose() {
    if(game_helper != null) {
      game_helper.onStop();
      game_helper = null;
    }
    
    PluginRegistry.unregisterActivityLifecycleListener(this);
    PluginRegistry.unregisterActivityResultListener(handleErrorResultCode);
    PluginRegistry.unregisterActivityResultListener(unusedResultCode);
    instance = null;
  }
  
  /**
   * The first call also runs init, which starts the helper, so just fetching the instance begins
   * the helper's work.
   */
  public static GooglePlayServicesWrapper getInstance() {
    if(instance == null) {
      instance = new GooglePlayServicesWrapper();
      instance.init();
    }
    
    return instance;
  }
  
  private void init() {
    Activity activity = Cocos2dxActivity.getInstance();
    
    // determine which apis have an app id configured and request only those clients
    int clientsToUse = 0;
    try {
      Bundle metaDataBundle = activity.getPackageManager().getApplicationInfo(
          activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
      
      // check games api
      if(checkIfAppIdExists(metaDataBundle, "com.google.android.gms.games.APP_ID")) {
        clientsToUse |= GameHelper.CLIENT_GAMES;
      }
      
      // check app state api
      if(checkIfAppIdExists(metaDataBundle, "com.google.android.gms.appstate.APP_ID")) {
        clientsToUse |= 4;
        clientsToUse |= 8;
      }

    }
    catch(PackageManager.NameNotFoundException e) {
      // if data cannot be gotten, continue with the clients found so far
    }
    
    // Two codes are registered with this same object as their listener. Results for either code
    // reach onActivityResult and are passed to the helper with the code unchanged.
    handleErrorResultCode = PluginRegistry.registerActivityResultListener(this);
    unusedResultCode = PluginRegistry.registerActivityResultListener(this);
    
    PluginRegistry.registerActivityLifecycleListener(this);
    // The helper needs the client flags and both codes at construction, so the registrations come
    // first. setup makes this wrapper the helper's listener, and the wrapper then forwards events
    // to attached clients.
    game_helper = new GameHelper(activity, clientsToUse, handleErrorResultCode, unusedResultCode);
    game_helper.setup(this);

    // Started here as well as in the onStart callback, so the helper runs without waiting for the
    // next activity start.
    game_helper.onStart(activity);
  }
  
  /**
   * If the helper is already signed in, the new client gets onSignInSucceeded at once, because it
   * missed the earlier event. The returned helper lets the client call APIs directly. After the
   * last detach, game_helper is null, so attach through a fresh getInstance call.
   */
  public GameHelper attachClient(GameHelper.GameHelperListener client) {
    if(game_helper.isSignedIn()) {
      client.onSignInSucceeded();
    }
    
    listeners.add(client);
    return game_helper;
  }
  
  /**
   * Detaching the last client disposes everything, including the helper already handed out.
   * Removing a client that was never attached still calls dispose if the list ends up empty.
   */
  public void detachClient(GameHelper.GameHelperListener client) {
    listeners.remove(client);
    if(listeners.size() == 0) {
      dispose();
    }
  }
  
  public int getHandleErrorResultCode() {
    return handleErrorResultCode;
  }
  
  public int getUnusedResultCode() {
    return unusedResultCode;
  }
  
  @Override
  public void onActivityResult(int requestCode, int responseCode, Intent data) {
    // game_helper is null after dispose, so results that arrive later are dropped.
    if(game_helper != null) {
      game_helper.onActivityResult(requestCode, responseCode, data);
    }
  }
  
  @Override
  public void onClosedUI() {
    for (GameHelper.GameHelperListener client : listeners) {
      client.onClosedUI();
    }
  }
  
  /**
   * Only start and stop are passed to the helper; the other lifecycle events do nothing here.
   */
  @Override
  public void onCreate() {
  }
  
  @Override
  public void onDestroy() {
  }
  
  @Override
  public void onPause() {
  }
  
  @Override
  public void onRestart() {
  }
  
  @Override
  public void onResume() {
  }
  
  @Override
  public void onSignInFailed() {
    for (GameHelper.GameHelperListener client : listeners) {
      client.onSignInFailed();
    }
  }
  
  @Override
  public void onSignInSucceeded() {
    for (GameHelper.GameHelperListener client : listeners) {
      client.onSignInSucceeded();
    }
  }
  
  @Override
  public void onSignOut() {
    for (GameHelper.GameHelperListener client : listeners) {
      client.onSignOut();
    }
  }
  
  @Override
  public void onStart() {
    if(game_helper != null) {
      game_helper.onStart(Cocos2dxActivity.getInstance());
    }
  }
  
  @Override
  public void onStop() {
    if(game_helper != null) {
      game_helper.onStop();
    }
  }
  
  
}
