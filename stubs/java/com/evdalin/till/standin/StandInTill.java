/*
 * Stand-in for the till (the ECR, another program): a command-line till that connects to a Pipit
 * device over TLS and drives its services with typed commands, printing all that the device sends.
 * Usage: StandInTill <host> <port>; type `help` for the commands.
 */
package com.evdalin.till.standin;

import com.evdalin.till.pi.TLV;
import com.evdalin.util.ByteUtils;
import com.evdalin.util.CodeUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class StandInTill {
  private static final String HELP = String.join("\n",
      "open [serial] [exclusive] | close | list",
      "sopen <service> [baud] [config] | sclose <service>",
      "write <service> <text, escapes \\n \\r \\e \\xNN> | hex <service> <hex>",
      "start <service> <command> [amount] [currency] [exponent] [origTxRef] [requestID] | cancel <service>",
      "get <service> <property tag, e.g. till-term-vw-client> | set <service> <property tag> <value>",
      "quit");

  private static final Set<TLV.Tag> NUMBERS = EnumSet.of(TLV.Tag.TILL_REQUEST_ID, TLV.Tag.TILL_EXCLUSIVE,
      TLV.Tag.TILL_SERIAL_BAUD_RATE, TLV.Tag.TILL_HID_USAGE, TLV.Tag.TILL_HID_VALUE, TLV.Tag.TILL_TERM_MAY_CANCEL,
      TLV.Tag.TILL_TERM_SUCCESS, TLV.Tag.TILL_TERM_CURRENCY_EXPONENT, TLV.Tag.TILL_TERM_PROP_TAG,
      TLV.Tag.TILL_TERM_VW_FEE_RATE, TLV.Tag.TILL_CARD_RECEIPT_MERCHANT_COPY, TLV.Tag.TILL_CARD_RECEIPT_CUSTOMER_COPY,
      TLV.Tag.TILL_CARD_RECEIPT_CURRENCY_EXPONENT, TLV.Tag.TILL_CARD_RECEIPT_BATCH_ID,
      TLV.Tag.TILL_CARD_RECEIPT_CARD_HOLDER_SIGNATURE);

  public static void main(String[] args) throws Exception {
    TillConnection till = new TillConnection(args[0], Integer.parseInt(args[1]));
    Thread printer = new Thread(() -> {
      try {
        while (true) {
          TLV message = till.next(Long.MAX_VALUE);
          System.out.println("device: " + format(message, true));
        }
      } catch (InterruptedException | IOException e) {
        System.out.println("printer stopped: " + e);
      }
    });
    printer.setDaemon(true);
    printer.start();
    System.out.println("connected to " + args[0] + ":" + args[1]);

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
      if (line.isBlank()) continue;
      try {
        TLV reply = execute(till, line.trim().split("\\s+", 3));
        System.out.println(reply == null ? HELP : "reply: " + format(reply, true));
      } catch (TillConnection.DeviceError e) {
        System.out.println("error: " + e.getMessage());
      } catch (Exception e) {
        System.out.println("failed: " + e);
      }
    }
    till.close();
  }

  private static TLV execute(TillConnection till, String[] w) throws IOException {
    switch (w[0]) {
      case "open":
        return till.request(TLV.Tag.TILL_OPEN, new TLV(TLV.Tag.TILL_SERIAL, w.length > 1 ? w[1] : "TILL-1"),
            new TLV(TLV.Tag.TILL_EXCLUSIVE, w.length > 2 && w[2].equals("exclusive")));
      case "close":
        return till.request(TLV.Tag.TILL_CLOSE);
      case "list":
        return till.request(TLV.Tag.TILL_LIST_SERVICES);
      case "sopen": {
        String[] p = (w.length > 2 ? w[2] : "").split("\\s+");
        return p[0].isEmpty() ? till.request(TLV.Tag.TILL_SERVICE_OPEN, service(w)) : till.request(TLV.Tag.TILL_SERVICE_OPEN, service(w),
            new TLV(TLV.Tag.TILL_SERIAL_BAUD_RATE, Long.parseLong(p[0])), new TLV(TLV.Tag.TILL_SERIAL_CONFIG, p.length > 1 ? p[1] : "8N1"));
      }
      case "sclose":
        return till.request(TLV.Tag.TILL_SERVICE_CLOSE, service(w));
      case "write":
        return till.request(TLV.Tag.TILL_SERIAL_WRITE, service(w), new TLV(TLV.Tag.TILL_DATA, unescape(w[2])));
      case "hex":
        return till.request(TLV.Tag.TILL_SERIAL_WRITE, service(w), new TLV(TLV.Tag.TILL_DATA, ByteUtils.hexToBin(w[2].replaceAll("\\s", ""))));
      case "start": {
        String[] p = Arrays.copyOf(w[2].split("\\s+"), 6);
        List<TLV> options = new ArrayList<>(List.of(new TLV(TLV.Tag.TILL_TERM_COMMAND, p[0]),
            new TLV(TLV.Tag.TILL_TERM_SEND_RECEIPT, true),
            new TLV(TLV.Tag.TILL_TERM_TX_AMOUNT, p[1] == null ? "0" : p[1]),
            new TLV(TLV.Tag.TILL_TERM_CURRENCY_CODE, p[2] == null ? "EUR" : p[2]),
            new TLV(TLV.Tag.TILL_TERM_CURRENCY_EXPONENT, p[3] == null ? 2 : Long.parseLong(p[3])),
            new TLV(TLV.Tag.TILL_TERM_REQUEST_ID, p[5] == null ? "R" + System.currentTimeMillis() : p[5])));
        if (p[4] != null) options.add(new TLV(TLV.Tag.TILL_TERM_ORIG_TX_REF, p[4]));
        return till.request(TLV.Tag.TILL_TERM_START, service(w), new TLV(TLV.Tag.TILL_TERM_OPTIONS, options));
      }
      case "cancel":
        return till.request(TLV.Tag.TILL_TERM_CANCEL, service(w));
      case "get":
        return till.request(TLV.Tag.TILL_TERM_GET_PROP, service(w),
            new TLV(TLV.Tag.TILL_TERM_PROP_TAG, CodeUtils.stringToEnum(TLV.Tag.class, w[2]).code));
      case "set": {
        String[] p = w[2].split("\\s+", 2);
        TLV.Tag tag = CodeUtils.stringToEnum(TLV.Tag.class, p[0]);
        return till.request(TLV.Tag.TILL_TERM_SET_PROP, service(w),
            NUMBERS.contains(tag) ? new TLV(tag, Long.parseLong(p[1])) : new TLV(tag, p[1]));
      }
      default:
        return null;
    }
  }

  private static TLV service(String[] w) {
    return new TLV(TLV.Tag.TILL_SERVICE_ID, w[1]);
  }

  /** Text with \n, \r, \t, \e (ESC), \\ and \xNN escapes as bytes (ISO 8859-1). */
  static byte[] unescape(String text) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\\' && i + 1 < text.length()) {
        char e = text.charAt(++i);
        switch (e) {
          case 'n': c = '\n'; break;
          case 'r': c = '\r'; break;
          case 't': c = '\t'; break;
          case 'e': c = 0x1b; break;
          case 'x': c = (char) Integer.parseInt(text.substring(i + 1, i + 3), 16); i += 2; break;
          default: c = e;
        }
      }
      out.write(c);
    }
    return out.toByteArray();
  }

  /** A message as text: structures in braces, numbers, dates, bytes in hex and text. */
  public static String format(TLV tlv, boolean structure) throws IOException {
    String name = CodeUtils.enumToString(tlv.tag());
    if (structure) {
      StringBuilder sb = new StringBuilder(name).append(" {");
      for (TLV child : tlv.children())
        sb.append(' ').append(format(child, child.tag() == TLV.Tag.TILL_SERVICE || child.tag() == TLV.Tag.TILL_HID_EVENT));
      return sb.append(" }").toString();
    }
    if (tlv.tag() == TLV.Tag.TILL_HID_USAGE) return name + "=" + String.format("%08x", tlv.numValue());
    if (tlv.tag() == TLV.Tag.TILL_CARD_RECEIPT_TRANSACTION_DATE) return name + "=" + new Date(tlv.numValue()).toInstant();
    if (NUMBERS.contains(tlv.tag())) return name + "=" + tlv.numValue();
    if (tlv.tag() == TLV.Tag.TILL_DATA) return name + "=" + ByteUtils.binToHex(tlv.value()) + " \"" + new String(tlv.value(), "ISO-8859-1").replaceAll("\\p{Cntrl}", ".") + "\"";
    return name + "=\"" + tlv.stringValue() + "\"";
  }
}
