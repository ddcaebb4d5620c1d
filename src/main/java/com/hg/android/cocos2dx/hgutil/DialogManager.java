/*
 * Creates dialog backends by class name, keeps one per module identifier in a static map, forwards
 * dialog requests to it and passes button clicks back to native. init() must come before
 * requestDialog(), since calls with an unregistered identifier are dropped without notice.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * DialogManager for android. This class is used by native to create and access backends that show
 * dialogs, and reports the pressed buttons back to native.
 */
public class DialogManager {
  private static HashMap<String, DialogBackend> backends = new HashMap<String, DialogBackend>();

  /**
   * Each of the four caught failures is printed and yields null, so init() registers nothing.
   */
  private static DialogBackend createBackend(String backendClassName) {
    DialogBackend backend = null;
    try {
      Class<?> backendClass = Class.forName(backendClassName);
      Object backendObject = backendClass.newInstance();
      backend = (DialogBackend) backendObject;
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
    // The entry is removed before dispose(), so later calls for this identifier find no backend.
    DialogBackend backend = backends.remove(identifier);
    if(backend != null) {
      backend.dispose(identifier);
    }
  }

  public static void fireOnDialogButtonClicked(String identifier, int buttonIndex) {
    jniFireOnDialogButtonClicked(identifier, buttonIndex);
  }

  public static void init(String backendClassName, String identifier, HashMap<String, String> dialogManagerParameters) {
    DialogBackend backend = DialogManager.createBackend(backendClassName);
    if(backend != null) {
      backends.put(identifier, backend);
      // The base DialogBackend.init() reads "dialogmanager.debug.logs" from these parameters,
      // defaulting to false.
      backend.init(identifier, dialogManagerParameters);
    }
  }

  private static native void jniFireOnDialogButtonClicked(String identifier, int buttonIndex);

  public static void requestDialog(String identifier, int requestID) {
    DialogBackend backend = backends.get(identifier);
    if(backend != null) {
      // The backend takes the request ID first and the identifier second, the reverse of this
      // method's order.
      backend.requestDialog(requestID, identifier);
    }
  }
}
