// Stand-in for the UsbSerial library's Silicon Labs id table (com.felhr.deviceids): a few CP210x chips.
package com.felhr.deviceids;

import java.util.Set;

public class CP210xIds {
  // vendor << 16 | product: CP2102/CP2109, CP2105, CP2108
  private static final Set<Integer> ids = Set.of(0x10c4ea60, 0x10c4ea70, 0x10c4ea71);

  public static boolean isDeviceSupported(int vendorId, int productId) {
    return ids.contains(vendorId << 16 | productId);
  }
}
