/*
 * Adapts the shared command handler to this app by building its model string from the device
 * manufacturer, device model and app name, and its version from the installed package info.
 * Services passed to addPipitService form a fixed list. Once enableUSB has run, every
 * updateServices call also enumerates USB services and appends them to that list. open and close
 * each report the connection state to the web layer as a "pipit-connection" event that carries the
 * interface address.
 */
package com.evdalin.till.pipit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.evdalin.android.pi.USBServices;
import com.evdalin.till.pi.AbstractCommandHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Specialized command handler that combines a statically configured list of pipit services
 * and dynamically updated USB services
 */
class PipitCommandHandler extends AbstractCommandHandler {
  private final PipitPlugin plugin;

  private final ArrayList<Service> pipitServices = new ArrayList<>();

  /**
   * Null means USB is disabled and only the fixed services are published; enableUSB swaps in an
   * empty list that later enumerations replace.
   */
  private List<Service> usbServices = null;

  /**
   * Set by open and reused by close, so the "disconnected" event names the address of the last
   * open, or null if open never succeeded.
   */
  private String remoteSerial;

  public PipitCommandHandler(PipitPlugin plugin, String deviceID, String deviceName, Type deviceType) {
    super(deviceID, deviceName, deviceType, getModel(plugin.getContext()), getVersion(plugin.getContext()));
    this.plugin = plugin;
  }

  private static String getModel(Context context) {
    return context.getString(R.string.device_model, Build.MANUFACTURER, Build.MODEL, context.getString(R.string.app_name));
  }

  private static String getVersion(Context context) {
    try {
      String name = context.getPackageName();
      return context.getPackageManager().getPackageInfo(name, 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package gives a placeholder version instead of making the constructor fail.
      return "0.0.0";
    }
  }

  public void addPipitService(Service service) {
    pipitServices.add(service);
  }

  public void enableUSB() {
    usbServices = new ArrayList<>();
  }

  @Override
  public synchronized void open(String interfaceAddress, boolean exclusive, CommandExecutor executor)
          throws IOException {
    super.open(interfaceAddress, exclusive, executor);

    // Set only after super.open returns, so a failed open leaves the old address in place and
    // emits no event.
    this.remoteSerial = interfaceAddress;

    plugin.emitPipitEvent(new JSObject()
            .put("type", "pipit-connection")
            .put("state", "connected")
            .put("serial", remoteSerial));
  }

  @Override
  public synchronized void close() {
    super.close();

    plugin.emitPipitEvent(new JSObject()
            .put("type", "pipit-connection")
            .put("state", "disconnected")
            .put("serial", remoteSerial));
  }

  @Override
  protected void updateServices() {
    if (usbServices != null) {
      // The previous list is passed in, and the returned list replaces it for the next refresh.
      this.usbServices = USBServices.enumerateUSBServices(plugin.getContext(),
              USBServices::isSupported, this.usbServices);

      // The fixed services come first, followed by the USB services from this enumeration.
      updateServices(Stream.concat(pipitServices.stream(), usbServices.stream())
              .collect(Collectors.toList()));
    } else {
      updateServices(pipitServices);
    }
  }
}
