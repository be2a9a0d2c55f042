package com.evdalin.till.pipit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evdalin.till.pi.CommClient;
import com.evdalin.till.pi.TLV;
import com.evdalin.till.pipit.start.PipitHost;
import com.evdalin.till.standin.StandInTill;
import com.evdalin.till.standin.TillConnection;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
  static TillConnection till(String service) throws IOException {
    TillConnection till = new TillConnection("127.0.0.1", CommClient.PORT);
    DeviceActivationTest.open(till, "TILL-1", true);
    till.request(TLV.Tag.TILL_SERVICE_OPEN, new TLV(TLV.Tag.TILL_SERVICE_ID, service));
    return till;
  }

  static void start(TillConnection till, String service, String command, String amount) throws IOException {
    // The options are nested inside TILL_TERM_OPTIONS. The amount is a decimal string, for example
    // "12.50", which reaches the web UI as txAmount 12.5, and the request id is always "R-1".
    till.request(TLV.Tag.TILL_TERM_START, new TLV(TLV.Tag.TILL_SERVICE_ID, service), new TLV(TLV.Tag.TILL_TERM_OPTIONS,
        new TLV(TLV.Tag.TILL_TERM_COMMAND, command), new TLV(TLV.Tag.TILL_TERM_SEND_RECEIPT, true),
        new TLV(TLV.Tag.TILL_TERM_CURRENCY_CODE, "EUR"), new TLV(TLV.Tag.TILL_TERM_TX_AMOUNT, amount),
        new TLV(TLV.Tag.TILL_TERM_REQUEST_ID, "R-1")));
  }

  /** What the till received up to and including the end of the transaction. */
  private static String untilEnd(TillConnection till) throws Exception {
    StringBuilder sb = new StringBuilder();
    // The loop ends when next returns null after waiting 10_000 without a message. Every message
    // is formatted as a structure, one per line, and the text is returned as soon as TILL_TERM_END
    // arrives; otherwise the error shows everything that did arrive.
    for (TLV message; (message = till.next(10_000)) != null; ) {
      sb.append(StandInTill.format(message, true)).append('\n');
      if (message.tag() == TLV.Tag.TILL_TERM_END) return sb.toString();
    }
    throw new AssertionError("No end of transaction in " + sb);
  }

  @Test
  public void virtualCardCompletesAndCancelsTransactions() throws Exception {
    PipitHost host = PipitHost.start();
    host.call("activatePipitDevice", DeviceActivationTest.DEVICE + "{'id':'pipit-terminal','name':'Terminal'}]}");
    try (TillConnection till = till("pipit-terminal")) {
      assertEquals("open", host.event("pipit-terminal", 5000).getString("state"));
      start(till, "pipit-terminal", "purchase", "12.50");
      // The start request reaches the web UI as an event whose options carry the command, amount
      // and currency.
      JSONObject options = host.event("pipit-terminal", 5000).getJSONObject("options");
      assertEquals("purchase", options.getString("command"));
      assertEquals(12.5, options.getDouble("txAmount"), 0);
      assertEquals("EUR", options.getString("currencyCode"));

      host.call("useVirtualCard", "{'command':'purchase','outcome':'ok','message':'Approved','receipt':{'transactionType':'purchase',"
          + "'merchantCopy':true,'customerCopy':true,'txAmount':12.5,'pan':'4111****1111','entryMode':'contactless',"
          + "'transactionDate':'2026-12-17T10:00:00Z','status':'approved-offline'}}");
      String received = untilEnd(till);
      // (?s) lets . cross the newlines between messages. The pattern fixes the order: begin,
      // may-cancel=1, please-wait, the message, the receipt with the masked pan and entry mode,
      // the outcome, and finally success=1 on the last line.
      assertTrue(received, received.matches("(?s)till-term-begin.*till-term-may-cancel=1.*please-wait.*till-message=\"Approved\".*"
          + "till-card-receipt \\{.*till-card-receipt-transaction-type=\"purchase\".*till-card-receipt-tx-amount=\"12.5\".*"
          + "pan=\"4111\\*\\*\\*\\*1111\".*entry-mode=\"contactless\".*2026-12-17T10:00:00Z.*"
          + "till-term-transaction-outcome=\"ok\".*till-term-success=1 }\n"));

      // A second purchase, cancelled by the till
      start(till, "pipit-terminal", "purchase", "3.00");
      assertEquals("started", host.event("pipit-terminal", 5000).getString("state"));
      // The till's cancel is only forwarded to the web UI as the "cancelled" state; the
      // transaction ends once the web side reports the aborted outcome.
      till.request(TLV.Tag.TILL_TERM_CANCEL, new TLV(TLV.Tag.TILL_SERVICE_ID, "pipit-terminal"));
      assertEquals("cancelled", host.event("pipit-terminal", 5000).getString("state"));
      host.call("useVirtualCard", "{'command':'purchase','outcome':'aborted'}");
      assertTrue(untilEnd(till).contains("till-term-success=0"));

      // Errors from the device come back as DeviceError carrying a code. A balance-inquiry is
      // refused with unsupported-transaction-type, and a cancel after the last transaction has
      // ended gives no-transaction.
      assertEquals("unsupported-transaction-type", assertThrows(TillConnection.DeviceError.class,
          () -> start(till, "pipit-terminal", "balance-inquiry", "0")).code);
      assertEquals("no-transaction", assertThrows(TillConnection.DeviceError.class,
          () -> till.request(TLV.Tag.TILL_TERM_CANCEL, new TLV(TLV.Tag.TILL_SERVICE_ID, "pipit-terminal"))).code);
    }
    host.call("deactivatePipitDevice", "{}");
  }

  @Test
  public void vivaWalletTerminalGoesThroughThePaymentApp() throws Exception {
    PipitHost host = PipitHost.start();
    PackageInfo app = new PackageInfo();
    app.packageName = "com.vivawallet.spoc.payapp";
    app.applicationInfo = new ApplicationInfo();
    app.applicationInfo.packageName = app.packageName;
    shadowOf(host.activity().getPackageManager()).installPackage(app);
    // The capability is only listed once the app's package is installed, which is why the
    // PackageInfo is registered first.
    assertTrue(host.call("getCapabilitites", "{}").toString().contains("viva-wallet-terminal"));

    // Overlays not allowed: the dialog is answered "not now" and the till may not cancel
    new Thread(() -> {
      while (ShadowAlertDialog.getLatestAlertDialog() == null) Thread.yield();
      // Dialog buttons are clicked on the main looper, so the background thread only watches for
      // the dialog and posts the click there.
      new Handler(Looper.getMainLooper()).post(() ->
          ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
    }).start();
    String vivaDevice = DeviceActivationTest.DEVICE + "{'id':'viva-wallet-terminal','name':'Viva'}]}";
    host.call("activatePipitDevice", vivaDevice);
    try (TillConnection till = till("viva-wallet-terminal")) {
      start(till, "viva-wallet-terminal", "purchase", "1.00");
      // Starting a transaction launches an activity, which here is the intent to the payment app.
      assertNotNull(shadowOf(host.activity()).getNextStartedActivity());
      assertTrue(untilMayCancel(till).contains("till-term-may-cancel=0"));
    }
    host.call("deactivatePipitDevice", "{}");

    // Allows overlays for the second activation, so this time no refusal is involved.
    ShadowSettings.setCanDrawOverlays(true);
    host.call("activatePipitDevice", vivaDevice);
    try (TillConnection till = till("viva-wallet-terminal")) {
      TLV service = new TLV(TLV.Tag.TILL_SERVICE_ID, "viva-wallet-terminal");
      till.request(TLV.Tag.TILL_TERM_SET_PROP, service, new TLV(TLV.Tag.TILL_TERM_VW_CLIENT, "isv-client"));
      till.request(TLV.Tag.TILL_TERM_SET_PROP, service, new TLV(TLV.Tag.TILL_TERM_VW_SECRET, "s3cret"));
      // The fee rate is sent as a number, unlike the client and secret, which are strings.
      // GET_PROP names the wanted property by its tag code, and the reply carries it under that
      // same tag.
      till.request(TLV.Tag.TILL_TERM_SET_PROP, service, new TLV(TLV.Tag.TILL_TERM_VW_FEE_RATE, 150));
      assertEquals(150, till.request(TLV.Tag.TILL_TERM_GET_PROP, service, new TLV(TLV.Tag.TILL_TERM_PROP_TAG,
          TLV.Tag.TILL_TERM_VW_FEE_RATE.code)).get(TLV.Tag.TILL_TERM_VW_FEE_RATE).numValue());

      start(till, "viva-wallet-terminal", "purchase", "12.50");
      // The sale request is the data URI of the next activity the host started.
      Uri sale = shadowOf(host.activity()).getNextStartedActivity().getData();
      assertEquals("vivapayclient://pay/v1", sale.getScheme() + "://" + sale.getAuthority() + sale.getPath());
      // The amount 12.50 goes to the app in minor units, as "1250".
      assertEquals("1250", sale.getQueryParameter("amount"));
      assertEquals("isv-client", sale.getQueryParameter("ISV_clientId"));
      assertEquals("19", sale.getQueryParameter("ISV_amount"));
      // The accountNumber is masked with X and must appear with asterisks in the pan, and the
      // callback's offset time must be reported in UTC.
      callback(host, sale, "status=success&amount=1250&accountNumber=4111XXXX1111&transactionDate=2026-12-17T11:00:00+01:00");
      String received = untilEnd(till);
      assertTrue(received, received.matches("(?s).*pan=\"4111\\*\\*\\*\\*1111\".*2026-12-17T10:00:00Z.*outcome=\"ok\".*success=1 }\n"));

      start(till, "viva-wallet-terminal", "purchase", "2.00");
      callback(host, shadowOf(host.activity()).getNextStartedActivity().getData(), "status=fail&message=Declined");
      // A failed status with a message ends with that message, the outcome failed and success=0.
      assertTrue(untilEnd(till).matches("(?s).*till-message=\"Declined\".*outcome=\"failed\".*success=0 }\n"));

      start(till, "viva-wallet-terminal", "purchase", "2.00");
      // Drops the sale intent, so the next started activity read is the abort request.
      shadowOf(host.activity()).getNextStartedActivity();
      till.request(TLV.Tag.TILL_TERM_CANCEL, service);
      // The first cancel sends the app a request with action=abort; the test then sends a second
      // cancel before it expects the aborted end.
      assertEquals("abort", shadowOf(host.activity()).getNextStartedActivity().getData().getQueryParameter("action"));
      till.request(TLV.Tag.TILL_TERM_CANCEL, service);
      assertTrue(untilEnd(till).matches("(?s).*outcome=\"aborted\".*success=0 }\n"));
    }
    host.call("deactivatePipitDevice", "{}");
  }

  /**
   * Skips every message before TILL_TERM_MAY_CANCEL and returns only that one, formatted; it fails
   * once next times out with no such message.
   */
  static String untilMayCancel(TillConnection till) throws Exception {
    for (TLV message; (message = till.next(10_000)) != null; )
      if (message.tag() == TLV.Tag.TILL_TERM_MAY_CANCEL) return StandInTill.format(message, true);
    throw new AssertionError("No may-cancel report");
  }

  /** The payment app's answer: its callback URI with the result, as Android delivers it. */
  private static void callback(PipitHost host, Uri request, String result) {
    // The result is appended as a query to the callback URI taken from the request, and then
    // handed to the activity as a new VIEW intent.
    host.activity().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(request.getQueryParameter("callback") + "?" + result)));
    // Runs the main-looper work that handling the intent queued, so the till sees the transaction
    // end.
    host.idle();
  }
}
