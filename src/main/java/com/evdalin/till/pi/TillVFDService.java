/*
 * Emulates a two-line, 20-column customer display. Each write to the output stream applies its
 * bytes to a character grid under the service lock, copies both lines, and passes them to
 * updateDisplay outside the lock. The cursor row, the cursor column and a pending-escape flag
 * carry over between writes, so an ESC that ends one write applies to the first byte of the next.
 * The pipe sink created on open only backs the input stream; nothing here writes to it, so reads
 * block until closePort closes it and then return end of stream.
 */
package com.evdalin.till.pi;

import com.evdalin.util.Pipe;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A customer display of two lines of 20 characters, driven by the bytes the till writes: text
 * overwrites at the cursor and wraps from line 1 to line 2 (text past the end of line 2 is
 * dropped); CR, LF, BS (left), HT (right), HOM (0x0b), CLR/FF (0x0c) and ESC @ (initialise).
 */
public abstract class TillVFDService extends SerialService {
  private static final Logger logger = LoggerFactory.getLogger(TillVFDService.class);
  private static final int COLUMNS = 20;

  private final String manufacturer;
  private final String model;
  private final char[][] lines = new char[2][COLUMNS];
  private int row;
  /**
   * Ranges from 0 to COLUMNS; COLUMNS means the cursor is past the last cell, and put resolves
   * that on the next printable byte.
   */
  private int column;
  private boolean escape;
  private Pipe.Sink sink;

  private final OutputStream display = new OutputStream() {
    @Override
    public void write(int b) {
      write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] data, int off, int len) {
      String line1, line2;
      // The grid is changed and copied in one locked block, so the strings never mix two writes;
      // updateDisplay runs once per write, even when the write held only control bytes.
      synchronized (TillVFDService.this) {
        for (int i = off; i < off + len; i++) put(data[i] & 0xff);
        line1 = new String(lines[0]);
        line2 = new String(lines[1]);
      }
      updateDisplay(line1, line2);
    }
  };

  protected TillVFDService(String id, String name, String manufacturer, String model) {
    super(id, name, EnumSet.of(AbstractCommandHandler.Service.Hint.DISPLAY));
    this.manufacturer = manufacturer;
    this.model = model;
    clear();
  }

  /** Shows the display's two lines, each 20 characters long. */
  protected abstract void updateDisplay(String line1, String line2);

  private void clear() {
    for (char[] line : lines) Arrays.fill(line, ' ');
    row = column = 0;
  }

  private void put(int b) {
    // After ESC only '@' acts, by resetting the grid and cursor; any other following byte is
    // swallowed.
    if (escape) {
      escape = false;
      if (b == '@') clear();
      return;
    }
    switch (b) {
      case 0x08 -> column = Math.max(column - 1, 0);
      // HT can leave the column at 20, the same state as a full line, so the next character wraps
      // or is dropped.
      case 0x09 -> column = Math.min(column + 1, COLUMNS);
      case 0x0a -> row = 1;
      case 0x0b -> row = column = 0;
      case 0x0c -> clear();
      case 0x0d -> column = 0;
      case 0x1b -> escape = true;
      default -> {
        // Control bytes without a case of their own are ignored and move nothing.
        if (b < 0x20) return;
        if (column == COLUMNS) {
          if (row == 1) return;
          row = 1;
          column = 0;
        }
        // Byte values 0x20 to 0xff become the char with the same code, the ISO-8859-1 mapping.
        lines[row][column++] = (char) b;
      }
    }
  }

  @Override
  protected synchronized void openPort(int baudRate, String config, int timeoutMillis) {
    // Each open makes a fresh sink, so streams from an earlier open keep the old, closed one.
    sink = new Pipe.Sink();
    logger.info("{} opened: {} {} display, {} lines of {}", this, manufacturer, model, lines.length, COLUMNS);
  }

  @Override
  public synchronized void closePort() {
    // Closing makes every Source built on this sink return -1 once it is drained.
    sink.close();
    sink = null;
  }

  @Override
  protected synchronized boolean isPortOpen() {
    return sink != null;
  }

  @Override
  protected synchronized InputStream getInputStream() {
    return new Pipe.Source(sink);
  }

  @Override
  protected OutputStream getOutputStream() {
    // Not synchronized because the stream object is fixed; its write takes the lock itself.
    return display;
  }
}
