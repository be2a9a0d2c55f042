// Stands in for Capacitor's com.getcapacitor.Plugin: the base of a native plugin, with its bridge,
// context, activity and events to the web UI.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
  Bridge bridge;

  public void load() {
  }

  public Bridge getBridge() {
    return bridge;
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  public Context getContext() {
    return bridge.getActivity();
  }

  protected void notifyListeners(String eventName, JSObject data) {
    bridge.triggerEvent(eventName, data);
  }
}
