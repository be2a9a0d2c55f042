// Stand-in for the UsbSerial library's FTDI id table (com.felhr.deviceids): a few FTDI chips.
package com.felhr.deviceids;

import java.util.Set;

public class FTDISioIds {
  // vendor << 16 | product: FT232R/FT245R, FT2232, FT4232H, FT232H, FT-X
  private static final Set<Integer> ids = Set.of(0x04036001, 0x04036010, 0x04036011, 0x04036014, 0x04036015);

  public static boolean isDeviceSupported(int vendorId, int productId) {
    return ids.contains(vendorId << 16 | productId);
  }
}
