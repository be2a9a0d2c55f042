// Stands in for Capacitor's com.getcapacitor.BridgeActivity: the activity that registers the
// plugins and creates the bridge with its WebView.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
  protected Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> plugin) {
    plugins.add(plugin);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, plugins);
  }

  public Bridge getBridge() {
    return bridge;
  }
}
