/*
 * Discovers USB interfaces through Android's UsbManager, asks the user for access, and wraps each
 * accepted interface as a command-handler service: a serial port driven by the felhr usbserial
 * library, a printer reached through bulk endpoints, or a HID input device whose reports are
 * decoded with its report descriptor. enumerateUSBServices walks enumerateUSBInterfaces, applies a
 * caller filter and a permission request, derives a per-interface ID, and either reuses a matching
 * service from the caller's previous list or builds a new one with toService. Each service holds
 * one USBServiceAdapter, which owns the UsbDeviceConnection; a service opens it when its port or
 * reader starts and closes it when stopped. USBPermissionRequestScheduler polls in the background
 * and asks for access to interfaces that have newly appeared.
 */
package com.evdalin.android.pi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.felhr.deviceids.CP210xIds;
import com.felhr.deviceids.FTDISioIds;
import com.felhr.deviceids.PL2303Ids;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.evdalin.android.ActivityUtils;
import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.ChunkedOutputStream;
import com.evdalin.till.pi.HIDService;
import com.evdalin.till.pi.SerialService;
import com.evdalin.util.ByteUtils;
import com.evdalin.util.Pipe;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.blom.martin.usb.ReportDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups static discovery helpers with the nested adapter and service types; it has no instance
 * state of its own.
 */
public class USBServices {

  private static final Logger logger = LoggerFactory.getLogger(USBServices.class);


  /**
   * Builds the current service list from the attached interfaces. The services argument is the
   * previous result: an entry whose ID matches and whose adapter is equal is returned again, so an
   * open port survives re-enumeration. Previous services that match nothing are left out of the
   * result and are not closed here. Each interface without permission can block the caller for up
   * to 30 seconds.
   */
  public static List<AbstractCommandHandler.Service> enumerateUSBServices(final Context context, final Function<USBServiceAdapter, Boolean> usbServiceFilter,
                                                                          final List<AbstractCommandHandler.Service> services)
  {
    final ArrayList<AbstractCommandHandler.Service>               usbServices       = new ArrayList<>();
    // Keyed by service ID so each previous service can be claimed at most once through remove; if
    // the input holds duplicate IDs, only the last one is kept.
    final HashMap<String, AbstractCommandHandler.Service>         knownServices     = new HashMap<>();
    // Counts interfaces per base ID, so identical devices without serial numbers still get
    // distinct IDs. For example, two interfaces with base "10:20::0" become "10:20::0:0" and
    // "10:20::0:1", in enumeration order.
    final HashMap<String, AtomicInteger>                          deviceUSBIndex    = new HashMap<>();

    for (AbstractCommandHandler.Service s : services) {
      knownServices.put(s.id(), s);
    }

    for (USBServiceAdapter usa : enumerateUSBInterfaces(context)) {
      if (!usbServiceFilter.apply(usa)) {
        logger.info("{}: Ignored", usa);
      } else {
        // The base ID reads the serial number, which needs permission, so permission is requested
        // before getBaseServiceID is called.
        if (!usa.requestPermission(context, 30 * 1000)) {
          logger.info("{}: Ignored", usa);
        } else {
          String baseServiceID = usa.getBaseServiceID();
          AtomicInteger usbDeviceInterfCount = deviceUSBIndex.get(baseServiceID);
          if (usbDeviceInterfCount == null) {
            usbDeviceInterfCount = new AtomicInteger();
            deviceUSBIndex.put(baseServiceID, usbDeviceInterfCount);
          }
          // The counter is consumed even if no service is created below, so later interfaces with
          // the same base ID keep their suffix.
          String serviceID = baseServiceID + ":" + usbDeviceInterfCount.getAndIncrement();
          AbstractCommandHandler.Service service = knownServices.remove(serviceID);
          // A known entry that is not a USBService is reused as it is. A USBService is replaced
          // when its adapter differs, for example when the device name or device id changed after
          // reattaching.
          if (service == null || (service instanceof USBService && !((USBService) service).uses(usa))) {
            // A null result from toService means the interface class is unsupported or
            // construction failed; the interface is then skipped.
            if ((service = toService(serviceID, usa)) == null) {
              logger.info("{}: Not available", usa);
              continue;
            }
            logger.info("{}: Creating {}", usa, service);
          } else {
            logger.info("{}: Reusing {}", usa, service);
          }
          usbServices.add(service);
        }
      }
    }

    return usbServices;
  }

  /**
   * Listing devices needs no permission. The adapters are new objects on every call, so later
   * comparisons rely on equals and not on identity.
   */
  public static List<USBServiceAdapter> enumerateUSBInterfaces(final Context context) {
    final ArrayList<USBServiceAdapter> interfaces = new ArrayList<>();

    final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    for (UsbDevice d : usbManager.getDeviceList().values())
      for (int i = 0; i < d.getInterfaceCount(); i++)
        interfaces.add(new USBServiceAdapter(usbManager, d, d.getInterface(i)));

    return interfaces;
  }


  /**
   * Pairs a device with one of its interfaces and holds at most one open connection. Two
   * interfaces of the same device get separate adapters and therefore separate connections. The
   * public connection field is null while closed, and open, claim, isOpen and close all
   * synchronize on the adapter.
   */
  public static class USBServiceAdapter implements Closeable {
    public final UsbManager usbManager;
    public final UsbDevice usbDevice;
    public final UsbInterface usbInterface;
    public UsbDeviceConnection usbDeviceConnection;

    /**
     * Private, so adapters only come from enumerateUSBInterfaces.
     */
    private USBServiceAdapter(UsbManager usbManager, UsbDevice usbDevice, UsbInterface usbInterface) throws SecurityException {
      this.usbManager   = usbManager;
      this.usbDevice    = usbDevice;
      this.usbInterface = usbInterface;
    }

    @Override
    public String toString() {
      return String.format(Locale.ROOT, "[USBServiceAdapter #%s %d:%d [%s]]", getAdapterID(), usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice.getDeviceName());
    }

    @Override
    public boolean equals(Object obj) {
      // Two adapters are equal only when adapter ID, vendor, product and device name all match,
      // since each of these is part of toString.
      return obj instanceof USBServiceAdapter && obj.toString().equals(toString());
    }


    /**
     * Device id plus interface id. It is used in display names and by the scheduler to spot new
     * interfaces, and unlike getBaseServiceID it needs no serial number.
     */
    public String getAdapterID() {
      return String.format(Locale.ROOT, "%d:%d", usbDevice.getDeviceId(), usbInterface.getId());
    }

    /**
     * Reading the serial number can throw SecurityException before access is granted. A null
     * serial becomes empty, giving for example "10:20::0".
     */
    public String getBaseServiceID() throws SecurityException {
      // vendor id, product id, serial number and interface id
      return String.format(Locale.ROOT, "%d:%d:%s:%d", usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice.getSerialNumber() == null ? "" : usbDevice.getSerialNumber(), usbInterface.getId());
    }

    /**
     * Endpoints are returned in interface index order; the service constructors pick the first one
     * of the kind they need.
     */
    public List<UsbEndpoint> getEndpoints() {
      final ArrayList<UsbEndpoint> result = new ArrayList<>();
      final int endpoints = usbInterface.getEndpointCount();
      for (int i=0; i<endpoints; i++) result.add(usbInterface.getEndpoint(i));
      return result;
    }


    /**
     * Returns at once if permission is already held; otherwise it blocks until the user answers or
     * timeoutMillis passes. The receiver registered without a handler runs on the main thread, so
     * calling this on the main thread would stop the reply from arriving and the call would end in
     * a timeout.
     */
    public boolean requestPermission(Context context, int timeoutMillis) {
      if (usbManager.hasPermission(usbDevice))
        return true;

      // A random suffix makes the action unique per call, so concurrent requests cannot take each
      // other's replies.
      final String action = getClass().getName() + UUID.randomUUID();
      // A SynchronousQueue accepts offer only while poll is waiting, so a reply that arrives after
      // the timeout is dropped.
      final SynchronousQueue<Boolean> permission = new SynchronousQueue<>();
      BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (action.equals(intent.getAction())) {
            final boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            logger.info("Received permission response to access device {}: {}", usbDevice.getDeviceId(), granted);
            // Access counts as granted only when the grant flag is true and the intent also
            // carries the device.
            permission.offer(granted && null != intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
          }
        }
      };

      try {
        logger.info("Asking for permission to access device {}", usbDevice.getDeviceId());
        context.registerReceiver(broadcastReceiver, new IntentFilter(action));
        // The system adds the permission extras to this intent when it broadcasts it, which is why
        // the PendingIntent is created mutable.
        usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, new Intent(action), ActivityUtils.mutablePendingIntent));
        // A null result means no reply came within timeoutMillis.
        Boolean result = permission.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        if (result == null) {
          logger.error("User did not grant permission to access device {} within {} seconds.", usbDevice.getDeviceId(), timeoutMillis / 1000);
          return false;
        }
        return result;
      } catch (InterruptedException e) {
        // The interrupt is wrapped in an unchecked exception because this method declares no
        // checked exceptions.
        throw new UncheckedIOException(new InterruptedIOException(e.getMessage()));
      } finally {
        // The receiver is unregistered on every path, including timeout and interrupt.
        context.unregisterReceiver(broadcastReceiver);
      }
    }

    /**
     * Only one open at a time is allowed: a second open throws until close is called. If
     * openDevice returns null, the field stays null and the adapter counts as closed.
     */
    public synchronized UsbDeviceConnection open() throws IOException {
      if (usbDeviceConnection != null) throw new IOException(this + " is already open");
      usbDeviceConnection = usbManager.openDevice(usbDevice);
      if (usbDeviceConnection == null) throw new IOException("Unable to open connection to " + this);
      return usbDeviceConnection;
    }

    /**
     * Needs a prior open. With force set to true, Android detaches any kernel driver bound to the
     * interface before claiming it.
     */
    public synchronized void claim(boolean force) throws IOException {
      if (usbDeviceConnection == null || !usbDeviceConnection.claimInterface(usbInterface, force)) throw new IOException("Failed to claim " + this);
    }

    public synchronized boolean isOpen() {
      return usbDeviceConnection != null;
    }

    @Override
    public synchronized void close() {
      if (usbDeviceConnection != null)
        try {
          usbDeviceConnection.close();
        } finally {
          usbDeviceConnection = null;
        }
    }

  }


  /**
   * Entries are decimal "vendor:product" pairs, the same format that isNotBlacklisted builds.
   */
  private static final Set<String> blacklistedUSBDevices = new HashSet<>(Arrays.asList(
      "3034:33106",
      "8578:28672",
      "1137:85",
      "7358:3",
      "10473:649",
      "6610:5238"
  ));


  public static boolean isNotBlacklisted(USBServiceAdapter usa) {
    return !blacklistedUSBDevices.contains(String.format(Locale.ROOT, "%d:%d", usa.usbDevice.getVendorId(), usa.usbDevice.getProductId()));
  }

  /**
   * A ready-made filter for enumerateUSBServices. It checks the same three kinds as toService, in
   * the same order.
   */
  public static boolean isSupported(USBServiceAdapter usa) {
    return isNotBlacklisted(usa) && (
        isSupportedSerialPort(usa.usbDevice, usa.usbInterface) ||
        (usa.usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) ||
        (usa.usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID));
  }

  /**
   * Lets enumerateUSBServices ask a previous service whether it still wraps the same adapter.
   */
  private interface USBService { boolean uses(USBServiceAdapter usa); }

  /**
   * The order of the checks matters: an interface that qualifies as a serial port becomes a serial
   * service even if its class says printer. Constructors signal an unsuitable interface with
   * IllegalArgumentException, which is logged as a warning; other failures are logged with a stack
   * trace. Both cases return null.
   */
  public static AbstractCommandHandler.Service toService(String id, USBServiceAdapter usa) {
    try {
      if (isSupportedSerialPort(usa.usbDevice, usa.usbInterface))
        return new USBSerialService(id, usa);
      else if (usa.usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)
        return new USBPrinterService(id, usa);
      else if (usa.usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID)
        return new USBHIDService(id, usa);
    } catch (IllegalArgumentException e) {
      logger.warn("Not creating Service for {}: {}", usa, e.getMessage());
    } catch (Exception e) {
      logger.error("Failed to create Service for {}: {}", usa, e.getMessage(), e);
    }
    return null;
  }


  /**
   * The felhr vendor tables are checked before the generic CDC test, so a known chip gets its
   * vendor name. Null means the device is not a supported serial device.
   */
  private static String serialDeviceVendor(UsbDevice di) {
    final int vendor = di.getVendorId();
    final int product = di.getProductId();

    if (FTDISioIds.isDeviceSupported(vendor, product)) return "FTDI";
    if (CP210xIds.isDeviceSupported(vendor, product)) return "Silicon Labs";
    if (PL2303Ids.isDeviceSupported(vendor, product)) return "Prolific";
    if (UsbSerialDevice.isCdcDevice(di)) return "Generic";
    return null;
  }

  private static boolean isSupportedSerialPort(UsbDevice di, UsbInterface usbInterface) {
    // For a CDC device only the CDC interface qualifies, so its companion interfaces do not each
    // become a serial port; devices from the listed chip vendors qualify on every interface.
    return serialDeviceVendor(di) != null && (!UsbSerialDevice.isCdcDevice(di) || UsbSerialDevice.isCdcInterface(usbInterface));
  }


  /**
   * Exposes a felhr serial device as SerialService streams. Incoming data flows from the library
   * callback into a pipe, and outgoing data is sent synchronously.
   */
  public static class USBSerialService extends SerialService implements USBService {

    private final USBServiceAdapter usa;
    private UsbSerialDevice usbSerialDevice;
    private InputStream inputStream;
    private OutputStream outputStream;

    protected USBSerialService(String serviceID, final USBServiceAdapter usa) {
      // The display name starts with the vendor label, for example "FTDI serial port #3:0". The
      // null argument passes no hints.
      super(serviceID, String.format(Locale.ROOT, "%s serial port #%s", serialDeviceVendor(usa.usbDevice), usa.getAdapterID()), null);
      this.usa = usa;
    }

    @Override
    public boolean uses(USBServiceAdapter usa) {
      return this.usa.equals(usa);
    }

    @Override
    protected synchronized void openPort(int baudRate, final String config, int timeoutMillis) throws IOException {
      // Throws if the adapter is already open, which prevents opening the port twice.
      usa.open();
      // The USB interface id is passed as the port index of a multi-port device.
      if (null == (usbSerialDevice = UsbSerialDevice.createUsbSerialDevice(usa.usbDevice, usa.usbDeviceConnection, usa.usbInterface.getId()))) throw new IOException("Unsupported USB Serial Port " + usa);
      if (!usbSerialDevice.open()) {
        usbSerialDevice = null;
        throw new IOException("Failed to open USB Serial Port " + usa);
      }

      // The read callback writes into the sink, and readers of getInputStream take the bytes from
      // the source.
      final Pipe.Sink sink = new Pipe.Sink();
      inputStream = new Pipe.Source(sink);
      // Only write(byte[]) is overridden; each buffer it receives is sent with a blocking
      // writeSync.
      outputStream = new ChunkedOutputStream() {
        @Override
        public void write(byte[] buffer) {
          usbSerialDevice.writeSync(buffer);
        }
      };

      // The config string is read by position: data bits, parity letter, stop bits. For example,
      // "8N1" gives 8 data bits, parity index 0 (the position of 'N' in "NOEMS"), and 1 stop bit.
      // A parity letter not in that string gives -1.
      usbSerialDevice.setBaudRate(baudRate);
      usbSerialDevice.setDataBits(Character.getNumericValue(config.charAt(0)));
      usbSerialDevice.setStopBits(Character.getNumericValue(config.charAt(2)));
      usbSerialDevice.setParity("NOEMS".indexOf(config.charAt(1)));
      // The library calls this callback on its own thread, so the sink is fed from outside any
      // lock held here.
      usbSerialDevice.read(new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
          try {
            sink.write(data);
          } catch (IOException e) {
            logger.error("Write to {} failed: {}", usa, e.getMessage());
          }
        }

        @Override
        public void onError() {
          // On a read error the port is closed; the callback cannot throw, so any failure is
          // ignored.
          try { closePort(); } catch (Throwable ignored) {};
        }
      });
    }

    @Override
    public synchronized void closePort() throws IOException {
      // Resources close in reverse order (output, then input), and null ones are skipped. Inside,
      // the serial device closes before the adapter releases the connection. The finally block
      // clears all fields even if a close throws.
      try (InputStream inputStream = this.inputStream;
           OutputStream outputStream = this.outputStream) {
        try (USBServiceAdapter usa = this.usa) {
          Optional.ofNullable(usbSerialDevice).ifPresent(UsbSerialDevice::close);
        }
      } finally {
        this.inputStream = null;
        this.outputStream = null;
        this.usbSerialDevice = null;
      }
    }

    @Override
    protected synchronized boolean isPortOpen() {
      // Both the connection and the serial device must exist; the error callback clears the device
      // and closes the connection.
      return usa.isOpen() && usbSerialDevice != null;
    }

    @Override
    protected synchronized InputStream getInputStream() {
      // Throws NullPointerException while the port is closed.
      return Objects.requireNonNull(inputStream);
    }

    @Override
    protected synchronized OutputStream getOutputStream() {
      return Objects.requireNonNull(outputStream);
    }
  }


  /**
   * Talks to a printer-class interface through one bulk OUT endpoint for writes and one bulk IN
   * endpoint read by a polling thread.
   */
  private static class USBPrinterService extends SerialService implements USBService {

    private final USBServiceAdapter usa;
    private final UsbEndpoint inputEndpoint, outputEndpoint;
    private Thread eventThread;
    private InputStream inputStream;
    private OutputStream outputStream;

    protected USBPrinterService(String serviceID, final USBServiceAdapter usa) {
      super(serviceID, String.format(Locale.ROOT, "Printer #%s", usa.getAdapterID()), EnumSet.of(AbstractCommandHandler.Service.Hint.PRINTER));
      this.usa = usa;
      final List<UsbEndpoint> endpoints = usa.getEndpoints();

      // The first bulk endpoint in each direction is used.
      inputEndpoint = endpoints.stream().filter(endpoint -> endpoint.getDirection() == UsbConstants.USB_DIR_IN && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK).findFirst().orElse(null);
      outputEndpoint = endpoints.stream().filter(endpoint -> endpoint.getDirection() == UsbConstants.USB_DIR_OUT && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK).findFirst().orElse(null);

      // Rejecting the interface here makes toService log a warning and skip it.
      if (inputEndpoint == null || outputEndpoint == null) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Did not find expected Printer endpoints: %s/%s", inputEndpoint, outputEndpoint));
      }
    }

    @Override
    public boolean uses(USBServiceAdapter usa) {
      return this.usa.equals(usa);
    }

    @Override
    protected synchronized void openPort(int baudRate, final String config, int timeoutMillis) throws IOException {
      final UsbDeviceConnection connection = usa.open();
      // The claim is forced so a kernel driver bound to the interface does not block the
      // transfers.
      usa.claim(true);

      final Pipe.Sink sink = new Pipe.Sink();
      inputStream = new Pipe.Source(sink);
      outputStream = new ChunkedOutputStream() {
        @Override
        public void write(byte[] buffer) throws IOException {
          // A failed or timed-out bulk write closes the port and throws to the caller.
          if (usa.usbDeviceConnection == null || usa.usbDeviceConnection.bulkTransfer(outputEndpoint, buffer, buffer.length, 10 * 1000) < 0) {
            logger.error("Write to {} failed", usa);
            // closePort is synchronized on the service, so a writer that already holds the lock
            // can call it again.
            closePort();
            throw new IOException("Write to " + usa + " failed");
          }
        }
      };

      // The reader polls in 100 ms transfers, so a stop request is noticed within roughly one
      // timeout.
      eventThread = new Thread(() -> {
        try {
          final int maxPacketSize = inputEndpoint.getMaxPacketSize();
          byte[] data = new byte[maxPacketSize];

          // Either an interrupt or closePort clearing the field ends the loop.
          while (!Thread.currentThread().isInterrupted() && eventThread != null) {
            // a quick negative result is an error, a slow one is a read timeout
            long now = System.currentTimeMillis();
            int bytes = connection.bulkTransfer(inputEndpoint, data, maxPacketSize, 100);
            // The elapsed time separates the two cases. A -1 after about 100 ms is a timeout and
            // the loop goes on; a -1 after 10 ms counts as a failure and ends the reader.
            if (bytes < 0 && System.currentTimeMillis() - now < 50) {
              throw new IOException("Read failed: " + bytes);
            } else if (bytes > 0) {
              // Only the received bytes are forwarded; a zero-length read is ignored.
              sink.write(data, 0, bytes);
            }
          }
        } catch (Throwable e) {
          logger.error("{} read thread failed: {}", usa, e.getMessage(), e);
          try { closePort(); } catch (Throwable ignored) {};
        }
      });
      eventThread.start();
    }

    @Override
    public synchronized void closePort() throws IOException {
      try (InputStream inputStream = this.inputStream;
           OutputStream outputStream = this.outputStream) {
        try (USBServiceAdapter usa = this.usa) {
          // A local copy is taken because the finally block clears the field.
          Thread eventThread = this.eventThread;
          if (eventThread != null) {
            eventThread.interrupt();
            // Waiting for the reader means it has finished its current transfer before the adapter
            // closes the connection at the end of this block.
            eventThread.join();
          }
        }
      } catch (InterruptedException e) {
        // The port is still treated as closed, because the finally block clears the fields.
        throw new InterruptedIOException();
      } finally {
        this.eventThread = null;
        this.inputStream = null;
        this.outputStream = null;
      }
    }

    @Override
    protected synchronized boolean isPortOpen() {
      return usa.isOpen() && eventThread != null;
    }

    @Override
    protected synchronized InputStream getInputStream() {
      return Objects.requireNonNull(inputStream);
    }

    @Override
    protected synchronized OutputStream getOutputStream() {
      return Objects.requireNonNull(outputStream);
    }
  }


  /**
   * Probes a HID interface's report descriptor to decide what kind of input device it is, then
   * reads reports on an interrupt endpoint and turns them into HIDEvents for the base class.
   */
  private static class USBHIDService extends HIDService implements USBService {

    private final USBServiceAdapter usa;

    private final UsbEndpoint endpoint;
    private final ReportDescriptor hidReport;
    private Thread eventThread;

    protected USBHIDService(String serviceID, final USBServiceAdapter usa) {
      super(serviceID, String.format(Locale.ROOT, "HID device #%s", usa.getAdapterID()), EnumSet.noneOf(AbstractCommandHandler.Service.Hint.class));
      this.usa = usa;

      // Reports arrive on an interrupt IN endpoint; without one the interface is rejected.
      endpoint = usa
          .getEndpoints()
          .stream()
          .filter(endpoint -> endpoint.getDirection() == UsbConstants.USB_DIR_IN && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
          .findFirst()
          .orElseThrow(() -> new IllegalArgumentException("Did not find expected HID endpoint"));

      // The connection opened for probing is closed when this block ends, so start opens it again
      // later.
      try (USBServiceAdapter ignored = usa) {
        UsbDeviceConnection connection = usa.open();
        usa.claim(true); // force claim this interface

        // GET_DESCRIPTOR (0x06), HID Report (0x22) << 8
        final byte[] data = new byte[4096];
        int size = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD | 0x01 /* USB_RECIP_INTERFACE */, 0x06, 0x22 << 8, usa.usbInterface.getId(), data, data.length, 5000);

        ReportDescriptor report = null;
        try {
          // Only the bytes actually returned are parsed, not the full 4096-byte buffer.
          report = new ReportDescriptor(Arrays.copyOf(data, size));
        } catch (Exception e) {
          logger.error("Failed to parse HID Report Descriptor {} from {}", ByteUtils.binToHex(Arrays.copyOf(data, size)), usa, e);
        }
        if (report == null) throw new IllegalArgumentException("No valid HID Report Descriptor");
        hidReport = report;

        // The upper 16 bits of a usage are the usage page. For example, 0x008C0001 >>> 16 gives
        // 0x008C, which adds SCANNER.
        for (int usage : hidReport.usageSet(ReportDescriptor.Control.Type.INPUT)) {
          switch (usage >>> 16) {
            case 0x008C: hint.add(AbstractCommandHandler.Service.Hint.SCANNER); break; // Bar Code Scanner
            case 0x008D: hint.add(AbstractCommandHandler.Service.Hint.SCALE); break;   // Scale
            case 0x008E: hint.add(AbstractCommandHandler.Service.Hint.MSR); break;     // Magnetic Stripe Reader
            default: logger.info(String.format("Unknown HID usage %08x from %s", usage, usa)); break;
          }
        }
      } catch (Exception e) {
        // Every probe failure, including the one thrown above, becomes an
        // IllegalArgumentException, which toService logs as a warning.
        throw new IllegalArgumentException("Failed to probe HID device: "  + e.getMessage(), e);
      }

      // The hint set comes from HIDService. A device with none of the three usage pages is
      // rejected.
      if (hint.isEmpty()) throw new IllegalArgumentException("No supported usages found");
    }

    @Override
    public boolean uses(USBServiceAdapter usa) {
      return this.usa.equals(usa);
    }

    @Override
    protected void start() throws IOException {
      final UsbDeviceConnection connection = usa.open();
      usa.claim(true);
      eventThread = new Thread(() -> {
        try {
          final int maxPacketSize = endpoint.getMaxPacketSize();
          byte[] data = new byte[maxPacketSize];
          // With report IDs the first byte is the report number and the rest its payload: a
          // 9-byte transfer gives the report number plus 8 payload bytes. Without, all is report 0.
          final int dataStart = hidReport.usesReportIds() ? 1 : 0;
          while (!Thread.currentThread().isInterrupted() && eventThread != null) {
            long now = System.currentTimeMillis();
            int bytes = connection.bulkTransfer(endpoint, data, maxPacketSize, 100);
            if (bytes < 0 && System.currentTimeMillis() - now < 50) {
              throw new IOException("Read failed: " + bytes);
            } else if (bytes > 0) {
              // The mask reads the report number unsigned; for example, a first byte of 0x85 gives
              // report 133 rather than -123.
              reportHIDEvents(parseHIDMessage(dataStart == 0 ? 0 : data[0] & 0xFF, Arrays.copyOfRange(data, dataStart, bytes)));
            }
          }
        } catch (Throwable e) {
          logger.error("{} read thread failed: {}", usa, e.getMessage(), e);
          // Listeners are told about the error first, and then the reader and connection are
          // stopped.
          try { reportHIDError(e.getMessage()); } catch (Throwable ignored) {}
          try { stop(); } catch (Throwable ignored) {}
        }
      });
      eventThread.start();
    }

    @Override
    protected synchronized void stop() throws IOException {
      // The adapter closes only after the reader has been joined, so the connection is not closed
      // while a transfer is running.
      try (USBServiceAdapter ignored = usa) {
        Thread eventThread = this.eventThread;
        if (eventThread != null) {
          eventThread.interrupt();
          eventThread.join();
        }
      } catch (InterruptedException e) {
        throw new InterruptedIOException();
      } finally {
        this.eventThread = null;
      }
    }

    @Override
    protected synchronized boolean isStarted() {
      return usa.isOpen() && eventThread != null;
    }

    /**
     * Decodes one input report through evaluator callbacks that collect events. On a decode
     * failure it logs and returns the events gathered so far, which can be an empty array.
     */
    private HIDEvent[] parseHIDMessage(final int reportNumber, final byte[] d) {
      final List<HIDEvent> hidEvents = new ArrayList<>();
      try {
        hidReport.evaluate(reportNumber, ReportDescriptor.Control.Type.INPUT, new ReportDescriptor.Evaluator() {
          public boolean collection(ReportDescriptor.Collection collection) { return true; }
          public boolean control(ReportDescriptor.Control control) { return true; }

          public void array(ReportDescriptor.Control control, int usageMinimum, int usageMaximum, int dataBitOffset) {
            // An array field holds an index into a usage range, shifted by the logical minimum.
            // For example, with a logical minimum of 0, a usage minimum of 0x00070004 and a field
            // value of 5, the usage is 0x00070009. Values outside the range are dropped.
            int usage = (ReportDescriptor.peek(d, dataBitOffset, control.reportSize, false) + usageMinimum - control.logicalMinimum);
            if (usage >= usageMinimum && usage <= usageMaximum)
              // filter out vendor specific HID usages.
              if (usage >>> 16 < 0xFF00)
                hidEvents.add(new HIDEvent(usage, 1));
          }

          public void variable(ReportDescriptor.Control control, int[] usage, int dataBitOffset) {
            // Only the first usage of the control is reported, and its value is read as signed.
            if (usage[0] >>> 16 < 0xFF00)
              hidEvents.add(new HIDEvent(usage[0], ReportDescriptor.peek(d, dataBitOffset, control.reportSize, true)));
          }

          public void constant(ReportDescriptor.Control control, int dataBitOffset) {}
        });
      } catch (NoSuchElementException e) {
        // NoSuchElementException is logged without a stack trace, while other decode errors
        // include one.
        logger.error("Failed to decode raw HID report {} data: {} [{}]", reportNumber, e.getMessage(), ByteUtils.binToHex(d));
      } catch (Exception e) {
        logger.error("Failed to decode raw HID report {} data: {} [{}]", reportNumber, e.getMessage(), ByteUtils.binToHex(d), e);
      }
      return hidEvents.toArray(new HIDEvent[hidEvents.size()]);
    }
  }



  /**
   * Runs a background poll that asks for access to interfaces that have just appeared, so the user
   * is prompted when a device is plugged in rather than during enumeration. Closing it stops the
   * polling.
   */
  public static class USBPermissionRequestScheduler implements Closeable {

    /**
     * A single thread means runs never overlap; a pending requestPermission delays the next run by
     * up to timeoutMillis.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * Only the executor thread touches this set, so it needs no locking.
     */
    private final Set<String> adapterIDs = new HashSet<>();

    public USBPermissionRequestScheduler(final Context context, final Function<USBServiceAdapter, Boolean> usbServiceFilter, int initialDelayMillis, int periodMillis, int timeoutMillis) {
      // use scheduling with guaranteed delay between runs, not with guaranteed fixed rate.
      executor.scheduleWithFixedDelay(() -> {
        try {
          // New interfaces are those not seen in the previous run. For example, if run 1 sees 3:0
          // and run 2 sees 3:0 and 4:0, only 4:0 is asked for. A denied request is not asked again
          // while the interface stays attached.
          Set<String> previousAdapterIDs = new HashSet<>(adapterIDs);
          adapterIDs.clear();

          for (USBServiceAdapter usa : enumerateUSBInterfaces(context)) {
            adapterIDs.add(usa.getAdapterID());

            if (!previousAdapterIDs.contains(usa.getAdapterID()) && usbServiceFilter.apply(usa)) {
              usa.requestPermission(context, timeoutMillis);
            }
          }
        } catch (Throwable e) {
          logger.error("USBPermissionRequestScheduler task failed", e);
          // Any failure shuts down the executor, so no further runs take place.
          close();
        }
      }, initialDelayMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
      // shutdown lets a running task finish but starts no new runs.
      executor.shutdown();
    }
  }

}
