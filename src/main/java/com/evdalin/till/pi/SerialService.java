/*
 * Bridges a byte-stream port to the till. Opening the service opens the port with the settings
 * last given to setPortParameters (by default 9600 and "8N1"), then starts a thread that forwards
 * every chunk read from the port as a TILL_SERIAL_DATA report. TILL_SERIAL_WRITE requests write
 * their data to the port, and other requests go to the base handling. Closing closes the port and
 * interrupts the reader thread.
 */
package com.evdalin.till.pi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A byte-stream service (serial port, printer, display): the till's writes go to the port's
 * output stream, and what the port sends back reaches the till as serial data.
 */
public abstract class SerialService extends AbstractCommandHandler.Service {
  private static final Logger logger = LoggerFactory.getLogger(SerialService.class);

  private int baudRate = 9600;
  private String config = "8N1";
  private Thread reader;

  protected SerialService(String id, String name, EnumSet<AbstractCommandHandler.Service.Hint> hint) {
    super(id, name, hint);
  }

  @Override
  public String type() {
    return "serial";
  }

  /** The port settings for the next open: baud rate and "<data bits><parity><stop bits>". */
  public synchronized void setPortParameters(int baudRate, String config) {
    this.baudRate = baudRate;
    this.config = config;
  }

  protected abstract void openPort(int baudRate, String config, int timeoutMillis) throws IOException;

  public abstract void closePort() throws IOException;

  protected abstract boolean isPortOpen();

  protected abstract InputStream getInputStream();

  protected abstract OutputStream getOutputStream();

  @Override
  public void open(AbstractCommandHandler commandHandler) throws IOException {
    super.open(commandHandler);
    InputStream in;
    synchronized (this) {
      // Holding the lock reads the baud rate and config as one pair, even if setPortParameters
      // runs at the same time.
      openPort(baudRate, config, 5000);
      in = getInputStream();
    }
    Thread thread = new Thread(() -> {
      byte[] buffer = new byte[4096];
      try {
        // The loop ends when read returns -1. Empty reads are skipped, and copyOf sends only the n
        // bytes read, e.g. 12 bytes rather than the whole 4096-byte buffer.
        for (int n; (n = in.read(buffer)) >= 0; )
          if (n > 0) report(TLV.Tag.TILL_SERIAL_DATA, new TLV(TLV.Tag.TILL_DATA, Arrays.copyOf(buffer, n)));
      } catch (IOException e) {
        // Also reached when report fails because the service has closed, or when the port closes
        // under a blocking read.
        logger.info("{} reader ended: {}", this, e.getMessage());
      }
    }, id() + " reader");
    synchronized (this) {
      reader = thread;
    }
    thread.start();
  }

  @Override
  public void close() throws IOException {
    Thread thread;
    synchronized (this) {
      thread = reader;
      reader = null;
    }
    try {
      // The port is closed before the thread is interrupted, since closing the port is what ends a
      // read that is blocked.
      if (isPortOpen()) closePort();
    } finally {
      if (thread != null) thread.interrupt();
      super.close();
    }
  }

  @Override
  protected TLV handle(TLV request) throws IOException {
    // Only writes are handled here, and anything else gets UNSUPPORTED_OPERATION.
    if (request.tag() != TLV.Tag.TILL_SERIAL_WRITE) return super.handle(request);
    if (!isPortOpen()) throw new AbstractCommandHandler.CommandException(AbstractCommandHandler.CommandError.SERVICE_NOT_OPEN, id() + " port is closed");
    OutputStream out = getOutputStream();
    out.write(request.get(TLV.Tag.TILL_DATA).value());
    out.flush();
    return null;
  }
}
