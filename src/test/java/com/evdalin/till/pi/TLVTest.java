/*
 * Checks that a nested TLV holding strings, numbers, decimals, flags and raw bytes encodes and
 * reads back unchanged, and how missing fields, end of stream and unknown tags fail. Also checks
 * that CodeUtils maps enum names to lower case with dashes and back, and rejects unknown names.
 */
package com.evdalin.till.pi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.evdalin.util.CodeUtils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class TLVTest {
  @Test
  public void structuresRoundTripThroughTheWire() throws IOException {
    // Values sit at edges: a non-ASCII character in a string, -129 just outside the signed byte
    // range, Long.MIN_VALUE, and the bytes 0 and 0xff.
    TLV message = new TLV(TLV.Tag.TILL_HID_EVENTS,
        new TLV(TLV.Tag.TILL_SERVICE_ID, "scanner \u20ac"),
        new TLV(TLV.Tag.TILL_HID_EVENT, new TLV(TLV.Tag.TILL_HID_USAGE, 0x008c00feL), new TLV(TLV.Tag.TILL_HID_VALUE, -129)),
        new TLV(TLV.Tag.TILL_TERM_TX_AMOUNT, 12.5),
        new TLV(TLV.Tag.TILL_EXCLUSIVE, true),
        new TLV(TLV.Tag.TILL_REQUEST_ID, Long.MIN_VALUE),
        new TLV(TLV.Tag.TILL_DATA, new byte[]{0, (byte) 0xff}));
    // The stream holds exactly one message, so the second read below meets the end of the stream.
    ByteArrayInputStream in = new ByteArrayInputStream(message.encode());

    TLV read = TLV.read(in);
    assertEquals(TLV.Tag.TILL_HID_EVENTS, read.tag());
    List<TLV> children = read.children();
    assertEquals("scanner \u20ac", children.get(0).stringValue());
    TLV event = read.get(TLV.Tag.TILL_HID_EVENT);
    assertEquals(0x008c00feL, event.get(TLV.Tag.TILL_HID_USAGE).numValue());
    assertEquals(-129, event.get(TLV.Tag.TILL_HID_VALUE).numValue());
    assertEquals(12.5, read.get(TLV.Tag.TILL_TERM_TX_AMOUNT).decimalValue(), 0);
    assertEquals(true, read.get(TLV.Tag.TILL_EXCLUSIVE).flagValue());
    assertEquals(Long.MIN_VALUE, read.get(TLV.Tag.TILL_REQUEST_ID).numValue());
    assertArrayEquals(new byte[]{0, (byte) 0xff}, read.get(TLV.Tag.TILL_DATA).value());

    // Missing fields, the end of the stream and unknown tags
    assertNull(read.find(TLV.Tag.TILL_SERIAL));
    // find returns null for an absent tag, while get throws IOException.
    assertThrows(IOException.class, () -> read.get(TLV.Tag.TILL_SERIAL));
    assertThrows(EOFException.class, () -> TLV.read(in));
    // A header with an unknown tag is rejected with IOException.
    assertThrows(IOException.class, () -> TLV.read(new ByteArrayInputStream(new byte[]{(byte) 0xff, (byte) 0xff, 0, 0, 0, 0})));
  }

  @Test
  public void enumsTravelAsLowerCaseWithDashes() {
    assertEquals("signature-not-obtained", CodeUtils.enumToString(Wire.SIGNATURE_NOT_OBTAINED));
    assertEquals("purchase-reversal", CodeUtils.enumToString(TerminalService.Receipt.TransactionType.PURCHASE_REVERSAL));
    assertEquals(TerminalService.Receipt.VerificationMethod.CVM_NOT_REQUIRED,
        CodeUtils.stringToEnum(TerminalService.Receipt.VerificationMethod.class, "cvm-not-required"));
    // An unknown name fails with the IllegalArgumentException of Enum.valueOf.
    assertThrows(IllegalArgumentException.class, () -> CodeUtils.stringToEnum(AbstractCommandHandler.Type.class, "fax"));
  }

  /**
   * A private enum shows the mapping works for any enum type.
   */
  private enum Wire {SIGNATURE_NOT_OBTAINED}
}
