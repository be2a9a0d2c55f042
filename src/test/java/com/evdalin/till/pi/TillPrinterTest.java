package com.evdalin.till.pi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TillPrinterTest {
  private final List<TillPrinter.Line> lines = new ArrayList<>();
  private final List<String> calls = new ArrayList<>();

  private final TillPrinter printer = new TillPrinter(576, 30, 72, "M", "X", "1") {
    protected void addReceiptLine(Line line) {
      lines.add(line);
    }

    protected EnumSet<PrinterStatus> getPrinterStatus() {
      return EnumSet.of(PrinterStatus.OUT_OF_PAPER);
    }

    protected void openCashDrawer(int on, int off) {
      calls.add(on + "/" + off);
    }

    protected void printReceipt(CutMode mode, int height) {
      calls.add(mode + " " + height);
    }
  };

  private void assertText(int line, int i, String text, int x, int y, int height, String attributes) {
    TillPrinter.Text t = (TillPrinter.Text) lines.get(line).objects.get(i);
    assertEquals(text + " " + x + " " + y + " " + height + " " + attributes,
        t.text + " " + t.x + " " + t.y + " " + t.height() + " " + t.properties.attributes);
  }

  @Test
  public void laysOutLines() throws IOException {
    ByteArrayOutputStream answers = new ByteArrayOutputStream();
    printer.process(new ByteArrayInputStream((
        "\u001ba1\u001d!\u0011AB\u001d!\u0000\u001bM1\u001bE1c\n" // centred: 2x2 font A, bold font B
            + "\u001b@\u001ba2\u001dB1R\n" // right, reverse
            + "\u001ba0" + "x".repeat(49) + "\n" // wraps
            + "\u001cq\u0001\u0001\u0000\u0001\u0000\u00ff\u0000\u0000\u0000\u0000\u0000\u0000\u0001"
            + "\u001ba1\u001cp\u0001\u0003" // NV image 1, 8x8 dots, quadruple
            + "\u0010\u0004\u0004\u001dIC\u001bp0\u0019\u00fa\u001dVB\n").getBytes(StandardCharsets.ISO_8859_1)), answers);

    assertText(0, 0, "AB", 259, 39, 48, "[]");
    assertText(0, 1, "c", 307, 45, 17, "[BOLD]");
    assertText(1, 0, "R", 564, 68, 24, "[REVERSE]");
    assertEquals(48, ((TillPrinter.Text) lines.get(2).objects.get(0)).text.length());
    assertText(3, 0, "x", 0, 128, 24, "[REVERSE]");
    TillPrinter.Image image = (TillPrinter.Image) lines.get(4).objects.get(0);
    assertEquals(280 + " " + 154 + " " + 16, image.x + " " + image.y + " " + image.bitmap.width);
    byte[] row0 = new byte[16], row15 = new byte[16];
    System.arraycopy(image.bitmap.pixels, 0, row0, 0, 16);
    System.arraycopy(image.bitmap.pixels, 240, row15, 0, 16);
    assertArrayEquals(new byte[]{-1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, row0);
    assertArrayEquals(new byte[]{-1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1}, row15);
    assertEquals(List.of("50/500", "PARTIAL 164"), calls); // drawer kick, cut
    assertEquals("~_X\u0000", answers.toString(StandardCharsets.ISO_8859_1));
  }
}
