/*
 * Tests device activation as tills see it over the comm port: an exclusive open refusing a second
 * till, listing the services in activation order with their kinds and hints, closing and
 * reopening, and what activation and deactivation do to the listener. Each open and close is also
 * checked through the host's pipit-connection events, which carry the state and the till's serial.
 */
package com.evdalin.till.pipit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evdalin.till.pi.CommClient;
import com.evdalin.till.pi.TLV;
import com.evdalin.till.pipit.start.PipitHost;
import com.evdalin.till.standin.StandInTill;
import com.evdalin.till.standin.TillConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivationTest {
  /**
   * An unfinished JSON prefix with single quotes; callers append service objects and close it with
   * "]}".
   */
  static final String DEVICE = "{'id':'dev-1','name':'Counter','type':'pipit','services':[";

  /**
   * Opens the device for a till serial and returns the reply, from which callers read the device
   * id.
   */
  static TLV open(TillConnection till, String serial, boolean exclusive) throws IOException {
    return till.request(TLV.Tag.TILL_OPEN, new TLV(TLV.Tag.TILL_SERIAL, serial), new TLV(TLV.Tag.TILL_EXCLUSIVE, exclusive));
  }

  @Test
  public void tillOpensListsAndClosesTheDevice() throws Exception {
    PipitHost host = PipitHost.start();
    host.call("activatePipitDevice", DEVICE + "{'id':'pipit-printer','name':'Printer'},{'id':'pipit-vfd','name':'Display'},"
        + "{'id':'pipit-terminal','name':'Terminal'},{'id':'pipit-scanner','name':'Scanner'}]}");

    try (TillConnection till = new TillConnection("127.0.0.1", CommClient.PORT);
         TillConnection other = new TillConnection("127.0.0.1", CommClient.PORT)) {
      assertEquals("dev-1", open(till, "TILL-7", true).get(TLV.Tag.TILL_DEVICE_ID).stringValue());
      JSONObject connected = host.event("pipit-connection", 5000);
      assertEquals("connected", connected.getString("state"));
      assertEquals("TILL-7", connected.getString("serial"));

      // Refused while the first till holds the device exclusively
      assertEquals("device-busy", assertThrows(TillConnection.DeviceError.class, () -> open(other, "TILL-8", false)).code);
      assertEquals("not-open", assertThrows(TillConnection.DeviceError.class, () -> other.request(TLV.Tag.TILL_LIST_SERVICES)).code);

      List<String> services = new ArrayList<>();
      for (TLV service : till.request(TLV.Tag.TILL_LIST_SERVICES).children())
        if (service.tag() == TLV.Tag.TILL_SERVICE) services.add(StandInTill.format(service, true));
      // Only TILL_SERVICE children are counted; the listing keeps the order in which services were
      // activated.
      assertEquals(4, services.size());
      assertTrue(services.get(0), services.get(0).matches(".*\"pipit-printer\".*\"Printer\".*\"serial\".*hint=\"printer\".*"));
      assertTrue(services.get(1), services.get(1).matches(".*\"pipit-vfd\".*\"Display\".*\"serial\".*"));
      assertTrue(services.get(2), services.get(2).matches(".*\"pipit-terminal\".*\"Terminal\".*\"term\".*"));
      assertTrue(services.get(3), services.get(3).matches(".*\"pipit-scanner\".*\"Scanner\".*\"hid\".*hint=\"scanner\".*"));

      // After the first till closes, the device is free, so the second till's non-exclusive open
      // succeeds.
      till.request(TLV.Tag.TILL_CLOSE);
      assertEquals("disconnected", host.event("pipit-connection", 5000).getString("state"));
      open(other, "TILL-8", false);
      assertEquals("TILL-8", host.event("pipit-connection", 5000).getString("serial"));
    }
    // Closing the connections at the end of the try block disconnects the second till, which
    // raises one more disconnected event.
    assertEquals("disconnected", host.event("pipit-connection", 5000).getString("state"));

    host.call("deactivatePipitDevice", "{}");
    // Once deactivated, the port refuses connections.
    assertThrows(IOException.class, () -> new TillConnection("127.0.0.1", CommClient.PORT));

    // An unknown service rejects the call and starts no listener
    PipitHost.Rejected rejected = assertThrows(PipitHost.Rejected.class,
        () -> host.call("activatePipitDevice", DEVICE + "{'id':'pipit-printer','name':'Printer'},{'id':'pipit-fax','name':'Fax'}]}"));
    // The rejection names the unknown service id, and the port stays closed afterwards.
    assertTrue(rejected.getMessage().contains("pipit-fax"));
    assertThrows(IOException.class, () -> new TillConnection("127.0.0.1", CommClient.PORT));

    // Activated again without a deactivation: the new listener takes the earlier one's place
    host.call("activatePipitDevice", DEVICE + "{'id':'pipit-printer','name':'Printer'}]}");
    host.call("activatePipitDevice", DEVICE + "{'id':'pipit-vfd','name':'Display'}]}");
    try (TillConnection till = new TillConnection("127.0.0.1", CommClient.PORT)) {
      open(till, "TILL-9", false);
      // Only the second activation's service is listed, so the first listener is gone.
      assertEquals("pipit-vfd", till.request(TLV.Tag.TILL_LIST_SERVICES).get(TLV.Tag.TILL_SERVICE).get(TLV.Tag.TILL_SERVICE_ID).stringValue());
    }
    host.call("deactivatePipitDevice", "{}");
  }
}
