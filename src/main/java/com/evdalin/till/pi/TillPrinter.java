package com.evdalin.till.pi;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An ESC/POS receipt printer. The till's commands are laid out in dots: each printed line goes to
 * addReceiptLine as Text and Image objects, and a cut hands the receipt to printReceipt. Status and
 * ID queries are answered on the answer stream. Characters are taken as Latin-1.
 */
public abstract class TillPrinter {
  private static final Logger logger = LoggerFactory.getLogger(TillPrinter.class);

  private static final int LF = 0x0a, CR = 0x0d, DLE = 0x10, EOT = 0x04, ESC = 0x1b, FS = 0x1c, GS = 0x1d;
  // Fonts A and B: character height and width in dots.
  private static final int[] FONT_HEIGHT = {24, 17}, FONT_WIDTH = {12, 9};

  public enum TextAttribute {LIGATURE, BOLD, ITALICS, REVERSE, UNDERLINE}

  public enum PrinterStatus {OFFLINE, OUT_OF_PAPER, HIGH_TEMPERATURE, RECOVERABLE_ERROR}

  public enum CutMode {FULL, PARTIAL}

  /** A picture of one byte a pixel, row by row: 0 is white, 0xff black. */
  public static class GrayscaleBitmap implements Serializable {
    private static final long serialVersionUID = 1L;
    public final int width;
    public final int height;
    public final byte[] pixels;

    public GrayscaleBitmap(int width, int height, byte[] pixels) {
      this.width = width;
      this.height = height;
      this.pixels = pixels;
    }
  }

  /** An object of a line at x dots from the left; y is a text's baseline or an image's bottom. */
  public abstract static class LineObject {
    public final int x;
    public final int y;

    LineObject(int x, int y) {
      this.x = x;
      this.y = y;
    }
  }

  public static class TextProperties {
    /** The unscaled font's height and character width in dots. */
    public final int fontHeight;
    public final int fontWidth;
    public final int scaleX;
    public final int scaleY;
    public final EnumSet<TextAttribute> attributes;
    public final float charSpacing = 0;

    TextProperties(int font, int scaleX, int scaleY, EnumSet<TextAttribute> attributes) {
      this.fontHeight = FONT_HEIGHT[font];
      this.fontWidth = FONT_WIDTH[font];
      this.scaleX = scaleX;
      this.scaleY = scaleY;
      this.attributes = attributes;
    }
  }

  public static class Text extends LineObject {
    public final String text;
    public final TextProperties properties;

    Text(String text, int x, int y, TextProperties properties) {
      super(x, y);
      this.text = text;
      this.properties = properties;
    }

    public int width() {
      return text.length() * properties.fontWidth * properties.scaleX;
    }

    public int height() {
      return properties.fontHeight * properties.scaleY;
    }

    /** The baseline's distance from the top. */
    public int base() {
      return height() - height() / 5;
    }
  }

  public static class Image extends LineObject {
    public final GrayscaleBitmap bitmap;

    Image(GrayscaleBitmap bitmap, int x, int y) {
      super(x, y);
      this.bitmap = bitmap;
    }

    public int height() {
      return bitmap.height;
    }
  }

  /** A printed line: its objects, its top and height in dots from the receipt's top. */
  public static class Line {
    public final List<LineObject> objects;
    public final int y;
    public final int height;
    public final boolean upsideDown;

    Line(List<LineObject> objects, int y, int height, boolean upsideDown) {
      this.objects = objects;
      this.y = y;
      this.height = height;
      this.upsideDown = upsideDown;
    }
  }

  /** Text or an image waiting in the line buffer. */
  private static class Run {
    final int mode;
    final TextProperties properties;
    final StringBuilder text = new StringBuilder();
    final GrayscaleBitmap image;

    Run(int mode, TextProperties properties, GrayscaleBitmap image) {
      this.mode = mode;
      this.properties = properties;
      this.image = image;
    }

    int width() {
      return image != null ? image.width : text.length() * properties.fontWidth * properties.scaleX;
    }

    int height() {
      return image != null ? image.height : properties.fontHeight * properties.scaleY;
    }
  }

  protected final int defaultLineWidth;
  private final int defaultLineSpacing;
  private final String manufacturer;
  private final String model;
  private final String version;
  private final Map<Integer, GrayscaleBitmap> nvBitmaps = new HashMap<>();

  private final List<Run> runs = new ArrayList<>();
  private int runsWidth;
  private int receiptHeight;
  private int font, scaleX, scaleY, align, lineSpacing;
  private boolean bold, underline, reverse, upsideDown;

  private InputStream in;
  private OutputStream out;

  /** The line width is in dots, the line spacing (the default of ESC 2) in dots, the resolution in dots per inch. */
  protected TillPrinter(int defaultLineWidth, int lineSpacing, int dpi, String manufacturer, String model, String version) {
    this.defaultLineWidth = defaultLineWidth;
    this.defaultLineSpacing = lineSpacing;
    this.manufacturer = manufacturer;
    this.model = model;
    this.version = version;
    logger.info("{} {} {}: {} dots at {} dpi", manufacturer, model, version, defaultLineWidth, dpi);
    reset();
  }

  protected abstract void addReceiptLine(Line line) throws IOException;

  protected abstract EnumSet<PrinterStatus> getPrinterStatus();

  protected abstract void openCashDrawer(int onTimeMillis, int offTimeMillis);

  /** Prints the receipt laid out since the last cut; its lines span receiptHeight dots. */
  protected abstract void printReceipt(CutMode cutMode, int receiptHeight) throws IOException;

  protected void storeNVBitmap(int id, GrayscaleBitmap bitmap) throws IOException {
    nvBitmaps.put(id, bitmap);
  }

  protected GrayscaleBitmap getNVBitmap(int id) throws IOException {
    return nvBitmaps.get(id);
  }

  /**
   * Executes the commands read until the end of the stream, writing answers to the other. A failed
   * command is logged and the next one is read.
   */
  public void process(InputStream commands, OutputStream answers) throws IOException {
    in = commands;
    out = answers;
    for (int b; (b = in.read()) >= 0; ) {
      try {
        command(b);
      } catch (IOException e) {
        logger.warn("Printer command {} failed: {}", b, e.getMessage());
      }
    }
  }

  private void command(int b) throws IOException {
    switch (b) {
      case LF -> printLine(lineSpacing);
      case CR -> {}
      case ESC -> esc(next());
      case GS -> gs(next());
      case FS -> fs(next());
      case DLE -> dle(next());
      default -> {
        if (b >= 0x20) addText((char) b);
        else logger.info("Skipped control code {}", b);
      }
    }
  }

  private void esc(int c) throws IOException {
    switch (c) {
      case '@' -> reset();
      case '!' -> {
        int n = next();
        font = n & 1;
        bold = (n & 0x08) != 0;
        scaleY = (n & 0x10) != 0 ? 2 : 1;
        scaleX = (n & 0x20) != 0 ? 2 : 1;
        underline = (n & 0x80) != 0;
      }
      case 'E' -> bold = (next() & 1) != 0;
      case '-' -> underline = (next() & 3) != 0;
      case 'M' -> font = next() & 1;
      case 'a' -> align = next() & 3;
      case '{' -> {
        // Only at the start of a line, as on a printer.
        int n = next();
        if (runs.isEmpty()) upsideDown = (n & 1) != 0;
      }
      case '2' -> lineSpacing = defaultLineSpacing;
      case '3' -> lineSpacing = next();
      case 'd' -> printLine(next() * lineSpacing);
      case 'J' -> printLine(next());
      case 'p' -> {
        next();
        int on = next();
        openCashDrawer(on * 2, next() * 2);
      }
      case ' ', 'G', 'R', 't' -> logger.info("Skipped ESC {} {}", (char) c, next());
      default -> logger.info("Skipped unknown command ESC {}", c);
    }
  }

  private void gs(int c) throws IOException {
    switch (c) {
      case '!' -> {
        int n = next();
        scaleX = (n >> 4 & 7) + 1;
        scaleY = (n & 7) + 1;
      }
      case 'B' -> reverse = (next() & 1) != 0;
      case 'v' -> {
        // GS v 0 m xL xH yL yH: a raster image, rows of bytes, the top bit leftmost
        next();
        int m = next(), widthBytes = word(), height = word();
        byte[] d = read(widthBytes * height);
        printImage(bitmap(widthBytes * 8, height, m, (x, y) -> d[y * widthBytes + x / 8] >> (7 - x % 8) & 1));
      }
      case 'V' -> {
        int m = next();
        int feed = m >= 65 ? next() : 0;
        if (!runs.isEmpty()) printLine(lineSpacing);
        receiptHeight += feed;
        if (receiptHeight > 0) printReceipt(((m >= 65 ? m + 1 : m) & 1) == 0 ? CutMode.FULL : CutMode.PARTIAL, receiptHeight);
        receiptHeight = 0;
      }
      case 'I' -> {
        int n = next();
        String id = n == 'A' ? version : n == 'B' ? manufacturer : n == 'C' ? model : null;
        if (id == null) {
          logger.info("Skipped GS I {}", n);
          return;
        }
        out.write(("_" + id + "\0").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
      }
      default -> logger.info("Skipped unknown command GS {}", c);
    }
  }

  private void fs(int c) throws IOException {
    switch (c) {
      case 'q' -> {
        // FS q n [xL xH yL yH d...]: n images of x * 8 by y * 8 dots, column by column, the top bit uppermost
        for (int i = 1, n = next(); i <= n; i++) {
          int widthBytes = word(), columnBytes = word();
          byte[] d = read(widthBytes * columnBytes * 8);
          storeNVBitmap(i, bitmap(widthBytes * 8, columnBytes * 8, 0, (x, y) -> d[x * columnBytes + y / 8] >> (7 - y % 8) & 1));
        }
      }
      case 'p' -> {
        int n = next(), m = next();
        GrayscaleBitmap b = getNVBitmap(n);
        if (b == null) logger.info("No NV image {}", n);
        else printImage(bitmap(b.width, b.height, m, (x, y) -> b.pixels[y * b.width + x]));
      }
      default -> logger.info("Skipped unknown command FS {}", c);
    }
  }

  private void dle(int c) throws IOException {
    int n = next();
    if (c != EOT || n < 1 || n > 4) {
      logger.info("Skipped unknown command DLE {} {}", c, n);
      return;
    }
    EnumSet<PrinterStatus> s = getPrinterStatus();
    boolean error = s.contains(PrinterStatus.HIGH_TEMPERATURE) || s.contains(PrinterStatus.RECOVERABLE_ERROR);
    int status = 0x12 | switch (n) {
      case 1 -> s.isEmpty() ? 0 : 0x08; // offline
      case 2 -> (s.contains(PrinterStatus.OUT_OF_PAPER) ? 0x20 : 0) | (error ? 0x40 : 0); // paper-end stop, error
      case 3 -> (s.contains(PrinterStatus.RECOVERABLE_ERROR) ? 0x08 : 0) | (s.contains(PrinterStatus.HIGH_TEMPERATURE) ? 0x40 : 0);
      default -> s.contains(PrinterStatus.OUT_OF_PAPER) ? 0x6c : 0; // paper near end and end
    };
    out.write(status);
    out.flush();
  }

  private void reset() {
    font = align = 0;
    scaleX = scaleY = 1;
    bold = underline = reverse = upsideDown = false;
    lineSpacing = defaultLineSpacing;
    runs.clear();
    runsWidth = 0;
  }

  private void addText(char c) throws IOException {
    int width = FONT_WIDTH[font] * scaleX;
    // A character that does not fit wraps the line.
    if (runsWidth + width > defaultLineWidth) printLine(lineSpacing);
    int mode = font | scaleX << 1 | scaleY << 5 | (bold ? 1 << 9 : 0) | (underline ? 1 << 10 : 0) | (reverse ? 1 << 11 : 0);
    Run last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
    if (last == null || last.mode != mode) {
      EnumSet<TextAttribute> attributes = EnumSet.noneOf(TextAttribute.class);
      if (bold) attributes.add(TextAttribute.BOLD);
      if (underline) attributes.add(TextAttribute.UNDERLINE);
      if (reverse) attributes.add(TextAttribute.REVERSE);
      runs.add(last = new Run(mode, new TextProperties(font, scaleX, scaleY, attributes), null));
    }
    last.text.append(c);
    runsWidth += width;
  }

  private void printImage(GrayscaleBitmap bitmap) throws IOException {
    runs.add(new Run(-1, null, bitmap));
    printLine(0);
  }

  /**
   * Lays out the line buffer, aligned and bottom-aligned, at the receipt's current height and feeds
   * the paper by the line's height or the given dots, whichever is more.
   */
  private void printLine(int feed) throws IOException {
    int height = 0, width = 0;
    for (Run run : runs) {
      height = Math.max(height, run.height());
      width += run.width();
    }
    int x = align == 1 ? (defaultLineWidth - width) / 2 : align == 2 ? defaultLineWidth - width : 0;
    int bottom = receiptHeight + height;
    List<LineObject> objects = new ArrayList<>();
    for (Run run : runs) {
      if (run.image != null) {
        objects.add(new Image(run.image, x, bottom));
      } else {
        objects.add(new Text(run.text.toString(), x, bottom - run.height() / 5, run.properties));
      }
      x += run.width();
    }
    if (!objects.isEmpty()) addReceiptLine(new Line(objects, receiptHeight, height, upsideDown));
    runs.clear();
    runsWidth = 0;
    receiptHeight += Math.max(height, feed);
  }

  /** A bitmap of the given dots, scaled by ESC/POS mode m: bit 0 doubles the width, bit 1 the height. */
  private static GrayscaleBitmap bitmap(int width, int height, int m, IntBinaryOperator dot) {
    int sx = (m & 1) + 1, sy = (m >> 1 & 1) + 1;
    byte[] pixels = new byte[width * sx * height * sy];
    for (int y = 0; y < height * sy; y++)
      for (int x = 0; x < width * sx; x++)
        if (dot.applyAsInt(x / sx, y / sy) != 0) pixels[y * width * sx + x] = (byte) 0xff;
    return new GrayscaleBitmap(width * sx, height * sy, pixels);
  }

  private int next() throws IOException {
    int b = in.read();
    if (b < 0) throw new EOFException("Command cut short");
    return b;
  }

  private int word() throws IOException {
    return next() | next() << 8;
  }

  private byte[] read(int length) throws IOException {
    byte[] data = in.readNBytes(length);
    if (data.length < length) throw new EOFException("Image cut short");
    return data;
  }
}
