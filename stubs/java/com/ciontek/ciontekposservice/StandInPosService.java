// Stand-in for the Ciontek device service ("posmanager"): prints into a list of bitmaps, with a settable status.
package com.ciontek.ciontekposservice;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StandInPosService extends ICiontekPosService.Stub {
  /** The printed bitmaps, oldest first. */
  public final List<Bitmap> printed = new ArrayList<>();
  private final List<Bitmap> pending = new ArrayList<>();
  private final String deviceId;
  private volatile int status;

  public StandInPosService(String deviceId) {
    this.deviceId = deviceId;
  }

  /** The code the printer reports: 0 ready, -1 out of paper, -2 overheated, ... */
  public void setStatus(int status) {
    this.status = status;
  }

  @Override
  public int Lib_PrnInit() {
    return 0;
  }

  @Override
  public int Lib_PrnCheckStatus() {
    return status;
  }

  @Override
  public synchronized int Lib_PrnBmp(Bitmap bitmap) {
    pending.add(bitmap.copy(bitmap.getConfig(), false));
    return 0;
  }

  /** Prints the bitmaps given since the last start, unless the printer is in error. */
  @Override
  public synchronized int Lib_PrnStart() {
    if (status == 0) printed.addAll(pending);
    pending.clear();
    notifyAll();
    return status;
  }

  /** Waits up to the given time for the n-th printed bitmap (from 0); null if none came. */
  public synchronized Bitmap printed(int n, long timeoutMillis) throws InterruptedException {
    for (long end = System.currentTimeMillis() + timeoutMillis; printed.size() <= n && System.currentTimeMillis() < end; )
      wait(Math.max(1, end - System.currentTimeMillis()));
    return printed.size() > n ? printed.get(n) : null;
  }

  /** Saves a bitmap as a PNG file. */
  public static void savePng(Bitmap bitmap, File file) throws IOException {
    try (OutputStream out = new FileOutputStream(file)) {
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG encoding failed");
    }
  }

  @Override
  public String getDeviceId() {
    return deviceId;
  }
}
