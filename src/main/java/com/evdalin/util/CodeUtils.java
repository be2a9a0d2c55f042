package com.evdalin.util;

import java.util.Locale;

/**
 * Wire names of enum constants: lower case with '-' for '_' (PURCHASE_REVERSAL is
 * "purchase-reversal").
 */
public abstract class CodeUtils {
  public static String enumToString(Enum<?> value) {
    return value.name().toLowerCase(Locale.ROOT).replace('_', '-');
  }

  public static <E extends Enum<E>> E stringToEnum(Class<E> type, String value) {
    return Enum.valueOf(type, value.toUpperCase(Locale.ROOT).replace('-', '_'));
  }
}
