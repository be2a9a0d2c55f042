/*
 * Robolectric tests of the Android host. One starts the host, checks its printer font, the empty
 * service list and two active WiFi locks, and waits for the comm listener's log line to arrive as
 * syslog over UDP. The other activates a terminal service whose overlay-permission dialog and
 * settings screen must be passed, then checks that a transaction on it reaches the may-cancel
 * state.
 */
package com.evdalin.till.pipit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.evdalin.till.pipit.start.PipitHost;
import com.evdalin.till.standin.TillConnection;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithLocksAndForwardsTheLogToSyslog() throws Exception {
    // The test receives the app's syslog datagrams on this loopback socket; the 10-second timeout
    // makes receive throw rather than hang when no matching line comes.
    try (DatagramSocket syslog = new DatagramSocket(53514, InetAddress.getLoopbackAddress())) {
      syslog.setSoTimeout(10000);
      // A fixed ANDROID_ID makes the host field of the syslog line predictable, as the pattern
      // below requires.
      Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e");
      PipitHost host = PipitHost.start();
      assertNotNull(host.plugin().printerFont);
      assertEquals(0, host.call("getCapabilitites", "{}").getJSONArray("services").length());
      assertEquals(2, shadowOf((WifiManager) host.activity().getSystemService(Activity.WIFI_SERVICE)).getActiveLockCount());

      // Activation even with an empty service list starts the listener, whose "Listening on" log
      // line is awaited below.
      host.call("activatePipitDevice", DeviceActivationTest.DEVICE + "]}");
      host.call("deactivatePipitDevice", "{}");
      byte[] buffer = new byte[8192];
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      // Runs here are one process: earlier activities' loggers send too, with their tags
      do syslog.receive(packet);
      while (!new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8)
          .matches("<14>1 \\S+ P\\.5ca1ab1e Till/Pipit - - - I/\\S*CommClient: Listening on .*"));
    }
  }

  @Test
  public void overlaySettingsResultComesBackThroughTheActivity() throws Exception {
    PipitHost host = PipitHost.start();
    ShadowActivity shadow = shadowOf(host.activity());
    BlockingQueue<String> answer = new LinkedBlockingQueue<>();
    // The plugin is called through the bridge so the callback records whether the call resolved or
    // failed.
    host.activity().getBridge().callPluginMethod("Pipit", "activatePipitDevice", new PluginCall(
        new JSObject(DeviceActivationTest.DEVICE + "{'id':'viva-wallet-terminal','name':'Viva'}]}"),
        (data, error) -> answer.add(error == null ? "resolved" : error)));
    // Yes to the overlay dialog; on the settings screen the user allows overlays and comes back
    while (ShadowAlertDialog.getLatestAlertDialog() == null) host.idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.idle();
    Intent settings = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
    ShadowSettings.setCanDrawOverlays(true);
    // The settings screen returns RESULT_CANCELED, yet the call is expected to resolve, since
    // overlays are allowed by then.
    shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
    assertEquals("resolved", host.await(answer, 5000));

    try (TillConnection till = TerminalTest.till("viva-wallet-terminal")) {
      TerminalTest.start(till, "viva-wallet-terminal", "purchase", "1.00");
      assertTrue(TerminalTest.untilMayCancel(till).contains("till-term-may-cancel=1"));
    }
    // A link on the app's scheme whose host is no request code is left to the activity
    host.activity().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pipit://abc")));
    host.call("deactivatePipitDevice", "{}");
  }
}
