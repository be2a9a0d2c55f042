package com.evdalin.android.pi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.ciontek.ciontekposservice.ICiontekPosService;
import com.evdalin.android.ActivityUtils;
import com.evdalin.android.AndroidPrinter;
import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.TLV;
import com.evdalin.till.pi.TerminalService;
import com.evdalin.till.pi.TillPrinter;
import com.evdalin.till.pi.TillPrinterService;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.EnumSet;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts only as a namespace holding the terminal and printer services as static nested classes,
 * along with the logger they share.
 */
public abstract class VivaWalletServices {

    /**
     * Shared by both nested services; the terminal logs every request and response through
     * redacted() so the ISV secret is masked.
     */
    private static final Logger logger = LoggerFactory.getLogger(VivaWalletServices.class);

    /**
     * Drives one payment app per instance; transactions are serialised by the synchronized trigger
     * and cancel methods plus the triggerCallback field.
     */
    public static class VivaWalletTerminalService extends TerminalService {

        /**
         * Passed to ActivityUtils as the scheme under which callback URIs for this service are
         * created and routed back.
         */
        private final String urlScheme;
        /**
         * Used to launch the payment app, read the package name sent as appId, and show dialogs
         * and toasts.
         */
        private final Activity activity;
        /**
         * Tells the till whether the ECR may cancel a running transaction; it starts true and is
         * recomputed only by withBackgroundCancellations.
         */
        private boolean supportCancel = true;

        /**
         * ISV credentials are only sent on purchases when both the client ID and the secret are
         * set; either one alone is ignored.
         */
        @Nullable
        private String vivaWalletClientID;

        @Nullable
        private String vivaWalletClientSecret;

        /**
         * Fee rate in units of 1/10000 of the amount: a value of 150 becomes 0.015 in
         * triggerTerminalTransaction.
         */
        @Nullable
        private Long vivaWalletFeeRate;

        /**
         * Passes null as the last superclass argument; the ISV properties stay null until set
         * through setProp.
         */
        public VivaWalletTerminalService(AbstractCommandHandler commandHandler, Activity activity, String urlScheme, String id, @Nullable String name) {
            super(commandHandler, id, name, null);
            this.activity = activity;
            this.urlScheme = urlScheme;

        }

        /**
         * Checks for either of the two payment app package names, so a device with only the demo
         * build also counts as available.
         */
        public static boolean locallyAvailable(Context context) {
            return ActivityUtils.hasPackage(context, "com.vivawallet.spoc.payapp") ||
                    ActivityUtils.hasPackage(context, "com.vivawallet.spoc.payapp.demo");
        }

        /**
         * Clears the stored ISV credentials and fee rate before the superclass closes, so a
         * reopened service has to receive them again.
         */
        @Override
        public void close() throws IOException {
            vivaWalletClientID = null;
            vivaWalletClientSecret = null;
            vivaWalletFeeRate = null;

            super.close();
        }

        /**
         * Blocks the calling thread on a latch while the dialog runs on the UI thread, so it must
         * not be called from the UI thread, or the dialog could never be shown and the wait would
         * never end.
         */
        @TargetApi(Build.VERSION_CODES.M)
        public VivaWalletTerminalService withBackgroundCancellations(Activity activity) throws InterruptedIOException {
            // Below Android Q, and on Q or later when overlay permission is already held,
            // cancelling stays enabled without asking the user.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!Settings.canDrawOverlays(activity)) {
                    // Counted down once, either by the No button or when the overlay settings
                    // screen returns, whatever the user chose there.
                    CountDownLatch latch = new CountDownLatch(1);
                    activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                            .setIcon(android.R.drawable.ic_dialog_alert).setTitle(activity.getString(R.string.overlay_title))
                            .setMessage(activity.getString(R.string.overlay_text, activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString()))
                            .setPositiveButton(R.string.overlay_yes, (dialogInterface, i) ->
                                    ActivityUtils.startActivity(activity,
                                            new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())),
                                            (integer, intent) -> latch.countDown()))
                            .setNegativeButton(R.string.overlay_no, (dialogInterface, i) -> latch.countDown())
                            .show());
                    // An interrupt during the wait is rethrown as InterruptedIOException, leaving
                    // supportCancel unchanged.
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }

                    // Checks the permission again after the user returns, because the settings
                    // screen may have granted it or not; the toast then reports the result.
                    supportCancel = Settings.canDrawOverlays(activity);
                    activity.runOnUiThread(() -> Toast.makeText(activity, activity.getText(supportCancel ?
                            R.string.overlay_granted : R.string.overlay_denied), Toast.LENGTH_LONG).show());
                } else {
                    supportCancel = true;
                }
            } else {
                supportCancel = true;
            }
            return this;
        }

        /**
         * Returns null for an ISV property that has never been set, instead of an empty TLV; all
         * other tags go to the superclass.
         */
        @Override
        protected TLV getProp(TLV.Tag tag) throws IOException {
            switch (tag) {
                case TILL_TERM_VW_CLIENT:
                    return vivaWalletClientID != null ? new TLV(tag, vivaWalletClientID) : null;
                case TILL_TERM_VW_SECRET:
                    return vivaWalletClientSecret != null ? new TLV(tag, vivaWalletClientSecret) : null;
                case TILL_TERM_VW_FEE_RATE:
                    return vivaWalletFeeRate != null ? new TLV(tag, vivaWalletFeeRate.longValue()) : null;
                default:
                    return super.getProp(tag);
            }
        }

        /**
         * Echoes the stored TLV back unchanged; setting a property replaces any earlier value with
         * no merging.
         */
        @Override
        protected TLV setProp(TLV tlv) throws IOException {
            switch (tlv.tag()) {
                case TILL_TERM_VW_CLIENT:
                    vivaWalletClientID = tlv.stringValue();
                    return tlv;
                case TILL_TERM_VW_SECRET:
                    vivaWalletClientSecret = tlv.stringValue();
                    return tlv;
                case TILL_TERM_VW_FEE_RATE:
                    // Stores the raw numeric value; it is only divided by 10000 when a purchase is
                    // built.
                    vivaWalletFeeRate = tlv.numValue();
                    return tlv;
                default:
                    return super.setProp(tlv);
            }
        }

        /**
         * Non-null exactly while a transaction launched here is awaiting its response; it is
         * volatile and cleared under the instance lock in the response handler's finally block.
         */
        private volatile Uri triggerCallback;
        /**
         * Set once an abort request has been sent for the current transaction, so a second cancel
         * takes the local-delivery path instead of sending another abort.
         */
        private volatile Uri abortedCallback;

        /**
         * Synchronized with cancelTerminalTransaction and with the response handler's cleanup, so
         * checking and setting triggerCallback cannot interleave with a cancel.
         */
        @Override
        protected synchronized void triggerTerminalTransaction(TransactionOptions options) throws IOException {
            // Parameters shared by every action; receipt, result and rating screens are switched
            // off, and the till shows its own dialogs instead.
            Uri.Builder request = new Uri.Builder()
                    .scheme("vivapayclient")
                    .authority("pay")
                    .path("v1")
                    .appendQueryParameter("appId", activity.getPackageName())
                    .appendQueryParameter("show_receipt", "false")
                    .appendQueryParameter("show_transaction_result", "false")
                    .appendQueryParameter("show_rating", "false")
                    .appendQueryParameter("protocol", "int_default");

            switch (options.command) {
                case PURCHASE:
                    // The amount sent is the transaction plus cashback, rounded to cents; for
                    // example, 10.00 plus 5.00 cashback is sent as "1500", and the tip goes
                    // separately as tipAmount.
                    request
                            .appendQueryParameter("action", "sale")
                            .appendQueryParameter("clientTransactionId", options.requestID)
                            .appendQueryParameter("amount", toCents(options.txAmount + options.cbAmount))
                            .appendQueryParameter("tipAmount", toCents(options.extraAmount));

                    // With a fee rate of 150 and a purchase of 20.00, ISV_amount is 20.00 × 0.015
                    // = 0.30, which is sent as "30"; with no fee rate it is sent as "0".
                    if (vivaWalletClientID != null && vivaWalletClientSecret != null) {
                        double feeRate = vivaWalletFeeRate != null ?
                                vivaWalletFeeRate / 10000.0 : 0.0;

                        request.appendQueryParameter("ISV_clientId", vivaWalletClientID)
                                .appendQueryParameter("ISV_clientSecret", vivaWalletClientSecret)
                                .appendQueryParameter("ISV_amount", toCents((options.txAmount + options.cbAmount) * feeRate));
                    }
                    break;
                // Reversals send no amount, unlike refunds below, and so cancel the whole original
                // transaction.
                case REVERSAL:
                    if (options.origTxRef == null)
                        throw new AbstractCommandHandler.CommandException(TerminalCommandError.UNSUPPORTED_TRANSACTION_TYPE, "Reversals require a transaction reference");
                    // A reference exactly 6 characters long is sent as referenceNumber; any other
                    // length is sent as orderCode.
                    String refName = options.origTxRef.length() != 6 ? "orderCode" : "referenceNumber";
                    request
                            .appendQueryParameter("action", "cancel")
                            .appendQueryParameter(refName, options.origTxRef);
                    break;
                // Refunds also use the cancel action but add an amount, so only part of the
                // original may be returned.
                case REFUND:
                    if (options.origTxRef == null)
                        throw new AbstractCommandHandler.CommandException(TerminalCommandError.UNSUPPORTED_TRANSACTION_TYPE, "Refunds require a transaction reference");

                    refName = options.origTxRef.length() != 6 ? "orderCode" : "referenceNumber";
                    request
                            .appendQueryParameter("action", "cancel")
                            .appendQueryParameter(refName, options.origTxRef)
                            .appendQueryParameter("amount", toCents(options.txAmount + options.cbAmount));
                    break;
                default:
                    throw new AbstractCommandHandler.CommandException(TerminalCommandError.UNSUPPORTED_TRANSACTION_TYPE, "Viva.com terminals do not support transaction type " + options.command);
            }

            // Checked only after the request is built, so an unsupported type or a missing
            // reference is reported before an in-progress error.
            if (triggerCallback != null)
                throw new AbstractCommandHandler.CommandException(TerminalCommandError.TRANSACTION_IN_PROGRESS, "Transaction is already in progress!");

            // Starts the till-side transaction state only after every validation has passed, so a
            // rejected request leaves no half-started transaction.
            beginTransaction(options.command);
            // Whether cancel is offered depends on the overlay permission result from
            // withBackgroundCancellations.
            ecrMayCancelTerminalTransaction(supportCancel);
            reportCustomerDialog(CustomerDialog.PLEASE_WAIT);

            // The first lambda builds the launch intent once ActivityUtils supplies a callback
            // URI; the second lambda runs when a URI under urlScheme comes back.
            ActivityUtils.startActivityForUri(activity, urlScheme,
                    callback -> {
                        // Recording the callback marks the transaction as in progress, and
                        // clearing abortedCallback lets the first cancel send a fresh abort.
                        triggerCallback = callback;
                        abortedCallback = null;
                        // The callback is appended last, after all action-specific parameters,
                        // because it only becomes known here.
                        Uri uri = request.appendQueryParameter("callback", callback.toString()).build();
                        logger.info("{} request: {}", options.command, redacted(uri));
                        return new Intent(Intent.ACTION_VIEW, uri).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    }, (result, data) -> {
                        try {
                            logger.info("{} response: {}", options.command, redacted(data.getData()));
                            // Once a response arrives the transaction can no longer be cancelled,
                            // so the till withdraws its cancel option straight away.
                            ecrMayCancelTerminalTransaction(false);
                            try {
                                TransactionOutcome outcome;
                                String status = data.getData().getQueryParameter("status");
                                String message = data.getData().getQueryParameter("message");

                                // "success" gives OK, any other status value gives FAILED, and a
                                // response with no status parameter at all is treated as ABORTED.
                                if ("success".equals(status)) {
                                    outcome = TransactionOutcome.OK;
                                } else if (status != null) {
                                    outcome = TransactionOutcome.FAILED;
                                } else {
                                    outcome = TransactionOutcome.ABORTED;
                                }
                                // Only non-OK outcomes with a message show that message, followed
                                // by a 3 s pause; a failure without a message skips straight to
                                // the receipt.
                                if (outcome != TransactionOutcome.OK && message != null) {
                                    reportMessage(message);
                                    Thread.sleep(3000); // give time to read the message
                                } else if (outcome == TransactionOutcome.OK) {
                                    reportCustomerDialog(CustomerDialog.PROCESSING);
                                }

                                // A receipt failure is logged but does not change the outcome, so
                                // the transaction is still reported and ended below.
                                if (options.sendReceipt) {
                                    try {
                                        createReceipt(options, data.getData()).send(60000);
                                    } catch (Exception e) {
                                        logger.warn("{} failed to send receipt: {}", options.command, e.getMessage(), e);
                                        if (!(e instanceof AbstractCommandHandler.CommandException) || !((AbstractCommandHandler.CommandException) e).errorCode.equals("signature-not-obtained")) {
                                            // failure is only logged
                                        }
                                    }
                                }

                                // Report, a 1 s pause, then end, in that order; endTransaction
                                // marks success only for OK, so FAILED and ABORTED both end as
                                // unsuccessful.
                                reportTransactionOutcome(options.command, outcome);
                                Thread.sleep(1000); // give time to read the outcome
                                endTransaction(options.command, outcome == TransactionOutcome.OK);
                            } catch (Exception e) {
                                logger.error("Failed to process {}} response {}: {}", options.command, data, e.getMessage(), e);
                                // Any exception while handling the response, including parsing
                                // errors in createReceipt's callers, ends the transaction through
                                // failTransaction instead of endTransaction.
                                failTransaction(options.command, e);
                            }
                        } catch (Throwable t) {
                            logger.error("Unexpected exception in triggerTerminalTransaction for command {} response {}", options.command, data, t);
                        } finally {
                            // Inside the lambda, this is the service itself, so clearing takes the
                            // same lock as the synchronized methods; it runs after every response,
                            // even when handling threw.
                            synchronized (this) {
                                triggerCallback = null;
                                abortedCallback = null;
                            }
                        }
                    }
            );
        }

        /**
         * Does nothing unless a transaction launched here is pending.
         */
        @Override
        protected synchronized void cancelTerminalTransaction() {

            if (triggerCallback != null) {

                // The first cancel sends an abort action to the payment app and only logs its
                // reply; the transaction itself still ends through the original response handler.
                if (abortedCallback == null) {

                    ActivityUtils.startActivityForUri(activity, urlScheme,
                            callback -> {
                                // Recorded before the URI is built, so a repeated cancel sees the
                                // abort as already requested.
                                abortedCallback = callback;
                                Uri uri =
                                        new Uri.Builder()
                                                .scheme("vivapayclient")
                                                .authority("pay")
                                                .path("v1")
                                                .appendQueryParameter("action", "abort")
                                                .appendQueryParameter("appId", activity.getPackageName())
                                                .appendQueryParameter("callback", abortedCallback.toString())
                                                .build();
                                logger.info("cancelTerminalTransaction request: {}", uri);
                                return new Intent(Intent.ACTION_VIEW, uri)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            },
                            (result, data) -> logger.warn("cancelTerminalTransaction response: {}", data));
                } else {
                    // abort already requested: deliver the pending transaction callback locally
                    ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
                    // Feeds the transaction's own callback URI back in as a view intent, on a
                    // single-thread executor, so the waiting response handler can run and the
                    // transaction can finish if the payment app never replies.
                    ActivityUtils.onNewIntent(callbackExecutor, urlScheme, new Intent(Intent.ACTION_VIEW, triggerCallback), false);
                    // The callback already handed to it still runs; its thread then ends.
                    callbackExecutor.shutdown();
                }
            }
        }

        /**
         * Builds the receipt from the query parameters of the callback URI; the currency comes
         * from the response when present and otherwise from the till's options.
         */
        private Receipt createReceipt(TransactionOptions options, Uri data) throws JSONException {
            String currencyCode = data.getQueryParameter("currency");
            // Only the three supported commands reach here, so the null branch for other commands
            // is never taken.
            Receipt receipt = createReceipt(
                    options.command == TransactionOptions.Command.PURCHASE ? Receipt.TransactionType.PURCHASE
                            : options.command == TransactionOptions.Command.REFUND ? Receipt.TransactionType.REFUND
                            : options.command == TransactionOptions.Command.REVERSAL ? Receipt.TransactionType.PURCHASE_REVERSAL : null,
                    true, true)
                    .currencyExponent(options.currencyExponent)
                    .currencyCode(currencyCode == null ? options.currencyCode : currencyCode)
                    .acquirersRefNo("-")
                    .bankAgentName("Viva.com")
                    .batchID(0);

            // getQueryParameterNames returns names in order of first appearance, so when both
            // entryMode and verificationMethod set the entry mode, the one later in the URI wins.
            for (String key : data.getQueryParameterNames()) {
                String valuestr = data.getQueryParameter(key);
                // Empty parameters are skipped entirely, so they neither overwrite a field nor
                // stop the defaults below from filling it.
                if (valuestr == null || valuestr.isEmpty()) {
                    continue;
                }
                switch (key) {
                    case "status":
                        receipt.status(status(valuestr));
                        break;
                    case "message":
                        receipt.statusMessage(valuestr);
                        break;
                    case "action":
                        break;
                    case "amount":
                        // The response amount includes cashback, because the request sent
                        // transaction plus cashback; for example, "1500" with 5.00 cashback gives
                        // a transaction amount of 10.00.
                        receipt.txAmount(fromCents(valuestr) - options.cbAmount);
                        break;
                    case "tipAmount":
                        receipt.extraAmount(fromCents(valuestr));
                        break;
                    case "accountNumber":
                        // Changes only the mask characters, turning a value such as "xxxx1234"
                        // into "****1234"; the digits are kept as received.
                        receipt.pan(valuestr.replaceAll("[xX]", "*"));
                        break;
                    case "cardType":
                        receipt.cardApp(valuestr);
                        break;
                    case "cardholderName":
                        receipt.cardHolder(valuestr);
                        break;
                    case "clientTransactionId":
                        receipt.requestID(valuestr);
                        break;
                    case "orderCode":
                        receipt.transactionReference(valuestr);
                        break;
                    case "shortOrderCode":
                        receipt.transmissionID(valuestr);
                        break;
                    case "referenceNumber":
                        break;
                    case "transactionId":
                        break;
                    case "rrn":
                        receipt.transactionID(valuestr);
                        break;
                    case "verificationMethod":
                        updateReceiptWithVerificationMethod(receipt, valuestr);
                        break;
                    case "transactionDate":
                        receipt.transactionDate(date(valuestr));
                        break;
                    case "aid":
                        receipt.aid(valuestr);
                        break;
                    case "entryMode":
                        receipt.entryMode(entryMode(valuestr));
                        break;
                    case "tid":
                        receipt.terminalID(valuestr);
                        break;
                    case "authorisationCode":
                        receipt.authApprovalCode(valuestr);
                        break;
                    case "needsSignature":
                        receipt.cardHolderSignature(Boolean.parseBoolean(valuestr));
                        break;
                    // These are echoes of the request's ISV parameters; they are dropped so the
                    // secret never reaches the receipt or the warning log below.
                    case "ISV_clientId":
                    case "ISV_amount":
                    case "ISV_clientSecret":
                        break;
                    default:
                        // Unknown keys are only logged, so new fields from the payment app do not
                        // break receipt creation.
                        logger.warn("Unhandled {} response key: {} = {}", options.command, key, valuestr);
                }
            }

            // Cashback is always taken from the till's options, because the response has no
            // separate cashback field.
            receipt.cbAmount(options.cbAmount);

            // Placeholder values fill any auth field the response did not supply, so the receipt
            // always has these fields set.
            if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_AUTH_CHANNEL))
                receipt.authChannel("-");

            if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_AUTH_RESPONDER))
                receipt.authResponder("-");

            if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_AUTH_RESPONSE_CODE))
                receipt.authResponseCode("___");

            if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_AUTH_APPROVAL_CODE))
                receipt.authApprovalCode("___");

            // Entry mode defaults to MANUAL only when neither entryMode nor verificationMethod
            // supplied a value.
            if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_ENTRY_MODE))
                receipt.entryMode(Receipt.EntryMode.MANUAL);

            if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_VERIFICATION_METHOD))
                receipt.verificationMethod(Receipt.VerificationMethod.NONE);

            return receipt;
        }

        /**
         * Expects an ISO date-time with an offset and throws DateTimeParseException otherwise,
         * which the response handler turns into a failed transaction.
         */
        private Date date(String str) {
            str = str.trim();
            // A '+' in the offset can arrive as a space after query decoding, so spaces are turned
            // back into '+' before parsing.
            str = str.replace(' ', '+');
            ZonedDateTime date = ZonedDateTime.parse(str);
            return Date.from(date.toInstant());
        }

        /**
         * Every status other than "success" ends up as FAILED; only statuses that are not
         * recognised are logged.
         */
        private Receipt.Status status(String code) {
            switch (code) {
                case "success":
                    return Receipt.Status.APPROVED_OFFLINE;
                case "fail":
                case "failure":
                    return Receipt.Status.FAILED;
            }
            logger.warn("Unhandled transaction status {}", code);
            return Receipt.Status.FAILED;
        }

        /**
         * Codes not listed here are logged and fall back to MANUAL, the same value used when the
         * key is absent.
         */
        private Receipt.EntryMode entryMode(String code) {
            switch (code) {
                case "01":
                    return Receipt.EntryMode.MANUAL;
                case "02":
                case "80":
                case "90":
                    return Receipt.EntryMode.MAGSTRIPE;
                case "05":
                    return Receipt.EntryMode.CHIP;
                case "07":
                case "91":
                    return Receipt.EntryMode.CONTACTLESS;
            }
            logger.warn("Unhandled entry mode {}", code);
            return Receipt.EntryMode.MANUAL;
        }

        /**
         * Splits on the first dash with optional surrounding spaces: "CHIP - ONLINE PIN" gives
         * entry mode CHIP and method ONLINE_PIN.
         */
        private void updateReceiptWithVerificationMethod(Receipt receipt, String str) {
            // A limit of 2 keeps any further dashes inside the method part; a value with no dash
            // leaves the method empty, which is logged as unhandled.
            String[] split = str.split("\\s*-\\s*", 2);
            switch (split[0]) {
                case "MAGSTRIPE":
                    receipt.entryMode(Receipt.EntryMode.MAGSTRIPE);
                    break;
                case "CHIP":
                    receipt.entryMode(Receipt.EntryMode.CHIP);
                    break;
                case "CONTACTLESS":
                    receipt.entryMode(Receipt.EntryMode.CONTACTLESS);
                    break;
                default:
                    logger.warn("Unhandled entry in {}", str);
            }
            // A method that is not recognised leaves any earlier verification method in place, and
            // createReceipt later falls back to NONE if none was ever set.
            String verification = split.length > 1 ? split[1] : "";
            switch (verification) {
                case "ONLINE PIN":
                    receipt.verificationMethod(Receipt.VerificationMethod.ONLINE_PIN);
                    break;
                case "PIN":
                    receipt.verificationMethod(Receipt.VerificationMethod.OFFLINE_PIN);
                    break;
                case "NO CVM":
                    receipt.verificationMethod(Receipt.VerificationMethod.CVM_NOT_REQUIRED);
                    break;
                default:
                    logger.warn("Unhandled method in {}", str);
            }
        }

        // Masks the ISV client secret so it never ends up in the logs
        private static String redacted(Uri uri) {
            // A missing or empty secret returns the URI text unchanged, which avoids replacing an
            // empty string throughout it.
            String secret = uri.getQueryParameter("ISV_clientSecret");
            if (secret == null || secret.isEmpty()) {
                return String.valueOf(uri);
            }
            // Both the URI-encoded and the raw form are replaced, because the secret may appear
            // either way in the URI text.
            return uri.toString().replace(Uri.encode(secret), "***").replace(secret, "***");
        }

        /**
         * Rounds half up after scaling: 12.345 becomes 1234.5, which rounds to 1235 and is
         * returned as "1235".
         */
        private String toCents(double amount) {
            return Long.toString(Math.round(amount * 100));
        }

        /**
         * Throws NumberFormatException on text that is not a whole number; "1050" becomes 10.5.
         */
        private double fromCents(String cents) {
            return Long.parseLong(cents) / 100.0;
        }

    }

    /**
     * Prints through the "posmanager" system service; every instance shares one statically cached
     * binder proxy, which is dropped and looked up again after a RemoteException.
     */
    public static class VivaWalletPrinterService extends TillPrinterService {

        private final AbstractCommandHandler commandHandler;
        private final Context context;
        private final Typeface font;

        /**
         * Cached across instances; null means either not yet looked up or dropped after a failure,
         * and in both cases posService() tries again.
         */
        @SuppressLint({"StaticFieldLeak"})
        private static ICiontekPosService ciontekPosService;

        /**
         * Calls the hidden ServiceManager.getService through reflection, because that class is not
         * part of the public SDK.
         */
        @SuppressLint("PrivateApi")
        @Nullable
        private static ICiontekPosService posService() {
            if (ciontekPosService == null) {
                try {
                    @SuppressWarnings("rawtypes")
                    Class serviceManager = Class.forName("android.os.ServiceManager");
                    @SuppressWarnings("JavaReflectionMemberAccess")
                    Method getServiceMethod = serviceManager.getMethod("getService", String.class);
                    // Any failure, such as a missing class or method or an invocation error, is
                    // caught below and leaves the cache null, so this returns null.
                    IBinder binder = (IBinder) getServiceMethod.invoke(serviceManager.newInstance(), "posmanager");
                    ciontekPosService = ICiontekPosService.Stub.asInterface(binder);
                    logger.warn("Opened Ciontek printer service");
                } catch (Exception e) {
                    ciontekPosService = null;
                }
            }
            return ciontekPosService;
        }

        /**
         * Drops the cached proxy after a failed remote call; it logs only when there was a proxy
         * to drop.
         */
        private static synchronized void closePosService(Exception e) {
            if (ciontekPosService != null) {
                logger.warn("Closing Ciontek printer service", e);
            }
            ciontekPosService = null;
        }

        /**
         * A successful check also fills the static cache that later instances reuse.
         */
        public static boolean locallyAvailable() {
            return posService() != null;
        }

        /**
         * A missing service triggers requireNonNull's NullPointerException, which is caught
         * together with RemoteException, so both cases return null.
         */
        @Nullable
        public static String getDeviceID() {
            try {
                return Objects.requireNonNull(posService()).getDeviceId();
            } catch (NullPointerException | RemoteException e) {
                closePosService(e);
                return null;
            }
        }

        /**
         * Fails fast with IOException when the service cannot be reached, so a constructed
         * instance had a working proxy at that time.
         */
        public VivaWalletPrinterService(AbstractCommandHandler commandHandler, Context context, Typeface font, @Nullable String id, String name) throws IOException {
            super(id, name);
            this.commandHandler = commandHandler;
            this.context = context;
            this.font = font;
            if (posService() == null) {
                throw new IOException("Ciontek printer service not available");
            }
        }

        /**
         * The service must report 0 from Lib_PrnInit before any printer is created; any other
         * value or a remote failure throws IOException.
         */
        @Override
        protected TillPrinter createTillPrinter() throws IOException {
            try {
                int status = posService().Lib_PrnInit();
                if (status != 0) {
                    throw new IOException("Lib_PrnInit returned " + status);
                }
            } catch (RemoteException e) {
                closePosService(e);
                throw new IOException("Lib_PrnInit failed: " + e.getMessage());
            }

            // The numeric constructor arguments are passed to AndroidPrinter as they stand; the
            // resulting printer caches bitmaps in a directory named after the command handler's
            // id.
            return new AndroidPrinter(384, 58, 30, font, true, false) {
                // Holds the status produced by the last print, so the next status query reports
                // that result instead of asking the service again.
                private EnumSet<PrinterStatus> printStatus;

                // Returns the stored print status if there is one and clears it in finally, so
                // each print result is reported only once.
                @Override
                protected EnumSet<PrinterStatus> getPrinterStatus() {
                    try {
                        return printStatus != null ? printStatus : printerStatus(posService().Lib_PrnCheckStatus());
                    } catch (RemoteException e) {
                        closePosService(e);
                        logger.warn("Lib_PrnCheckStatus failed: {}", e.getMessage(), e);
                        return EnumSet.noneOf(PrinterStatus.class);
                    } finally {
                        printStatus = null;
                    }
                }

                @Override
                protected void openCashDrawer(int onTimeMillis, int offTimeMillis) {}

                // The receipt is rendered as an RGB_565 bitmap, made monochrome with a 0.3
                // argument, then sent to the service as a single image.
                @Override
                protected void printReceipt(CutMode cutMode, int receiptHeight) throws IOException {
                    try {
                        Bitmap bitmap = generateReceiptBitmap(receiptHeight, Bitmap.Config.RGB_565);
                        makeMonochrome(bitmap, 0.3F);
                        // Printing starts only if the bitmap was accepted; a non-zero return marks
                        // the printer OFFLINE without starting.
                        int status = posService().Lib_PrnBmp(bitmap);
                        if (status != 0) {
                            logger.warn("Lib_PrnBmp returned {}", status);
                            printStatus = EnumSet.of(PrinterStatus.OFFLINE);
                        } else {
                            printStatus = printerStatus(posService().Lib_PrnStart());
                        }
                    } catch (RemoteException e) {
                        closePosService(e);
                        throw new IOException("Lib_PrnBmp failed: " + e.getMessage());
                    }
                }

                // Maps service return codes to status flags: 0 means no flags set, the listed
                // codes mean out of paper or high temperature, and any other code means a
                // recoverable error.
                private EnumSet<PrinterStatus> printerStatus(int status) {
                    switch (status) {
                        case 0:
                            return EnumSet.noneOf(PrinterStatus.class);
                        case -1:
                            return EnumSet.of(PrinterStatus.OUT_OF_PAPER);
                        case -2:
                            return EnumSet.of(PrinterStatus.HIGH_TEMPERATURE);
                        case -1022: // -0x3fe
                            return EnumSet.of(PrinterStatus.HIGH_TEMPERATURE);
                        case -1021:
                        case -1015:
                        case -1014:
                            return EnumSet.of(PrinterStatus.OUT_OF_PAPER);
                        default:
                            return EnumSet.of(PrinterStatus.RECOVERABLE_ERROR);
                    }
                }
            }.enableNVBitmapCache(new File(context.getCacheDir(), commandHandler.id()));
        }
    }
}
