/*
 * Capacitor plugin named "Pipit" that lets the web layer turn this device into a till peripheral.
 * getCapabilitites reports the Viva Wallet printer and terminal when they are available locally.
 * activatePipitDevice builds a PipitCommandHandler from the requested service IDs, then replaces
 * any running CommClient with a new one that serves that handler. deactivatePipitDevice tears all
 * of this down. The plugin keeps the active scanner and terminal services so that updateViewfinder
 * and useVirtualCard can reach them. Its state-changing methods are synchronized on the plugin.
 */
package com.evdalin.till.pipit;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;

import androidx.core.content.res.ResourcesCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.evdalin.android.pi.USBServices;
import com.evdalin.android.pi.VivaWalletServices;
import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.CommClient;
import com.evdalin.till.pi.TerminalService;
import com.evdalin.util.CodeUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "Pipit")
public class PipitPlugin extends Plugin {
  /**
   * Cached pool shared by the comm client, the scanner service and the activity's syslog and
   * result handlers.
   */
  static final ExecutorService executor = Executors.newCachedThreadPool();

  static final String manufacturerName = Build.MANUFACTURER + " " + Build.MODEL;

  static final String PIPIT_CONNECTION = "pipit-connection";
  static final String PIPIT_PRINTER = "pipit-printer";
  static final String PIPIT_TERMINAL = "pipit-terminal";
  static final String PIPIT_SCANNER = "pipit-scanner";
  static final String PIPIT_USB = "pipit-usb";
  static final String PIPIT_VFD = "pipit-vfd";
  static final String CIONTEK_PRINTER = "ciontek-printer";
  static final String VIVAWALLET_TERM = "viva-wallet-terminal";

  private CommClient commClient;
  private USBServices.USBPermissionRequestScheduler usbPermissionRequestScheduler;

  /**
   * Loaded in load, so it is null before then; used by the Pipit printer and the Viva Wallet
   * printer.
   */
  public Typeface printerFont;

  private PipitTerminalService pipitTerminalService;
  private PipitScannerService pipitScannerService;

  /**
   * Kept across calls so that a scanner created by a later activation starts with the latest
   * rectangle.
   */
  private Rect viewfinder;

  @Override
  public void load() {
    super.load();

    printerFont = ResourcesCompat.getFont(getContext(), com.evdalin.android.R.font.azeret_mono_bold);
  }

  /**
   * The event's "type" field doubles as the listener name, so the web layer subscribes per event
   * kind.
   */
  public void emitPipitEvent(JSObject event) {
    notifyListeners(event.getString("type"), event);
  }

  @PluginMethod
  public void getCapabilitites(PluginCall call) {
    JSONArray services = new JSONArray();

    // Each entry is added only when its backend is present, so the result may be an empty array.
    if (VivaWalletServices.VivaWalletPrinterService.locallyAvailable()) {
      services.put(new JSObject()
              .put("id", CIONTEK_PRINTER)
              .put("name", getContext().getString(R.string.printer_name, manufacturerName))
              .put("type", "serial")
              .put("hint", "printer"));
    }
    if (VivaWalletServices.VivaWalletTerminalService.locallyAvailable(getContext())) {
      services.put(new JSObject()
              .put("id", VIVAWALLET_TERM)
              .put("name", getContext().getString(R.string.terminal_name, "Viva Wallet"))
              .put("type", "term")
              .put("role", PIPIT_TERMINAL));
    }
    call.resolve(new JSObject().put("services", services));
  }

  @PluginMethod
  public synchronized void updateViewfinder(PluginCall call) {
    try {
      // If "position" is absent or is not an object, the viewfinder is cleared to null.
      JSONObject viewfinder = call.getData().optJSONObject("position");
      // Web coordinates are scaled to device pixels and truncated, e.g. a left of 101 at ratio 1.5
      // gives 151.
      double ratio = call.getData().optDouble("pixelRatio", 1.0);

      this.viewfinder = viewfinder == null ? null : new Rect(
              (int) (viewfinder.getInt("left") * ratio),
              (int) (viewfinder.getInt("top") * ratio),
              (int) (viewfinder.getInt("right") * ratio),
              (int) (viewfinder.getInt("bottom") * ratio));

      // With no scanner yet, the rectangle is only stored for the next activation.
      if (pipitScannerService != null) {
        pipitScannerService.updateViewfinder(this.viewfinder);
      }

      call.resolve();
    } catch (JSONException e) {
      call.reject("Failed to update viewfinder", e);
    }
  }

  @PluginMethod
  public synchronized void useVirtualCard(PluginCall call) {
    try {
      // A missing command or outcome throws here, as does an unknown enum name further on, and the
      // catch rejects the call.
      String command = Objects.requireNonNull(call.getData().getString("command"));
      String outcome = Objects.requireNonNull(call.getData().getString("outcome"));

      String message = call.getData().optString("message");
      JSONObject receipt = call.getData().optJSONObject("receipt");

      // Without an active terminal service the call still resolves and has no effect.
      if (pipitTerminalService != null) {
        pipitTerminalService.useVirtualCard(CodeUtils.stringToEnum(
                TerminalService.TransactionOptions.Command.class, command),
                CodeUtils.stringToEnum(TerminalService.TransactionOutcome.class, outcome),
                message, receipt);
      }

      call.resolve();
    } catch (Exception e) {
      call.reject("Failed to use virtual card", e);
    }
  }

  @PluginMethod
  public synchronized void activatePipitDevice(PluginCall call) {
    try {
      JSObject data = call.getData();

      String deviceId = data.getString("id");
      String deviceName = data.getString("name");
      String deviceType = data.getString("type");
      // A missing "services" array throws JSONException and the call is rejected.
      JSONArray services = data.getJSONArray("services");

      // Each activation builds a fresh handler, so services from an earlier activation are not
      // carried over.
      PipitCommandHandler commandHandler = new PipitCommandHandler(this,
              deviceId, deviceName, AbstractCommandHandler.Type.fromID(deviceType));

      Activity activity = getActivity();

      for (int i = 0; i < services.length(); ++i) {
        JSONObject service = services.getJSONObject(i);

        String serviceId = service.getString("id");
        String serviceName = service.getString("name");

        switch (serviceId) {
          case PIPIT_PRINTER ->
                  commandHandler.addPipitService(new PipitPrinterService(this, serviceId, serviceName));
          case PIPIT_SCANNER -> {
            (pipitScannerService = new PipitScannerService(this,
                    executor, serviceId, serviceName)).updateViewfinder(viewfinder);
            commandHandler.addPipitService(pipitScannerService);
          }
          case PIPIT_TERMINAL -> commandHandler.addPipitService(
                  pipitTerminalService = new PipitTerminalService(commandHandler, this, serviceId, serviceName));
          case PIPIT_USB -> {
            commandHandler.enableUSB();
            // Closing the earlier scheduler keeps only one background permission requester
            // running.
            if (usbPermissionRequestScheduler != null) usbPermissionRequestScheduler.close();
            // Asks for permission to newly attached devices in the background: first after 1 s, then every 5 s
            usbPermissionRequestScheduler = new USBServices.USBPermissionRequestScheduler(getContext(),
                    USBServices::isSupported, 1000, 5000, 30 * 1000);
          }
          case PIPIT_VFD -> commandHandler.addPipitService(new PipitVFDService(this, serviceId, serviceName));

          case CIONTEK_PRINTER -> commandHandler.addPipitService(
                  new VivaWalletServices.VivaWalletPrinterService(commandHandler, activity,
                          printerFont, serviceId, serviceName));
          case VIVAWALLET_TERM -> {
            VivaWalletServices.VivaWalletTerminalService vt = new VivaWalletServices.VivaWalletTerminalService(
                    commandHandler, activity, activity.getString(R.string.custom_url_scheme), serviceId, serviceName) {
              // Tells the web layer when the terminal opens or closes, before the base class
              // handles the change.
              @Override
              protected boolean setActivated(boolean activated) {
                PipitPlugin.this.emitPipitEvent(new JSObject()
                        .put("type", PIPIT_TERMINAL)
                        .put("state", activated ? "open" : "closed"));

                return super.setActivated(activated);
              }
            };

            commandHandler.addPipitService(vt.withBackgroundCancellations(activity));
          }

          default -> {
            // Returning here skips the comm client setup, so the client of an earlier activation,
            // if any, is left running.
            call.reject("Unsupported or unknown service ID " + serviceId);
            return;
          }
        }
      }

      // Created only after every service is added, once the listener of an earlier activation,
      // which holds the port, is stopped. The all-zero address binds on all local interfaces.
      if (commClient != null) commClient.stop();
      commClient = new CommClient(executor, commandHandler,
              InetAddress.getByAddress(new byte[]{0, 0, 0, 0}));

      commClient.loadSSLKeys(getContext().getAssets().open("evdalin-pipit.p12"),
              "KEYSTORE_PASSWORD".toCharArray());

      // Started only after the keys are loaded.
      commClient.start();

      call.resolve();
    } catch (IOException | JSONException e) {
      call.reject("Failed to activate device", e);
    }
  }

  @PluginMethod
  public synchronized void deactivatePipitDevice(PluginCall call) {
    // Clearing these turns viewfinder and virtual-card calls into no-ops, while the stored
    // viewfinder itself is kept.
    pipitScannerService = null;
    pipitTerminalService = null;

    if (commClient != null) {
      commClient.stop();
      commClient = null;
    }
    if (usbPermissionRequestScheduler != null) {
      usbPermissionRequestScheduler.close();
      usbPermissionRequestScheduler = null;
    }

    // Resolves even when nothing was active.
    call.resolve();
  }
}
