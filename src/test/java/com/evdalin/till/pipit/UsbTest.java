/*
 * Tests USB devices offered as till services, using UsbStandIn devices attached to Robolectric,
 * with their output captured as strings. USB permission answers arrive as broadcasts on the main
 * looper, so blocking till calls run through idling, which keeps that looper turning from the test
 * thread. The first test lists services, opens a serial port, a printer and a HID device, and
 * checks line coding, writes, reads, a stalled write and the count of permission requests. The
 * second checks HID reports without report ids. The third checks that the permission scheduler
 * asks only once for a device attached after it starts.
 */
package com.evdalin.till.pipit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evdalin.android.pi.USBServices;
import com.evdalin.till.pi.CommClient;
import com.evdalin.till.pi.TLV;
import com.evdalin.till.pipit.start.PipitHost;
import com.evdalin.till.pipit.start.UsbStandIn;
import com.evdalin.till.standin.TillConnection;
import com.evdalin.util.ByteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
  // Runs task on another thread while the main looper delivers broadcasts (permission answers)
  static <T> T idling(Callable<T> task) throws Exception {
    // The FutureTask keeps the task's result or exception, and get rethrows a failure wrapped in
    // ExecutionException.
    FutureTask<T> future = new FutureTask<>(task);
    new Thread(future).start();
    // The main looper is idled every 5 ms until the task is done; only the task itself bounds this
    // loop.
    while (!future.isDone()) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    return future.get();
  }

  static TLV id(Map<String, String> ids, String name) {
    // Builds a service id TLV from the id that the listing reported for the given service name.
    return new TLV(TLV.Tag.TILL_SERVICE_ID, ids.get(name));
  }

  static String data(TillConnection till) throws Exception {
    // The payload of the till's next message, as hex.
    return ByteUtils.binToHex(till.next(5000).get(TLV.Tag.TILL_DATA).value());
  }

  static String hidEvents(TillConnection till) throws Exception {
    StringBuilder events = new StringBuilder();
    // Children other than HID events are skipped. Each event is written as usage in unpadded hex
    // and value in decimal, followed by a space, for example "8c00fe=65 ".
    for (TLV e : till.next(5000).children())
      if (e.tag() == TLV.Tag.TILL_HID_EVENT)
        events.append(String.format("%x=%d ", e.get(TLV.Tag.TILL_HID_USAGE).numValue(), e.get(TLV.Tag.TILL_HID_VALUE).numValue()));
    return events.toString();
  }

  /**
   * Drains the queue and returns its newest entry, or null if it was empty, so that only the final
   * control transfer is checked.
   */
  static String last(BlockingQueue<String> queue) {
    String last = null;
    for (String s; (s = queue.poll()) != null; ) last = s;
    return last;
  }

  @Test
  public void tillUsesAttachedUsbDevices() throws Exception {
    PipitHost host = PipitHost.start();
    Context context = host.activity();
    BlockingQueue<String> serialOut = new LinkedBlockingQueue<>(), printerOut = new LinkedBlockingQueue<>();
    UsbStandIn serial = UsbStandIn.attach(context, "serial", true, serialOut::add);
    UsbStandIn printer = UsbStandIn.attach(context, "printer", true, printerOut::add);
    UsbStandIn scanner = UsbStandIn.attach(context, "scanner", true, s -> {});
    UsbStandIn.attach(context, "blacklisted", true, s -> {});
    // The blacklisted device and this printer without permission never appear in the listing,
    // which expects three services.
    UsbStandIn denied = UsbStandIn.attach(context, "printer", false, s -> {});
    host.call("activatePipitDevice", DeviceActivationTest.DEVICE + "{'id':'pipit-usb','name':'USB'}]}");
    try (TillConnection till = new TillConnection("127.0.0.1", CommClient.PORT)) {
      // Opening needs permission answers, which only arrive while the main looper runs.
      idling(() -> DeviceActivationTest.open(till, "TILL-1", false));
      List<String> listed = new ArrayList<>();
      Map<String, String> ids = new HashMap<>();
      for (TLV s : idling(() -> till.request(TLV.Tag.TILL_LIST_SERVICES)).children()) {
        if (s.tag() != TLV.Tag.TILL_SERVICE) continue;
        String name = s.get(TLV.Tag.TILL_SERVICE_NAME).stringValue();
        TLV hint = s.find(TLV.Tag.TILL_SERVICE_HINT);
        ids.put(name, s.get(TLV.Tag.TILL_SERVICE_ID).stringValue());
        // Each entry is recorded as name/type/hint, with an empty hint when TILL_SERVICE_HINT is
        // absent; sorting the entries makes the comparison independent of listing order.
        listed.add(name + "/" + s.get(TLV.Tag.TILL_SERVICE_TYPE).stringValue() + "/" + (hint == null ? "" : hint.stringValue()));
      }
      // Robolectric gives every device id 0
      Collections.sort(listed);
      assertEquals("[Generic serial port #0:1/serial/, HID device #0:0/hid/scanner, Printer #0:0/serial/printer]", listed.toString());

      till.request(TLV.Tag.TILL_SERVICE_OPEN, id(ids, "Generic serial port #0:1"),
          new TLV(TLV.Tag.TILL_SERIAL_BAUD_RATE, 19200), new TLV(TLV.Tag.TILL_SERIAL_CONFIG, "8N1"));
      // SET_LINE_CODING: 19200 baud, 1 stop bit, no parity, 8 data bits
      assertEquals("control 21 20 004b0000000008", last(serialOut));
      till.request(TLV.Tag.TILL_SERIAL_WRITE, id(ids, "Generic serial port #0:1"), new TLV(TLV.Tag.TILL_DATA, "AT\r"));
      // The text "AT\r" goes out unchanged as the bytes 41 54 0d.
      assertEquals("out 41540d", serialOut.poll(5, TimeUnit.SECONDS));
      serial.feed(ByteUtils.hexToBin("4f4b0d"));
      // Bytes the device produces reach the till as a TILL_DATA message.
      assertEquals("4f4b0d", data(till));

      till.request(TLV.Tag.TILL_SERVICE_OPEN, id(ids, "Printer #0:0"));
      till.request(TLV.Tag.TILL_SERIAL_WRITE, id(ids, "Printer #0:0"), new TLV(TLV.Tag.TILL_DATA, ByteUtils.hexToBin("1b40100401")));
      assertEquals("out 1b40100401", printerOut.poll(5, TimeUnit.SECONDS));
      printer.feed(new byte[]{0x16});
      assertEquals("16", data(till));
      // A write the printer does not take fails
      printer.stalled = true;
      assertEquals("failed", assertThrows(TillConnection.DeviceError.class, () -> till.request(TLV.Tag.TILL_SERIAL_WRITE,
          id(ids, "Printer #0:0"), new TLV(TLV.Tag.TILL_DATA, "x"))).code);

      // Report 2: a padding byte, then 8 bytes of decoded data read as signed values
      till.request(TLV.Tag.TILL_SERVICE_OPEN, id(ids, "HID device #0:0"));
      scanner.feed(ByteUtils.hexToBin("02" + "00" + "41424331323334ff"));
      // Each data byte becomes one event, so 0x41 gives 65, and 0xff, read as signed, gives -1.
      assertEquals("8c00fe=65 8c00fe=66 8c00fe=67 8c00fe=49 8c00fe=50 8c00fe=51 8c00fe=52 8c00fe=-1 ", hidEvents(till));

      // Denied on opening and on listing, then once by the scheduler (first run after 1 s)
      idling(() -> {
        // Keeps the looper running for up to 300 × 10 ms until three requests have been made; the
        // assertion below then also rules out a fourth.
        for (int i = 0; i < 300 && denied.permissionRequests.get() < 3; i++) Thread.sleep(10);
        return null;
      });
      assertEquals(3, denied.permissionRequests.get());
    } finally {
      host.call("deactivatePipitDevice", "{}");
    }
  }

  @Test
  public void reportsOfAHidDeviceWithoutReportIdsStartWithData() throws Exception {
    PipitHost host = PipitHost.start();
    UsbStandIn scale = UsbStandIn.attach(host.activity(), "scale", true, s -> {});
    host.call("activatePipitDevice", DeviceActivationTest.DEVICE + "{'id':'pipit-usb','name':'USB'}]}");
    try (TillConnection till = new TillConnection("127.0.0.1", CommClient.PORT)) {
      idling(() -> DeviceActivationTest.open(till, "TILL-1", false));
      TLV service = idling(() -> till.request(TLV.Tag.TILL_LIST_SERVICES)).get(TLV.Tag.TILL_SERVICE);
      assertEquals("scale", service.get(TLV.Tag.TILL_SERVICE_HINT).stringValue());
      till.request(TLV.Tag.TILL_SERVICE_OPEN, service.get(TLV.Tag.TILL_SERVICE_ID));
      scale.feed(ByteUtils.hexToBin("0512"));
      // With no report id, the first byte 05 is already data, so two events follow: 5 and 0x12=18.
      assertEquals("8d0081=5 8d0040=18 ", hidEvents(till));
    } finally {
      host.call("deactivatePipitDevice", "{}");
    }
  }

  @Test
  public void schedulerAsksOnceForANewlyAttachedDevice() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // try-with-resources closes the scheduler when the test ends.
    try (USBServices.USBPermissionRequestScheduler ignored = new USBServices.USBPermissionRequestScheduler(context,
        USBServices::isSupported, 0, 20, 5000)) {
      // The device is attached only after the scheduler has started, so it counts as newly
      // attached.
      Thread.sleep(100);
      UsbStandIn device = UsbStandIn.attach(context, "scanner", false, s -> {});
      // Gives the scheduler 500 ms of running looper; in that time it must ask exactly once.
      idling(() -> {
        Thread.sleep(500);
        return null;
      });
      assertEquals(1, device.permissionRequests.get());
    }
  }
}
