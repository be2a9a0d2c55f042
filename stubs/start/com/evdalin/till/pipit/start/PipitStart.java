// Stands in for the device and the web UI: runs MainActivity under Robolectric and keeps it running.
// Standard input takes the web UI's plugin calls (`methodName {json}`) and outside answers
// (`!name args`); standard output gives `ready`, `resolve <json>`, `reject <message>` and
// `event <name> <json>` (a printer PNG is saved to a file and its path given instead).
package com.evdalin.till.pipit.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * Runs as a JUnit test under the Robolectric runner; main prints any failure traces and always
 * exits 0. Session.run routes every plugin event to event, and a daemon thread queues standard
 * input lines, adding `!quit` when input ends or fails. The main loop idles the main looper,
 * prints each activity started since the last pass, and polls a line for up to 5 ms. Lines
 * starting with `!` go to answer, where false ends the run; any other line goes to call as a
 * plugin call, with `{}` when no JSON follows.
 */
public class PipitStart {
  public static void main(String[] args) {
    JUnitCore.runClasses(Session.class).getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(0);
  }

  @RunWith(RobolectricTestRunner.class)
  public static class Session {
    private final AtomicInteger receipts = new AtomicInteger();
    private Intent lastStarted;

    @Test
    public void run() throws Exception {
      // The device's Android ID, which the log's tag carries
      Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e");
      PipitHost host = PipitHost.start();
      host.activity().getBridge().setEventListener(this::event);
      BlockingQueue<String> lines = new LinkedBlockingQueue<>();
      Thread reader = new Thread(() -> {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
          for (String line; (line = in.readLine()) != null; ) {
            lines.add(line);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        lines.add("!quit");
      });
      reader.setDaemon(true);
      reader.start();
      System.out.println("ready");
      while (true) {
        host.idle();
        // What Android would hand to another app, such as the payment app's request
        for (Intent started; (started = shadowOf(host.activity()).getNextStartedActivity()) != null; lastStarted = started) {
          System.out.println("started " + started.getAction() + " " + started.getData());
        }
        String line = lines.poll(5, TimeUnit.MILLISECONDS);
        if (line == null || line.isBlank()) {
          continue;
        }
        String[] words = line.trim().split("\\s+", 2);
        String args = words.length > 1 ? words[1] : "";
        if (line.startsWith("!")) {
          try {
            if (!answer(host, words[0].substring(1), args)) {
              return;
            }
          } catch (Exception e) {
            System.out.println("error " + e);
          }
        } else {
          call(host, words[0], args.isEmpty() ? "{}" : args);
        }
      }
    }

    private void call(PipitHost host, String method, String json) {
      try {
        host.activity().getBridge().callPluginMethod("Pipit", method, new PluginCall(new JSObject(json),
                (data, error) -> System.out.println(error == null ? "resolve " + data : "reject " + error)));
      } catch (Exception e) {
        System.out.println("reject " + e.getMessage());
      }
    }

    /** Outside answers, one case each; false ends the start. */
    private boolean answer(PipitHost host, String name, String args) throws Exception {
      switch (name) {
        case "callback" -> host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(args)));
        case "install" -> {
          PackageInfo info = new PackageInfo();
          info.packageName = args;
          info.applicationInfo = new ApplicationInfo();
          info.applicationInfo.packageName = args;
          shadowOf(host.activity().getPackageManager()).installPackage(info);
        }
        case "overlays" -> ShadowSettings.setCanDrawOverlays(args.equals("on"));
        // The user comes back from the screen the app opened last: its result, as Android hands it to the activity
        case "back" -> shadowOf(host.activity()).receiveResult(lastStarted, Activity.RESULT_CANCELED, null);
        case "dialog" -> ShadowAlertDialog.getLatestAlertDialog().getButton(
                args.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        case "frame" -> CameraFeed.show(host.activity(), args);
        case "grant" -> CameraFeed.grant(host.activity());
        case "posmanager" -> PosManagerStandIn.attach(args);
        case "usb" -> UsbStandIn.answer(host.activity(), args);
        case "quit" -> {
          return false;
        }
        default -> throw new IllegalArgumentException("unknown answer !" + name);
      }
      System.out.println("ok " + name);
      return true;
    }

    private void event(String name, JSObject data) {
      String src = data.getString("src");
      if (name.equals("pipit-printer") && src != null && src.startsWith("data:image/png;base64,")) {
        try {
          File file = new File("target/pipit-out/receipt-" + receipts.incrementAndGet() + ".png");
          file.getParentFile().mkdirs();
          Files.write(file.toPath(), Base64.getMimeDecoder().decode(src.substring(src.indexOf(',') + 1)));
          data.put("src", file.getPath());
        } catch (Exception e) {
          System.out.println("error " + e);
        }
      }
      System.out.println("event " + name + " " + data);
    }
  }
}
