package com.evdalin.till.pipit;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;

import com.getcapacitor.BridgeActivity;
import com.evdalin.android.ActivityUtils;
import com.evdalin.android.SysLogger;

import java.net.InetSocketAddress;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends BridgeActivity {
  private static final Logger logger = LoggerFactory.getLogger(MainActivity.class);

  // Held for the activity's life: a lock that is garbage collected is released
  private WifiManager.MulticastLock multicastLock;
  private WifiManager.WifiLock wifiLock;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate so the bridge sees them when it is created.
    registerPlugin(PipitPlugin.class);

    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    // The locks keep Wi-Fi awake and let multicast packets reach the app. They are acquired here
    // and not released by this class.
    (multicastLock = wm.createMulticastLock(getClass().getName())).acquire();
    (wifiLock = wm.createWifiLock(getClass().getName())).acquire();

    /*
     * Note: The Pipit system log via syslog is enabled as early as possible
     */
    try {
      String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

      // The log tag is "P." followed by the Android ID. Any failure is only logged, so the
      // activity still starts without remote logging.
      SysLogger sysLogger = new SysLogger("P." + deviceID, "Till/Pipit", InetSocketAddress.createUnresolved("syslog.example", 53514));
      sysLogger.start(new String[0], new Date(), PipitPlugin.executor);
    } catch (Exception e) {
      logger.error("Failed to start SysLogger: {}", e.getMessage());
    }

    // Runs last so plugin registration and remote logging are in place before the bridge starts.
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Give custom handlers a chance to receive events originating from the system
    if (!ActivityUtils.onActivityResult(PipitPlugin.executor, requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Give custom handlers a chance to receive events that might be routed to "main" activity
    if (!ActivityUtils.onNewIntent(PipitPlugin.executor, this.getString(R.string.custom_url_scheme),
            intent, false)) {
      super.onNewIntent(intent);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Give custom handlers a chance to receive results of their permission requests
    if (!ActivityUtils.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
