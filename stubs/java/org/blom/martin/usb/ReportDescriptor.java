// Stand-in for the HID report descriptor parser library (org.blom.martin.usb): parses a HID report
// descriptor into its controls and walks the fields of one report with their bit offsets.
package org.blom.martin.usb;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class ReportDescriptor {
  /** A collection; usage is its full usage (page << 16 | id). */
  public static class Collection {
    public final Collection parent;
    public final int type, usage;

    Collection(Collection parent, int type, int usage) {
      this.parent = parent;
      this.type = type;
      this.usage = usage;
    }
  }

  /** One Input, Output or Feature item: reportCount fields of reportSize bits. */
  public static class Control {
    public enum Type {INPUT, OUTPUT, FEATURE}

    public final Type type;
    public final int reportSize, logicalMinimum;
    final int reportId, reportCount, flags, usageMinimum, usageMaximum;
    final int[] usages;
    final Collection collection;

    Control(Type type, int flags, int[] globals, List<Integer> usages, int usageMinimum, int usageMaximum, Collection collection) {
      this.type = type;
      this.flags = flags;
      this.logicalMinimum = globals[1];
      this.reportSize = globals[7];
      this.reportId = globals[8];
      this.reportCount = globals[9];
      this.usages = usages.stream().mapToInt(Integer::intValue).toArray();
      // A usage list gives an array its first and last usage as the range
      this.usageMinimum = this.usages.length > 0 ? this.usages[0] : usageMinimum;
      this.usageMaximum = this.usages.length > 0 ? this.usages[this.usages.length - 1] : usageMaximum;
      this.collection = collection;
    }

    /** The usage of field i of a variable item; the last usage serves the remaining fields. */
    int usage(int i) {
      return usages.length > 0 ? usages[Math.min(i, usages.length - 1)] : Math.min(usageMinimum + i, usageMaximum);
    }
  }

  /** Called by evaluate for each collection and control of the report, then for each field. */
  public interface Evaluator {
    /** Entering a collection; false skips its controls. */
    boolean collection(Collection collection);

    /** A control of the report; false skips its fields. */
    boolean control(Control control);

    /** One array field: it holds an index into the usage range. */
    void array(Control control, int usageMinimum, int usageMaximum, int dataBitOffset);

    /** One variable field with its usage. */
    void variable(Control control, int[] usage, int dataBitOffset);

    /** A constant (padding) control. */
    void constant(Control control, int dataBitOffset);
  }

  private final List<Control> controls = new ArrayList<>();

  public ReportDescriptor(byte[] descriptor) {
    // Global items by tag: usage page, logical min/max, physical min/max, unit exponent, unit,
    // report size, report id, report count
    int[] globals = new int[10];
    Deque<int[]> stack = new ArrayDeque<>();
    List<Integer> usages = new ArrayList<>();
    int usageMinimum = 1, usageMaximum = 0;
    Collection collection = null;

    for (int i = 0; i < descriptor.length; ) {
      int prefix = descriptor[i++] & 0xFF;
      if (prefix == 0xFE) { // long item: size, tag, data
        i += 2 + (descriptor[i] & 0xFF);
        continue;
      }
      int size = (prefix & 3) == 3 ? 4 : prefix & 3, value = 0, tag = prefix >> 4;
      for (int k = 0; k < size; k++) value |= (descriptor[i + k] & 0xFF) << 8 * k;
      int signed = size == 0 || size == 4 ? value : value << 32 - 8 * size >> 32 - 8 * size;
      i += size;

      switch ((prefix >> 2) & 3) {
        case 0 -> { // main
          switch (tag) {
            case 0x8 -> controls.add(new Control(Control.Type.INPUT, value, globals, usages, usageMinimum, usageMaximum, collection));
            case 0x9 -> controls.add(new Control(Control.Type.OUTPUT, value, globals, usages, usageMinimum, usageMaximum, collection));
            case 0xB -> controls.add(new Control(Control.Type.FEATURE, value, globals, usages, usageMinimum, usageMaximum, collection));
            case 0xA -> collection = new Collection(collection, value, usages.isEmpty() ? 0 : usages.get(0));
            case 0xC -> collection = collection.parent;
            default -> {}
          }
          usages.clear();
          usageMinimum = 1;
          usageMaximum = 0;
        }
        case 1 -> { // global
          if (tag == 0xA) stack.push(globals.clone());
          else if (tag == 0xB) globals = stack.pop();
          else if (tag < 10) globals[tag] = tag >= 1 && tag <= 5 ? signed : value;
        }
        case 2 -> { // local: a 4-byte usage carries its page
          int usage = size == 4 ? value : globals[0] << 16 | value;
          if (tag == 0) usages.add(usage);
          else if (tag == 1) usageMinimum = usage;
          else if (tag == 2) usageMaximum = usage;
        }
        default -> {}
      }
    }
  }

  /** Whether any control declares a report ID, so that each report starts with its number. */
  public boolean usesReportIds() {
    return controls.stream().anyMatch(control -> control.reportId != 0);
  }

  /** The full usages (page << 16 | id) of the controls of that type. */
  public Set<Integer> usageSet(Control.Type type) {
    Set<Integer> set = new HashSet<>();
    for (Control control : controls) {
      if (control.type != type) continue;
      for (int usage : control.usages) set.add(usage);
      if (control.usages.length == 0)
        for (long usage = control.usageMinimum & 0xFFFFFFFFL; usage <= (control.usageMaximum & 0xFFFFFFFFL); usage++) set.add((int) usage);
    }
    return set;
  }

  /** Walks the controls of report reportNumber of that type in order, with the bit offsets of their fields. */
  public void evaluate(int reportNumber, Control.Type type, Evaluator evaluator) {
    Map<Collection, Boolean> entered = new HashMap<>();
    int offset = 0;
    for (Control control : controls) {
      if (control.type != type || control.reportId != reportNumber) continue;
      int bit = offset;
      offset += control.reportSize * control.reportCount;
      if (!enter(control.collection, evaluator, entered) || !evaluator.control(control)) continue;
      if ((control.flags & 1) != 0) {
        evaluator.constant(control, bit);
      } else {
        for (int i = 0; i < control.reportCount; i++, bit += control.reportSize)
          if ((control.flags & 2) == 0) evaluator.array(control, control.usageMinimum, control.usageMaximum, bit);
          else evaluator.variable(control, new int[]{control.usage(i)}, bit);
      }
    }
  }

  private static boolean enter(Collection collection, Evaluator evaluator, Map<Collection, Boolean> entered) {
    if (collection == null) return true;
    Boolean result = entered.get(collection);
    if (result == null) entered.put(collection, result = enter(collection.parent, evaluator, entered) && evaluator.collection(collection));
    return result;
  }

  /** The little-endian bit field of size bits (up to 32) at bitOffset, sign-extended if signed. */
  public static int peek(byte[] data, int bitOffset, int size, boolean signed) {
    if (bitOffset + size > data.length * 8)
      throw new NoSuchElementException(String.format("Bits %d-%d beyond %d bytes", bitOffset, bitOffset + size - 1, data.length));
    long value = 0;
    for (int i = bitOffset + size - 1; i >= bitOffset; i--) value = value << 1 | (data[i >> 3] >> (i & 7) & 1);
    return (int) (signed ? value << 64 - size >> 64 - size : value);
  }
}
