package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Base of the dialog backends that DialogManager creates by class name. Subclasses call
 * super.init first, so getLogsEnabled() answers from then on.
 */
public abstract class DialogBackend {
  private boolean logsEnabled = false;

  public abstract void dispose(String moduleIdentifier);

  public boolean getLogsEnabled() {
    return logsEnabled;
  }

  public void init(String moduleIdentifier, HashMap<String, String> backendData) {
    // Each backend reads the flag for itself. It defaults to false.
    logsEnabled = Utility.getBooleanProperty("dialogmanager.debug.logs", backendData, true, false);
  }

  public abstract void requestDialog(int requestID, String moduleIdentifier);
}
