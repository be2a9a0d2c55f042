package com.evdalin.till.pipit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.ciontek.ciontekposservice.ICiontekPosService;
import com.ciontek.ciontekposservice.StandInPosService;
import com.evdalin.till.pi.CommClient;
import com.evdalin.till.pi.TLV;
import com.evdalin.till.pipit.start.PipitHost;
import com.evdalin.till.standin.TillConnection;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
  // Stores NV image 1 (32x32 black), then prints fonts A (double size) and B, bold, underline, reverse,
  // centred and right-aligned lines, a raster image, NV image 1, a cut, and asks the printer status
  static final String RECEIPT = "\u001cq\u0001\u0004\u0000\u0004\u0000" + "\u00ff".repeat(128)
      + "\u001b@\u001ba1\u001d!\u0011SHOP\u001d!\u0000\n\u001bM1font B\u001bM0\n\u001ba0\u001bE1Bold\u001bE0 "
      + "\u001b-1Under\u001b-0 \u001dB1Rev\u001dB0\n\u001ba2Right\n\u001dv0\u0000\u0002\u0000\u0010\u0000"
      + "\u00ff".repeat(32) + "\u001cp\u0001\u0000\n\n\u001dVB\u0010\u0010\u0004\u0001";

  static TillConnection open(PipitHost host, String service) throws Exception {
    host.call("activatePipitDevice", DeviceActivationTest.DEVICE + "{'id':'" + service + "','name':'Printer'}]}");
    TillConnection till = new TillConnection("127.0.0.1", CommClient.PORT);
    DeviceActivationTest.open(till, "TILL-1", false);
    till.request(TLV.Tag.TILL_SERVICE_OPEN, new TLV(TLV.Tag.TILL_SERVICE_ID, service));
    return till;
  }

  /** Writes to the printer and returns its answer, if one is given. */
  static int print(TillConnection till, String service, String data, boolean answer) throws Exception {
    till.request(TLV.Tag.TILL_SERIAL_WRITE, new TLV(TLV.Tag.TILL_SERVICE_ID, service),
        new TLV(TLV.Tag.TILL_DATA, data.getBytes(StandardCharsets.ISO_8859_1)));
    return answer ? till.next(5000).get(TLV.Tag.TILL_DATA).value()[0] : 0;
  }

  @Test
  public void tillPrintsAReceiptToTheWebUI() throws Exception {
    PipitHost host = PipitHost.start();
    List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    try (TillConnection till = open(host, "pipit-printer")) {
      assertEquals(0x12, print(till, "pipit-printer", RECEIPT, true)); // ready
      String src = host.event("pipit-printer", 5000).getString("src");
      assertTrue(src.startsWith("data:image/png;base64,"));
      byte[] png = Base64.getDecoder().decode(src.substring(22));
      assertEquals("PNG", new String(png, 1, 3, StandardCharsets.ISO_8859_1));
      ByteBuffer header = ByteBuffer.wrap(png, 16, 8); // IHDR: width and height
      assertEquals(576, header.getInt());
      assertTrue(header.getInt() > 200);
      assertEquals(null, host.event("pipit-printer", 100));

      // The drawer kick plays the sound
      print(till, "pipit-printer", "\u001bp\u0000\u0019\u00fa", false);
      for (int i = 0; i < 500 && !players.get(0).isPlaying(); i++) Thread.sleep(10);
      assertTrue(players.get(0).isPlaying());
    }
    host.call("deactivatePipitDevice", "{}");
  }

  @Test
  public void ciontekPrinterPrintsBitmapsThroughPosmanager() throws Exception {
    StandInPosService pos = new StandInPosService("CT-1");
    ShadowServiceManager.addBinderService("posmanager", ICiontekPosService.class, pos);
    PipitHost host = PipitHost.start();
    assertTrue(host.call("getCapabilitites", "{}").toString().contains("ciontek-printer"));
    try (TillConnection till = open(host, "ciontek-printer")) {
      assertEquals(0x12, print(till, "ciontek-printer", RECEIPT, true));
      assertEquals(384, pos.printed(0, 5000).getWidth());

      pos.setStatus(-1); // paper out
      assertEquals(0x7e, print(till, "ciontek-printer", "\u0010\u0004\u0004", true));
      pos.setStatus(0);

      // The NV image is found again, in the disk cache, by a printer opened anew
      till.request(TLV.Tag.TILL_SERVICE_OPEN, new TLV(TLV.Tag.TILL_SERVICE_ID, "ciontek-printer"));
      print(till, "ciontek-printer", "\u001cp\u0001\u0000\u001dV0", false);
      assertTrue(pos.printed(1, 5000).getHeight() >= 32);
      assertEquals(1, new File(host.activity().getCacheDir(), "dev-1").list().length);
    }
    host.call("deactivatePipitDevice", "{}");
  }
}
