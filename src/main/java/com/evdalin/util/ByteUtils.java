/*
 * Converts between bytes and lowercase hex text, two digits per byte, high nibble first.
 */
package com.evdalin.util;

public abstract class ByteUtils {
  public static String binToHex(byte[] data) {
    StringBuilder sb = new StringBuilder(data.length * 2);
    for (byte b : data)
      sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
    return sb.toString();
  }

  public static byte[] hexToBin(String hex) {
    // An odd final character is ignored because the length is halved downwards; a non-hex pair
    // throws NumberFormatException.
    byte[] data = new byte[hex.length() / 2];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return data;
  }
}
