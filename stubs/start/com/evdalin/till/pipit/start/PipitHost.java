// Stands in for the device and the web UI in tests: runs MainActivity under Robolectric and calls
// the Pipit plugin through the bridge as the web UI does, collecting its events.
package com.evdalin.till.pipit.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdalin.till.pipit.MainActivity;
import com.evdalin.till.pipit.PipitPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PipitHost {
  public static class Rejected extends Exception {
    Rejected(String message) {
      super(message);
    }
  }

  final ActivityController<MainActivity> controller;
  private final Map<String, BlockingQueue<JSONObject>> events = new ConcurrentHashMap<>();

  private PipitHost(ActivityController<MainActivity> controller) {
    this.controller = controller;
    activity().getBridge().setEventListener((name, data) -> queue(name).add(data));
  }

  public static PipitHost start() {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    return new PipitHost(Robolectric.buildActivity(MainActivity.class).setup());
  }

  public MainActivity activity() {
    return controller.get();
  }

  public PipitPlugin plugin() {
    return (PipitPlugin) activity().getBridge().getPlugin("Pipit");
  }

  public void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Calls a plugin method with JSON data; waits for its resolve (the data) or reject. */
  public JSONObject call(String method, String json) throws Rejected {
    BlockingQueue<Object> answer = new LinkedBlockingQueue<>();
    try {
      activity().getBridge().callPluginMethod("Pipit", method, new PluginCall(new JSObject(json),
              (data, error) -> answer.add(error == null ? data : new Rejected(error))));
    } catch (JSONException e) {
      throw new Rejected(e.getMessage());
    }
    Object result = await(answer, Long.MAX_VALUE);
    if (result instanceof Rejected rejected) {
      throw rejected;
    }
    return (JSONObject) result;
  }

  /** The next event of that name since the start, or null when none comes within the timeout. */
  public JSONObject event(String name, long timeoutMillis) {
    return await(queue(name), timeoutMillis);
  }

  private BlockingQueue<JSONObject> queue(String name) {
    return events.computeIfAbsent(name, n -> new LinkedBlockingQueue<>());
  }

  /** The next item of the queue, idling the main looper meanwhile; null when none comes within the timeout. */
  public <T> T await(BlockingQueue<T> queue, long timeoutMillis) {
    long start = System.currentTimeMillis();
    T item;
    while ((item = queue.poll()) == null && System.currentTimeMillis() - start < timeoutMillis) {
      idle();
      LockSupport.parkNanos(2_000_000);
    }
    return item;
  }
}
