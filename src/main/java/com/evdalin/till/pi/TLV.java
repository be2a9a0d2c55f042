/*
 * Builds protocol items from typed values and turns them back: each constructor converts its value
 * to bytes once, and the accessors decode those bytes again when asked. write and encode put out a
 * 2-byte tag code, a 4-byte length and the value, all big-endian through DataOutputStream, and
 * read parses exactly that layout back, resolving the code through Tag.fromCode. A structure's
 * value is the concatenation of its children's encodings, so children() runs read over the value
 * until it is used up, and find and get search that freshly decoded list.
 */
package com.evdalin.till.pi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A tag-length-value item of the peripheral-interface protocol: a 16-bit tag, a 32-bit length and
 * the value. Numbers are big-endian two's complement in as few bytes as they need, strings UTF-8,
 * flags the numbers 0 and 1, amounts decimal strings, and a structure is the concatenation of its
 * child TLVs.
 */
public final class TLV {
  public enum Tag {
    // Framing: every request carries an id, answered by a reply or an error with the same id
    TILL_REQUEST_ID(0x0001),
    TILL_REPLY(0x0002),
    TILL_ERROR(0x0003),
    TILL_ERROR_CODE(0x0004),
    TILL_MESSAGE(0x0005),

    // Requests from the till
    TILL_OPEN(0x0100),
    TILL_CLOSE(0x0101),
    TILL_LIST_SERVICES(0x0102),
    TILL_SERVICE_OPEN(0x0103),
    TILL_SERVICE_CLOSE(0x0104),
    TILL_SERIAL_WRITE(0x0105),
    TILL_TERM_START(0x0106),
    TILL_TERM_CANCEL(0x0107),
    TILL_TERM_GET_PROP(0x0108),
    TILL_TERM_SET_PROP(0x0109),

    // Device and services
    TILL_SERIAL(0x0200),
    TILL_EXCLUSIVE(0x0201),
    TILL_DEVICE_ID(0x0202),
    TILL_DEVICE_NAME(0x0203),
    TILL_DEVICE_TYPE(0x0204),
    TILL_DEVICE_MODEL(0x0205),
    TILL_DEVICE_VERSION(0x0206),
    TILL_SERVICE(0x0207),
    TILL_SERVICE_ID(0x0208),
    TILL_SERVICE_NAME(0x0209),
    TILL_SERVICE_TYPE(0x020a),
    TILL_SERVICE_HINT(0x020b),
    TILL_SERIAL_BAUD_RATE(0x020c),
    TILL_SERIAL_CONFIG(0x020d),
    TILL_DATA(0x020e),

    // Reports from the device
    TILL_SERIAL_DATA(0x0300),
    TILL_HID_EVENTS(0x0301),
    TILL_HID_EVENT(0x0302),
    TILL_HID_USAGE(0x0303),
    TILL_HID_VALUE(0x0304),
    TILL_HID_ERROR(0x0305),

    // Terminal transactions
    TILL_TERM_OPTIONS(0x0400),
    TILL_TERM_COMMAND(0x0401),
    TILL_TERM_SEND_RECEIPT(0x0402),
    TILL_TERM_CURRENCY_CODE(0x0403),
    TILL_TERM_CURRENCY_EXPONENT(0x0404),
    TILL_TERM_TX_AMOUNT(0x0405),
    TILL_TERM_CB_AMOUNT(0x0406),
    TILL_TERM_VAT_AMOUNT(0x0407),
    TILL_TERM_EXTRA_AMOUNT(0x0408),
    TILL_TERM_ORIG_TX_REF(0x0409),
    TILL_TERM_REQUEST_ID(0x040a),
    TILL_TERM_BEGIN(0x0410),
    TILL_TERM_MAY_CANCEL(0x0411),
    TILL_TERM_DIALOG(0x0412),
    TILL_TERM_MESSAGE(0x0413),
    TILL_TERM_OUTCOME(0x0414),
    TILL_TERM_END(0x0415),
    TILL_TERM_SUCCESS(0x0416),
    TILL_TERM_PROP_TAG(0x0417),
    TILL_TERM_CUSTOMER_DIALOG(0x0418),
    TILL_TERM_TRANSACTION_OUTCOME(0x0419),
    TILL_TERM_VW_CLIENT(0x0420),
    TILL_TERM_VW_SECRET(0x0421),
    TILL_TERM_VW_FEE_RATE(0x0422),

    // Card receipts
    TILL_CARD_RECEIPT(0x0500),
    TILL_CARD_RECEIPT_TRANSACTION_TYPE(0x0501),
    TILL_CARD_RECEIPT_MERCHANT_COPY(0x0502),
    TILL_CARD_RECEIPT_CUSTOMER_COPY(0x0503),
    TILL_CARD_RECEIPT_CURRENCY_CODE(0x0504),
    TILL_CARD_RECEIPT_CURRENCY_EXPONENT(0x0505),
    TILL_CARD_RECEIPT_TX_AMOUNT(0x0506),
    TILL_CARD_RECEIPT_CB_AMOUNT(0x0507),
    TILL_CARD_RECEIPT_EXTRA_AMOUNT(0x0508),
    TILL_CARD_RECEIPT_STATUS(0x0509),
    TILL_CARD_RECEIPT_STATUS_MESSAGE(0x050a),
    TILL_CARD_RECEIPT_ACQUIRERS_REF_NO(0x050b),
    TILL_CARD_RECEIPT_BANK_AGENT_NAME(0x050c),
    TILL_CARD_RECEIPT_BATCH_ID(0x050d),
    TILL_CARD_RECEIPT_PAN(0x050e),
    TILL_CARD_RECEIPT_CARD_APP(0x050f),
    TILL_CARD_RECEIPT_CARD_HOLDER(0x0510),
    TILL_CARD_RECEIPT_REQUEST_ID(0x0511),
    TILL_CARD_RECEIPT_TRANSACTION_REFERENCE(0x0512),
    TILL_CARD_RECEIPT_TRANSMISSION_ID(0x0513),
    TILL_CARD_RECEIPT_TRANSACTION_ID(0x0514),
    TILL_CARD_RECEIPT_TRANSACTION_DATE(0x0515),
    TILL_CARD_RECEIPT_AID(0x0516),
    TILL_CARD_RECEIPT_ENTRY_MODE(0x0517),
    TILL_CARD_RECEIPT_TERMINAL_ID(0x0518),
    TILL_CARD_RECEIPT_AUTH_APPROVAL_CODE(0x0519),
    TILL_CARD_RECEIPT_CARD_HOLDER_SIGNATURE(0x051a),
    TILL_CARD_RECEIPT_AUTH_CHANNEL(0x051b),
    TILL_CARD_RECEIPT_AUTH_RESPONDER(0x051c),
    TILL_CARD_RECEIPT_AUTH_RESPONSE_CODE(0x051d),
    TILL_CARD_RECEIPT_VERIFICATION_METHOD(0x051e);

    public final int code;

    Tag(int code) {
      this.code = code;
    }

    /**
     * Scans the constants in turn; a code not listed, such as 0x0600, is an IOException, so read
     * refuses a whole item whose tag this side does not know.
     */
    public static Tag fromCode(int code) throws IOException {
      for (Tag tag : values())
        if (tag.code == code) return tag;
      throw new IOException(String.format("Unknown TLV tag %04x", code));
    }
  }

  private final Tag tag;
  private final byte[] value;

  /**
   * The array is stored as given; every typed constructor below funnels into this one, and value()
   * hands out copies.
   */
  public TLV(Tag tag, byte[] value) {
    this.tag = tag;
    this.value = value;
  }

  public TLV(Tag tag, String value) {
    this(tag, value.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * BigInteger gives the shortest two's-complement bytes: 0 is {0x00}, 255 is {0x00, 0xff} because
   * a lone 0xff would read back as -1, and -1 is {0xff}.
   */
  public TLV(Tag tag, long value) {
    this(tag, BigInteger.valueOf(value).toByteArray());
  }

  public TLV(Tag tag, boolean value) {
    this(tag, value ? 1 : 0);
  }

  /**
   * BigDecimal.valueOf goes through Double.toString, so 12.5 becomes the text 12.5 and 100 becomes
   * 100.0, and toPlainString keeps exponent notation out of the text.
   */
  public TLV(Tag tag, double value) {
    this(tag, BigDecimal.valueOf(value).toPlainString());
  }

  public TLV(Tag tag, List<TLV> children) {
    this(tag, encode(children));
  }

  public TLV(Tag tag, TLV... children) {
    this(tag, List.of(children));
  }

  public Tag tag() {
    return tag;
  }

  public byte[] value() {
    return value.clone();
  }

  public String stringValue() {
    return new String(value, StandardCharsets.UTF_8);
  }

  public long numValue() {
    // An empty value is read as 0 because BigInteger rejects an empty array; a value longer than
    // eight bytes keeps only its low 64 bits.
    return value.length == 0 ? 0 : new BigInteger(value).longValue();
  }

  public boolean flagValue() {
    return numValue() != 0;
  }

  public double decimalValue() {
    // A value that is not a decimal string throws NumberFormatException, not IOException.
    return new BigDecimal(stringValue()).doubleValue();
  }

  /** The child TLVs of a structure. */
  public List<TLV> children() throws IOException {
    List<TLV> children = new ArrayList<>();
    // Each call decodes the value again; available() on the byte array stream is the count of
    // unread bytes, and a child cut short ends in EOFException.
    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(value));
    while (in.available() > 0) children.add(read(in));
    return children;
  }

  /** The first child with the tag, or null. */
  public TLV find(Tag tag) throws IOException {
    // Since children() parses the whole structure each time, every find or get on a structure
    // decodes all of it again.
    for (TLV child : children())
      if (child.tag == tag) return child;
    return null;
  }

  /** The first child with the tag; a missing one is a protocol error. */
  public TLV get(Tag tag) throws IOException {
    TLV child = find(tag);
    // The message names both tags, for example Missing TILL_TERM_COMMAND in TILL_TERM_OPTIONS.
    if (child == null) throw new IOException("Missing " + tag + " in " + this.tag);
    return child;
  }

  public void write(OutputStream out) throws IOException {
    DataOutputStream data = new DataOutputStream(out);
    // writeShort keeps the low 16 bits of the code, which holds every tag here since the highest
    // code is 0x051e.
    data.writeShort(tag.code);
    data.writeInt(value.length);
    data.write(value);
  }

  /**
   * Writing to a ByteArrayOutputStream does not fail, so the checked exception is rethrown
   * unchecked rather than declared.
   */
  public byte[] encode() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      write(out);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out.toByteArray();
  }

  /** Reads one TLV; at the end of the stream before its first byte it throws EOFException. */
  public static TLV read(InputStream in) throws IOException {
    DataInputStream data = new DataInputStream(in);
    // The unsigned read keeps codes of 0x8000 and above positive before they are looked up.
    Tag tag = Tag.fromCode(data.readUnsignedShort());
    int length = data.readInt();
    // A length with its top bit set reads as negative and is refused before an array is allocated.
    if (length < 0) throw new IOException("Invalid TLV length " + length);
    byte[] value = new byte[length];
    data.readFully(value);
    return new TLV(tag, value);
  }

  private static byte[] encode(List<TLV> children) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Children are written in list order; an empty list gives an empty value.
    for (TLV child : children) out.writeBytes(child.encode());
    return out.toByteArray();
  }

  @Override
  public String toString() {
    // Shows the tag and byte count only, for example TILL_REPLY[12], not the value's content.
    return tag + "[" + value.length + "]";
  }
}
