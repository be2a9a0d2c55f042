package com.evdalin.till.pi;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An OutputStream that hands every write on as one whole chunk to write(byte[]).
 */
public abstract class ChunkedOutputStream extends OutputStream {
  @Override
  public abstract void write(byte[] buffer) throws IOException;

  @Override
  public void write(int b) throws IOException {
    write(new byte[]{(byte) b});
  }

  @Override
  public void write(byte[] buffer, int off, int len) throws IOException {
    write(off == 0 && len == buffer.length ? buffer : Arrays.copyOfRange(buffer, off, off + len));
  }
}
