package com.evdalin.till.pipit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.evdalin.android.ActivityUtils;
import com.evdalin.till.pipit.start.PipitHost;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithLocksAndForwardsTheLogToSyslog() throws Exception {
    try (DatagramSocket syslog = new DatagramSocket(53514, InetAddress.getLoopbackAddress())) {
      syslog.setSoTimeout(10000);
      Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e");
      PipitHost host = PipitHost.start();
      assertNotNull(host.plugin().printerFont);
      assertEquals(0, host.call("getCapabilitites", "{}").getJSONArray("services").length());
      assertEquals(2, shadowOf((WifiManager) host.activity().getSystemService(Activity.WIFI_SERVICE)).getActiveLockCount());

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
  public void routesResultsToTheirHandlers() throws Exception {
    Activity activity = PipitHost.start().activity();
    ShadowActivity shadow = shadowOf(activity);
    BlockingQueue<Object> handled = new LinkedBlockingQueue<>();
    Intent result = new Intent();
    ActivityUtils.startActivity(activity, new Intent("pick"), (code, data) -> handled.add(data));
    Intent started = shadow.getNextStartedActivityForResult().intent;
    shadow.receiveResult(started, Activity.RESULT_OK, result);
    shadow.receiveResult(started, Activity.RESULT_OK, result);
    assertSame(result, handled.poll(5, TimeUnit.SECONDS));

    // The request code is the host; another scheme goes to the default handling and leaves the handler
    ActivityUtils.startActivityForUri(activity, activity.getString(R.string.custom_url_scheme),
        uri -> new Intent(Intent.ACTION_VIEW, uri), (code, data) -> handled.add(data));
    Uri uri = shadow.getNextStartedActivity().getData();
    Instrumentation instrumentation = new Instrumentation();
    instrumentation.callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, uri.buildUpon().scheme("other").build()));
    Intent callback = new Intent(Intent.ACTION_VIEW, uri);
    instrumentation.callActivityOnNewIntent(activity, callback);
    assertSame(callback, handled.poll(5, TimeUnit.SECONDS));
    assertNull(handled.poll(300, TimeUnit.MILLISECONDS));

    ActivityUtils.requestPermission(activity, Manifest.permission.CAMERA, handled::add);
    activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
        new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals(true, handled.poll());
  }
}
