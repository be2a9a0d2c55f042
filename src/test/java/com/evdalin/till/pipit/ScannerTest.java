package com.evdalin.till.pipit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evdalin.till.pi.CommClient;
import com.evdalin.till.pi.TLV;
import com.evdalin.till.pipit.start.CameraFeed;
import com.evdalin.till.pipit.start.PipitHost;
import com.evdalin.till.standin.StandInTill;
import com.evdalin.till.standin.TillConnection;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
  // A code held in front of the camera reaches the web UI once and the till once: its length,
  // then one event per character.
  static void scan(PipitHost host, TillConnection till, String picture, String text) throws Exception {
    CameraFeed.show(host.activity(), picture);
    assertEquals(text, host.event("pipit-scanner", 5000).getString("text"));
    // For "HELLO" this builds the event with value 5 and then five events with values 72, 69, 76,
    // 76 and 79, because chars() yields each UTF-16 unit as an int and %d prints it.
    StringBuilder events = new StringBuilder(event(0x1003b, text.length()));
    text.chars().forEach(c -> events.append(event(0x8c00fe, c)));
    // format is called with structure true, so the whole till-hid-events message is compared as
    // one string, and the order of the events matters.
    assertEquals("till-hid-events { till-service-id=\"pipit-scanner\"" + events + " }",
        StandInTill.format(till.next(1000), true));
  }

  static String event(int usage, int value) {
    // %08x zero-pads the usage to eight hex digits, so 0x1003b becomes 0001003b, the same way
    // StandInTill.format renders a TILL_HID_USAGE.
    return String.format(" till-hid-event { till-hid-usage=%08x till-hid-value=%d }", usage, value);
  }

  @Test
  public void heldCodesReachTheTillAndTheWebUI() throws Exception {
    PipitHost host = PipitHost.start();
    // The service entry is appended to DeviceActivationTest.DEVICE, and the closing ]} ends the
    // JSON the two form.
    host.call("activatePipitDevice", DeviceActivationTest.DEVICE + "{'id':'pipit-scanner','name':'Scanner'}]}");
    host.call("updateViewfinder", "{'position':{'left':10,'top':20,'right':110,'bottom':70},'pixelRatio':2}");
    TLV scanner = new TLV(TLV.Tag.TILL_SERVICE_ID, "pipit-scanner");
    try (TillConnection till = new TillConnection("127.0.0.1", CommClient.PORT)) {
      DeviceActivationTest.open(till, "TILL-1", false);
      till.request(TLV.Tag.TILL_SERVICE_OPEN, scanner);
      assertEquals("open", host.event("pipit-scanner", 5000).getString("state"));

      View view = ((ViewGroup) host.activity().getBridge().getWebView().getParent()).getChildAt(1);
      ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
      // The viewfinder rectangle is scaled by pixelRatio 2: left 10→20, top 20→40, width
      // (110-10)×2=200, height (70-20)×2=100.
      assertEquals(List.of(20, 40, 200, 100), List.of(at.leftMargin, at.topMargin, at.width, at.height));

      CameraFeed.grant(host.activity());
      scan(host, till, "qr:HELLO", "HELLO");
      scan(host, till, "code128:A-123", "A-123");

      till.request(TLV.Tag.TILL_SERVICE_CLOSE, scanner);
      assertEquals("closed", host.event("pipit-scanner", 5000).getString("state"));
      // Runs pending main-looper work so the view removal triggered by the close has happened
      // before the view's parent is checked.
      host.idle();
      assertNull(view.getParent());
    } finally {
      // Runs even when an assertion fails, so the simulated camera shows nothing and the device is
      // deactivated.
      CameraFeed.show(host.activity(), "none");
      host.call("deactivatePipitDevice", "{}");
    }
  }

  @Test
  public void aStopLeavesNoScannerAndAPromptRestartKeepsTheNewOne() throws Exception {
    PipitHost host = PipitHost.start();
    BlockingQueue<String> states = new LinkedBlockingQueue<>();
    // Records the state of every bridge event, whatever its name, in arrival order.
    host.activity().getBridge().setEventListener((name, data) -> states.add(data.getString("state")));
    ViewGroup parent = (ViewGroup) host.activity().getBridge().getWebView().getParent();
    PipitScannerService service = new PipitScannerService(host.plugin(), PipitPlugin.executor, "pipit-scanner", "Scanner");
    service.updateViewfinder(new Rect(0, 0, 100, 50));

    // Stopped while its view waits for the UI thread, which builds none afterwards
    service.start();
    while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(1);
    // The loop above spins until the main looper has queued work, which is the view creation
    // posted by start; the stop comes while that work is still pending.
    service.stop();
    assertEquals("closed", states.poll(5, TimeUnit.SECONDS));
    host.idle();
    // Only the WebView is left under the parent, so the queued task built no viewfinder.
    assertEquals(1, parent.getChildCount());

    // Stopped and started again before the stopped worker has cleaned up
    service.start();
    assertEquals("open", host.await(states, 5000));
    // stop and start run back to back while this thread holds the service's monitor.
    synchronized (service) {
      service.stop();
      service.start();
    }
    // The stopped worker's "closed" and the new worker's "open" may come in either order
    List<String> both = Arrays.asList(host.await(states, 5000), host.await(states, 5000));
    // nullsFirst keeps a missing event, which await returns as null, from throwing during the
    // sort, so the equality check fails with a readable list instead.
    both.sort(Comparator.nullsFirst(Comparator.naturalOrder()));
    assertEquals(List.of("closed", "open"), both);
    assertNull(host.await(states, 1000));
    assertTrue(service.isStarted());
    // Exactly one viewfinder sits beside the WebView: the one belonging to the new worker.
    assertEquals(2, parent.getChildCount());
    service.stop();
    assertEquals("closed", host.await(states, 5000));
  }
}
