// Stand-in for the UsbSerial library's Prolific id table (com.felhr.deviceids): a few PL2303 chips.
package com.felhr.deviceids;

import java.util.Set;

public class PL2303Ids {
  // vendor << 16 | product: PL2303, PL2303GC, PL2303GT
  private static final Set<Integer> ids = Set.of(0x067b2303, 0x067b23a3, 0x067b23c3);

  public static boolean isDeviceSupported(int vendorId, int productId) {
    return ids.contains(vendorId << 16 | productId);
  }
}
