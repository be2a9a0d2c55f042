// Stands in for Capacitor's com.getcapacitor.Bridge: holds the WebView (inside a FrameLayout as the
// activity's content), loads the registered plugins, runs the web UI's plugin calls on a background
// thread and hands plugin events to the web UI's listener.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public class Bridge {
  private final Activity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new HashMap<>();
  private final ExecutorService pluginThread = Executors.newSingleThreadExecutor();
  private volatile BiConsumer<String, JSObject> eventListener = (name, data) -> {};

  Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    webView = new WebView(activity);
    FrameLayout content = new FrameLayout(activity);
    content.addView(webView);
    activity.setContentView(content);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public Activity getActivity() {
    return activity;
  }

  public WebView getWebView() {
    return webView;
  }

  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  /** The web UI's entry: calls a plugin method by plugin and method name on the plugin thread. */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    pluginThread.execute(() -> {
      try {
        Plugin plugin = plugins.get(pluginName);
        plugin.getClass().getMethod(methodName, PluginCall.class).invoke(plugin, call);
      } catch (Exception e) {
        call.reject("Failed to call " + pluginName + "." + methodName, e);
      }
    });
  }

  /** Sets the web UI's listener that receives every plugin event. */
  public void setEventListener(BiConsumer<String, JSObject> listener) {
    eventListener = listener;
  }

  void triggerEvent(String eventName, JSObject data) {
    eventListener.accept(eventName, data);
  }
}
