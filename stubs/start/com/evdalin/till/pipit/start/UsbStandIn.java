// Stands in for USB devices plugged into the device: the framework's UsbManager (Robolectric's
// shadow) lists them, and a UsbManager put in the context opens stand-in connections to them (which
// record what the app sends and feed what the device sends back) and answers permission requests.
package com.evdalin.till.pipit.start;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.evdalin.util.ByteUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowUsbManager;

public class UsbStandIn {
  /** HID report descriptor of the scanner: report 2 is a padding byte and 8 bytes of decoded data. */
  static final byte[] SCANNER_REPORT = ByteUtils.hexToBin("058c0902a1018502150026ff00750895018101" + "09fe95088102c0");
  /** HID report descriptor of the scale: no report IDs, its one report is two bytes of data. */
  static final byte[] SCALE_REPORT = ByteUtils.hexToBin("058d0920a101150026ff0075089501" + "0981810209408102c0");

  private static final Map<String, UsbStandIn> devices = new ConcurrentHashMap<>();
  private static final Map<String, UsbStandIn> attached = new ConcurrentHashMap<>();
  private static final AtomicInteger count = new AtomicInteger();
  private static final int BULK = UsbConstants.USB_ENDPOINT_XFER_BULK, INTERRUPT = UsbConstants.USB_ENDPOINT_XFER_INT;

  public final UsbDevice device;
  /** Permission requests the device has answered (by denial: a device with permission is not asked). */
  public final AtomicInteger permissionRequests = new AtomicInteger();
  /** While set, the device takes no writes, as a stalled or jammed device. */
  public volatile boolean stalled;
  private final Context context;
  private final byte[] report;
  private final Consumer<String> received;
  private final BlockingQueue<byte[]> in = new LinkedBlockingQueue<>();

  private UsbStandIn(Context context, String kind, Consumer<String> received) {
    this.context = context;
    this.received = received;
    int n = count.incrementAndGet(), id;
    byte[] report = null;
    UsbInterface[] interfaces;
    switch (kind) {
      case "serial" -> { // a CDC ACM adapter
        id = 0x23410043;
        interfaces = cdc(2);
      }
      case "printer" -> { // a bidirectional printer interface
        id = 0x04b80202;
        interfaces = new UsbInterface[]{usbInterface(0, UsbConstants.USB_CLASS_PRINTER, 1, 2, endpoint(0x01, BULK), endpoint(0x82, BULK))};
      }
      case "scanner" -> { // a HID POS barcode scanner
        id = 0x05e01300;
        report = SCANNER_REPORT;
        interfaces = new UsbInterface[]{usbInterface(0, UsbConstants.USB_CLASS_HID, 0, 0, endpoint(0x81, INTERRUPT))};
      }
      case "scale" -> { // a HID scale
        id = 0x0b670555;
        report = SCALE_REPORT;
        interfaces = new UsbInterface[]{usbInterface(0, UsbConstants.USB_CLASS_HID, 0, 0, endpoint(0x81, INTERRUPT))};
      }
      case "blacklisted" -> { // a USB Ethernet adapter (CDC ECM) on the app's blacklist, 3034:33106
        id = 0x0bda8152;
        interfaces = cdc(6);
      }
      default -> throw new IllegalArgumentException("unknown USB device kind " + kind);
    }
    this.report = report;
    UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
    configuration.setInterfaces(interfaces);
    String serial = "SN" + n;
    device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", n), id >>> 16, id & 0xffff, 0, 0, 0, "Stand-in", kind, "1.00",
        new UsbConfiguration[]{configuration}, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return serial;
          }
        });
  }

  /** A communication interface of that subclass and its data interface. */
  private static UsbInterface[] cdc(int subclass) {
    return new UsbInterface[]{usbInterface(0, UsbConstants.USB_CLASS_COMM, subclass, 1, endpoint(0x83, INTERRUPT)),
        usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, 0, 0, endpoint(0x02, BULK), endpoint(0x81, BULK))};
  }

  private static UsbInterface usbInterface(int id, int type, int subclass, int protocol, UsbEndpoint... endpoints) {
    UsbInterface usbInterface = new UsbInterface(id, 0, null, type, subclass, protocol);
    usbInterface.setEndpoints(endpoints);
    return usbInterface;
  }

  private static UsbEndpoint endpoint(int address, int type) {
    return new UsbEndpoint(address, type, 64, 1);
  }

  /**
   * Plugs in a device of that kind (serial, printer, scanner, scale, blacklisted) with or without
   * permission; what the app sends it goes to received as "out <hex>" (bulk) and
   * "control <request type> <request> <hex>" (control transfers).
   */
  public static UsbStandIn attach(Context context, String kind, boolean permission, Consumer<String> received) {
    for (Context c = context; ; c = ((ContextWrapper) c).getBaseContext())
      if (!(c instanceof ContextWrapper)) {
        ((ShadowContextImpl) Shadow.extract(c)).setSystemService(Context.USB_SERVICE, new Manager(c));
        break;
      }
    UsbStandIn standIn = new UsbStandIn(context, kind, received);
    devices.put(standIn.device.getDeviceName(), standIn);
    ((ShadowUsbManager) Shadow.extract(context.getSystemService(UsbManager.class))).addOrUpdateUsbDevice(standIn.device, permission);
    return standIn;
  }

  /** The start's `!usb <kind> [<hex>]`: plugs in a device of that kind, or sends hex from the one plugged in. */
  public static void answer(Context context, String args) {
    String[] words = args.split("\\s+");
    if (words.length > 1) attached.get(words[0]).feed(ByteUtils.hexToBin(words[1]));
    else attached.put(words[0], attach(context, words[0], true, s -> System.out.println("usb " + words[0] + " " + s)));
  }

  /** Data the device sends on its IN endpoints, in packets of 64 bytes. */
  public void feed(byte[] data) {
    for (int i = 0; i < data.length; i += 64) in.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + 64)));
  }

  private static class Manager extends UsbManager {
    Manager(Context context) {
      super(context, null);
    }

    @Override
    public UsbDeviceConnection openDevice(UsbDevice device) {
      return devices.get(device.getDeviceName()).new Connection();
    }

    @Override
    public void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
      devices.get(device.getDeviceName()).deny(pendingIntent);
    }
  }

  /** The user denies the request a moment later, as on the system's dialog. */
  private void deny(PendingIntent pendingIntent) {
    permissionRequests.incrementAndGet();
    new Thread(() -> {
      try {
        Thread.sleep(50);
        pendingIntent.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }).start();
  }

  private class Connection extends UsbDeviceConnection {
    Connection() {
      super(device);
    }

    @Override
    public boolean claimInterface(UsbInterface usbInterface, boolean force) {
      return true;
    }

    @Override
    public boolean releaseInterface(UsbInterface usbInterface) {
      return true;
    }

    @Override
    public void close() {
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
      if ((requestType & UsbConstants.USB_DIR_IN) == 0) {
        received.accept(String.format("control %02x %02x %s", requestType, request, ByteUtils.binToHex(Arrays.copyOf(buffer, length))));
        return length;
      }
      // GET_DESCRIPTOR of the HID report descriptor; the device has nothing else to give
      if (request != 0x06 || value != 0x2200 || report == null) return -1;
      System.arraycopy(report, 0, buffer, 0, report.length);
      return report.length;
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
      if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
        if (stalled) return -1;
        received.accept("out " + ByteUtils.binToHex(Arrays.copyOf(buffer, length)));
        return length;
      }
      // As a real transfer, an interrupt does not cut the wait short; a timeout gives -1
      long end = System.currentTimeMillis() + timeout;
      byte[] data = null;
      boolean interrupted = false;
      for (long left; data == null && (left = end - System.currentTimeMillis()) > 0; ) {
        try {
          data = in.poll(left, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
      if (interrupted) Thread.currentThread().interrupt();
      if (data == null) return -1;
      System.arraycopy(data, 0, buffer, 0, data.length);
      return data.length;
    }
  }
}
