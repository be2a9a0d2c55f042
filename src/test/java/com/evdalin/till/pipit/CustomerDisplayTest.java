/*
 * End-to-end check of the customer display: a till connection writes bytes to the pipit-vfd
 * service through the comm port, and the host's web UI event carries the two resulting lines as a
 * JSON array.
 */
package com.evdalin.till.pipit;

import static org.junit.Assert.assertEquals;

import com.evdalin.till.pi.CommClient;
import com.evdalin.till.pi.TLV;
import com.evdalin.till.pipit.start.PipitHost;
import com.evdalin.till.standin.TillConnection;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {
  /**
   * Sends the text as one serial write and waits up to 5000 ms for the next display event.
   */
  static String show(PipitHost host, TillConnection till, String text) throws Exception {
    till.request(TLV.Tag.TILL_SERIAL_WRITE, new TLV(TLV.Tag.TILL_SERVICE_ID, "pipit-vfd"),
        new TLV(TLV.Tag.TILL_DATA, text.getBytes(StandardCharsets.ISO_8859_1)));
    return host.event("pipit-vfd", 5000).getJSONArray("lines").toString();
  }

  @Test
  public void tillWritesTwoLinesToTheWebUI() throws Exception {
    PipitHost host = PipitHost.start();
    host.call("activatePipitDevice", DeviceActivationTest.DEVICE + "{'id':'pipit-vfd','name':'Display'}]}");
    try (TillConnection till = new TillConnection("127.0.0.1", CommClient.PORT)) {
      DeviceActivationTest.open(till, "TILL-1", false);
      till.request(TLV.Tag.TILL_SERVICE_OPEN, new TLV(TLV.Tag.TILL_SERVICE_ID, "pipit-vfd"));
      String lines = "[\"%-20s\",\"%20s\"]";
      assertEquals(String.format(lines, "TOTAL", "EUR 12.50"), show(host, till, "\fTOTAL\r\n           EUR 12.50"));
      assertEquals(String.format(lines, "", ""), show(host, till, "\f"));
      // Text wraps from line 1 to line 2 and stops at the end of line 2
      String text = "0123456789ABCDEFGHIJ";
      assertEquals(String.format(lines, text, text), show(host, till, text + text + "KLMN"));
    } finally {
      // Deactivating in finally frees the comm port for later tests even when an assertion fails.
      host.call("deactivatePipitDevice", "{}");
    }
  }
}
