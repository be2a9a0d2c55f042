package com.evdalin.till.pi;

import com.evdalin.util.Pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A receipt printer as a byte-stream service: opening it creates a TillPrinter that runs the till's
 * bytes on its own thread; its answers go back to the till.
 */
public abstract class TillPrinterService extends SerialService {
  private static final Logger logger = LoggerFactory.getLogger(TillPrinterService.class);

  private Pipe.Sink commands;
  private Pipe.Sink answers;

  protected TillPrinterService(String id, String name) {
    super(id, name, EnumSet.of(Hint.PRINTER));
  }

  protected abstract TillPrinter createTillPrinter() throws IOException;

  @Override
  protected synchronized void openPort(int baudRate, String config, int timeoutMillis) throws IOException {
    TillPrinter printer = createTillPrinter();
    Pipe.Sink in = new Pipe.Sink(), out = new Pipe.Sink();
    new Thread(() -> {
      // The end of the commands (closePort) ends the printer, and its end ends the answers.
      try (out) {
        printer.process(new Pipe.Source(in), out);
      } catch (IOException e) {
        logger.warn("{} printer ended: {}", this, e.getMessage());
      }
    }, id() + " printer").start();
    commands = in;
    answers = out;
  }

  @Override
  public synchronized void closePort() {
    commands.close();
    commands = null;
  }

  @Override
  protected synchronized boolean isPortOpen() {
    return commands != null;
  }

  @Override
  protected synchronized InputStream getInputStream() {
    return new Pipe.Source(answers);
  }

  @Override
  protected synchronized OutputStream getOutputStream() {
    return commands;
  }
}
