/*
 * Unbounded in-memory pipe: the Sink holds a queue of copied chunks and does all the locking and
 * waiting, while each Source only forwards reads to its Sink. Writers append and wake waiting
 * readers; readers wait on the sink's monitor until a chunk arrives or the pipe is closed, then
 * drain what is left before seeing end of stream. Closing either end closes the sink.
 */
package com.evdalin.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * An in-memory pipe: bytes written to the Sink are read from its Source. Reads block until data
 * arrives or either end is closed; neither end blocks a writer.
 */
public abstract class Pipe {
  public static class Sink extends OutputStream {
    /**
     * Chunks are copied on write, so a caller may reuse its buffer as soon as write returns.
     */
    private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    /**
     * Bytes already read from the head chunk.
     */
    private int offset;
    private boolean closed;

    @Override
    public void write(int b) throws IOException {
      write(new byte[]{(byte) b});
    }

    @Override
    public synchronized void write(byte[] data, int off, int len) throws IOException {
      // Writes after close fail, while reads still drain what was queued.
      if (closed) throw new IOException("Pipe closed");
      if (len > 0) {
        byte[] chunk = new byte[len];
        System.arraycopy(data, off, chunk, 0, len);
        chunks.add(chunk);
        notifyAll();
      }
    }

    @Override
    public synchronized void close() {
      closed = true;
      notifyAll();
    }

    /**
     * Returns -1 only when the pipe is closed and the queue is empty.
     */
    private synchronized int read(byte[] data, int off, int len) throws IOException {
      try {
        while (chunks.isEmpty() && !closed) wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // The interrupt flag is set again before the exception so callers further up still see it.
        throw new java.io.InterruptedIOException();
      }
      if (chunks.isEmpty()) return -1;
      byte[] chunk = chunks.peek();
      // A read never spans chunks: with queued chunks of 3 and 5 bytes, a 10-byte read returns 3.
      int n = Math.min(len, chunk.length - offset);
      System.arraycopy(chunk, offset, data, off, n);
      if ((offset += n) == chunk.length) {
        chunks.remove();
        offset = 0;
      }
      return n;
    }

    private synchronized int available() {
      return chunks.isEmpty() ? 0 : chunks.peek().length - offset;
    }
  }

  public static class Source extends InputStream {
    private final Sink sink;

    public Source(Sink sink) {
      this.sink = sink;
    }

    @Override
    public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] data, int off, int len) throws IOException {
      // A zero-length read returns 0 at once instead of waiting.
      return len == 0 ? 0 : sink.read(data, off, len);
    }

    @Override
    public int available() {
      return sink.available();
    }

    @Override
    public void close() {
      sink.close();
    }
  }
}
