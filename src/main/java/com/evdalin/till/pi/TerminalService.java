/*
 * Turns the till's terminal requests into calls on a subclass and carries the subclass's progress
 * back as reports. handle passes a start to triggerTerminalTransaction with the decoded
 * TransactionOptions, checks a cancel against the current transaction before calling
 * cancelTerminalTransaction, and routes property reads and writes to getProp and setProp. Within a
 * transaction, beginTransaction sets the shared transaction state, ecrMayCancelTerminalTransaction
 * and the report methods tell the till about progress, and endTransaction or failTransaction clear
 * the state again; transaction and mayCancel are guarded by the object's monitor. Receipt gathers
 * card receipt fields and sends them as a request through the same handler.
 */
package com.evdalin.till.pi;

import com.evdalin.util.CodeUtils;

import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A card terminal service: the till starts and cancels transactions and reads and sets properties;
 * the terminal reports dialogs, messages, the outcome, the receipt and the end of each transaction.
 */
public abstract class TerminalService extends AbstractCommandHandler.Service {
  private static final Logger logger = LoggerFactory.getLogger(TerminalService.class);

  public enum TerminalCommandError {
    UNSUPPORTED_TRANSACTION_TYPE,
    TRANSACTION_IN_PROGRESS,
    NO_TRANSACTION,
    CANCEL_NOT_ALLOWED,
    UNKNOWN_PROPERTY
  }

  public enum CustomerDialog {PLEASE_WAIT, PROCESSING}

  public enum TransactionOutcome {OK, FAILED, ABORTED}

  /**
   * Decoded start request; tags that are absent fall back to null for strings, 0 for amounts,
   * false for sendReceipt and 2 for the currency exponent.
   */
  public static class TransactionOptions {
    public enum Command {PURCHASE, REFUND, REVERSAL, BALANCE_INQUIRY}

    public final Command command;
    public final boolean sendReceipt;
    public final String currencyCode;
    public final int currencyExponent;
    public final double txAmount;
    public final double cbAmount;
    public final double vatAmount;
    public final double extraAmount;
    public final String origTxRef;
    public final String requestID;

    /** Reads the options of a TILL_TERM_OPTIONS structure; only the command is required. */
    TransactionOptions(TLV options) throws IOException {
      // get throws an IOException naming TILL_TERM_COMMAND when the command is absent, so a start
      // without it fails before any subclass code runs.
      command = CodeUtils.stringToEnum(Command.class, options.get(TLV.Tag.TILL_TERM_COMMAND).stringValue());
      TLV tlv = options.find(TLV.Tag.TILL_TERM_SEND_RECEIPT);
      sendReceipt = tlv != null && tlv.flagValue();
      currencyCode = string(options, TLV.Tag.TILL_TERM_CURRENCY_CODE);
      tlv = options.find(TLV.Tag.TILL_TERM_CURRENCY_EXPONENT);
      // The number is narrowed to int; an absent exponent counts as 2.
      currencyExponent = tlv == null ? 2 : (int) tlv.numValue();
      txAmount = amount(options, TLV.Tag.TILL_TERM_TX_AMOUNT);
      cbAmount = amount(options, TLV.Tag.TILL_TERM_CB_AMOUNT);
      vatAmount = amount(options, TLV.Tag.TILL_TERM_VAT_AMOUNT);
      extraAmount = amount(options, TLV.Tag.TILL_TERM_EXTRA_AMOUNT);
      origTxRef = string(options, TLV.Tag.TILL_TERM_ORIG_TX_REF);
      requestID = string(options, TLV.Tag.TILL_TERM_REQUEST_ID);
    }

    private static String string(TLV options, TLV.Tag tag) throws IOException {
      TLV tlv = options.find(tag);
      return tlv == null ? null : tlv.stringValue();
    }

    /**
     * Amounts arrive as decimal strings, so a value of 12.50 is read as 12.5; a missing amount
     * counts as 0.
     */
    private static double amount(TLV options, TLV.Tag tag) throws IOException {
      TLV tlv = options.find(tag);
      return tlv == null ? 0 : tlv.decimalValue();
    }
  }

  /**
   * The handler given at construction; report and Receipt.send go through it, not through the
   * handler passed to open.
   */
  private final AbstractCommandHandler terminalHandler;
  private boolean activated;
  /**
   * Non-null from beginTransaction until finish; TILL_TERM_CANCEL is refused while it is null, and
   * a second beginTransaction is refused while it is set.
   */
  private TransactionOptions.Command transaction;
  /**
   * Set by ecrMayCancelTerminalTransaction and cleared by finish; a cancel is only passed on while
   * it is true.
   */
  private boolean mayCancel;

  protected TerminalService(AbstractCommandHandler commandHandler, String id, String name, EnumSet<Hint> hint) {
    super(id, name, hint);
    this.terminalHandler = commandHandler;
  }

  @Override
  public String type() {
    return "term";
  }

  /** Called when the till opens (true) or closes (false) the terminal; true if that changed it. */
  protected synchronized boolean setActivated(boolean activated) {
    boolean changed = this.activated != activated;
    this.activated = activated;
    return changed;
  }

  /**
   * Called for TILL_TERM_START with the decoded options; handle returns null straight after, so
   * the transaction's progress travels through the report methods.
   */
  protected abstract void triggerTerminalTransaction(TransactionOptions options) throws IOException;

  protected abstract void cancelTerminalTransaction();

  /**
   * Unless overridden, every property read and write fails with UNKNOWN_PROPERTY.
   */
  protected TLV getProp(TLV.Tag tag) throws IOException {
    throw new AbstractCommandHandler.CommandException(TerminalCommandError.UNKNOWN_PROPERTY, "Unknown property " + tag);
  }

  protected TLV setProp(TLV tlv) throws IOException {
    throw new AbstractCommandHandler.CommandException(TerminalCommandError.UNKNOWN_PROPERTY, "Unknown property " + tlv.tag());
  }

  @Override
  public void open(AbstractCommandHandler commandHandler) throws IOException {
    super.open(commandHandler);
    setActivated(true);
  }

  @Override
  public void close() throws IOException {
    setActivated(false);
    super.close();
  }

  @Override
  protected TLV handle(TLV request) throws IOException {
    switch (request.tag()) {
      case TILL_TERM_START:
        // The options structure must be present or get throws; beginTransaction is not called
        // here, so the subclass decides when the transaction begins.
        triggerTerminalTransaction(new TransactionOptions(request.get(TLV.Tag.TILL_TERM_OPTIONS)));
        return null;
      case TILL_TERM_CANCEL:
        // Both checks run under the lock, but cancelTerminalTransaction is called after it is
        // released, so the subclass's cancel does not run holding this monitor.
        synchronized (this) {
          if (transaction == null)
            throw new AbstractCommandHandler.CommandException(TerminalCommandError.NO_TRANSACTION, "No transaction to cancel");
          if (!mayCancel)
            throw new AbstractCommandHandler.CommandException(TerminalCommandError.CANCEL_NOT_ALLOWED, "The transaction cannot be cancelled now");
        }
        cancelTerminalTransaction();
        return null;
      case TILL_TERM_GET_PROP:
        // The property is named by its tag code as a number, so a value of 0x0422 asks for
        // TILL_TERM_VW_FEE_RATE; an unknown code throws IOException from fromCode.
        return getProp(TLV.Tag.fromCode((int) request.get(TLV.Tag.TILL_TERM_PROP_TAG).numValue()));
      case TILL_TERM_SET_PROP:
        // The first child that is neither the request id nor the service id is the property; with
        // children REQUEST_ID, SERVICE_ID and TERM_VW_FEE_RATE the fee rate TLV goes to setProp,
        // and any later children are ignored.
        for (TLV tlv : request.children())
          if (tlv.tag() != TLV.Tag.TILL_REQUEST_ID && tlv.tag() != TLV.Tag.TILL_SERVICE_ID) return setProp(tlv);
        throw new IOException("No property in " + request.tag());
      default:
        return super.handle(request);
    }
  }

  /** Reports to the till that holds the device, also after the till closed this service. */
  @Override
  protected void report(TLV.Tag tag, TLV... fields) throws IOException {
    terminalHandler.send(message(tag, List.of(fields)));
  }

  protected void beginTransaction(TransactionOptions.Command command) throws IOException {
    // Test and set happen under one lock so two concurrent begins cannot both pass; the report is
    // sent outside it. With a PURCHASE running, the message reads A PURCHASE is in progress.
    synchronized (this) {
      if (transaction != null)
        throw new AbstractCommandHandler.CommandException(TerminalCommandError.TRANSACTION_IN_PROGRESS, "A " + transaction + " is in progress");
      transaction = command;
    }
    report(TLV.Tag.TILL_TERM_BEGIN, new TLV(TLV.Tag.TILL_TERM_COMMAND, CodeUtils.enumToString(command)));
  }

  protected void ecrMayCancelTerminalTransaction(boolean mayCancel) throws IOException {
    // The flag is stored before the report goes out, so a cancel the till sends in reaction to it
    // already finds it set; the report uses TILL_TERM_MAY_CANCEL as both message and field tag.
    synchronized (this) {
      this.mayCancel = mayCancel;
    }
    report(TLV.Tag.TILL_TERM_MAY_CANCEL, new TLV(TLV.Tag.TILL_TERM_MAY_CANCEL, mayCancel));
  }

  protected void reportCustomerDialog(CustomerDialog dialog) throws IOException {
    report(TLV.Tag.TILL_TERM_DIALOG, new TLV(TLV.Tag.TILL_TERM_CUSTOMER_DIALOG, CodeUtils.enumToString(dialog)));
  }

  protected void reportMessage(String message) throws IOException {
    report(TLV.Tag.TILL_TERM_MESSAGE, new TLV(TLV.Tag.TILL_MESSAGE, message));
  }

  protected void reportTransactionOutcome(TransactionOptions.Command command, TransactionOutcome outcome) throws IOException {
    report(TLV.Tag.TILL_TERM_OUTCOME, new TLV(TLV.Tag.TILL_TERM_COMMAND, CodeUtils.enumToString(command)),
        new TLV(TLV.Tag.TILL_TERM_TRANSACTION_OUTCOME, CodeUtils.enumToString(outcome)));
  }

  protected void endTransaction(TransactionOptions.Command command, boolean success) throws IOException {
    // State is cleared before reporting, so a new beginTransaction is accepted even if the report
    // throws.
    finish();
    report(TLV.Tag.TILL_TERM_END, new TLV(TLV.Tag.TILL_TERM_COMMAND, CodeUtils.enumToString(command)),
        new TLV(TLV.Tag.TILL_TERM_SUCCESS, success));
  }

  /** Ends the transaction as failed with the error's code and message; a failed report is logged. */
  protected void failTransaction(TransactionOptions.Command command, Exception error) {
    finish();
    try {
      // A CommandException contributes its own error code, any other exception the FAILED code;
      // String.valueOf turns a null message into the text null.
      report(TLV.Tag.TILL_TERM_END, new TLV(TLV.Tag.TILL_TERM_COMMAND, CodeUtils.enumToString(command)),
          new TLV(TLV.Tag.TILL_TERM_SUCCESS, false),
          new TLV(TLV.Tag.TILL_ERROR_CODE, error instanceof AbstractCommandHandler.CommandException ?
              ((AbstractCommandHandler.CommandException) error).errorCode : CodeUtils.enumToString(AbstractCommandHandler.CommandError.FAILED)),
          new TLV(TLV.Tag.TILL_MESSAGE, String.valueOf(error.getMessage())));
    } catch (IOException e) {
      logger.error("Failed to report the failure of {}: {}", command, e.getMessage());
    }
  }

  /**
   * Shared by endTransaction and failTransaction, it clears both fields together under the
   * monitor, so a cancel check sees either both old values or both cleared.
   */
  private synchronized void finish() {
    transaction = null;
    mayCancel = false;
  }

  protected Receipt createReceipt(Receipt.TransactionType transactionType, boolean merchantCopy, boolean customerCopy) {
    // Fields keep insertion order, so a receipt made here starts with transaction type, merchant
    // copy and customer copy.
    return new Receipt()
        .transactionType(transactionType)
        .merchantCopy(merchantCopy)
        .customerCopy(customerCopy);
  }

  /** A card receipt, sent to the till as TLVs; a null value leaves its field out. */
  public class Receipt {
    public enum TransactionType {PURCHASE, REFUND, PURCHASE_REVERSAL}

    public enum Status {APPROVED_OFFLINE, FAILED}

    public enum EntryMode {MANUAL, MAGSTRIPE, CHIP, CONTACTLESS}

    public enum VerificationMethod {NONE, ONLINE_PIN, OFFLINE_PIN, CVM_NOT_REQUIRED}

    /**
     * Keyed by tag, so setting a field again replaces its TLV while keeping its first position;
     * the values go out in that order.
     */
    private final Map<TLV.Tag, TLV> fields = new LinkedHashMap<>();

    /**
     * The checks run in order: strings as UTF-8, enums through enumToString, Boolean as flags,
     * Double as decimal strings, Date as its millisecond time, and anything else as a Number's
     * long, so currencyExponent(2) becomes the single byte 0x02.
     */
    private Receipt set(TLV.Tag tag, Object value) {
      if (value == null) fields.remove(tag);
      else if (value instanceof String) fields.put(tag, new TLV(tag, (String) value));
      else if (value instanceof Enum) fields.put(tag, new TLV(tag, CodeUtils.enumToString((Enum<?>) value)));
      else if (value instanceof Boolean) fields.put(tag, new TLV(tag, (boolean) (Boolean) value));
      else if (value instanceof Double) fields.put(tag, new TLV(tag, (double) (Double) value));
      else if (value instanceof Date) fields.put(tag, new TLV(tag, ((Date) value).getTime()));
      else fields.put(tag, new TLV(tag, ((Number) value).longValue()));
      return this;
    }

    public boolean has(TLV.Tag tag) {
      return fields.containsKey(tag);
    }

    /** Sends the receipt and waits for the till to take it. */
    public void send(int timeoutMillis) throws IOException {
      // The field TLVs are passed in map order as the children of a TILL_CARD_RECEIPT message.
      terminalHandler.request(message(TLV.Tag.TILL_CARD_RECEIPT, fields.values()), timeoutMillis);
    }

    /**
     * Setters taking primitives cannot remove a field, since their boxed value is never null; only
     * the String, enum and Date setters can clear one with null.
     */
    public Receipt transactionType(TransactionType v) {return set(TLV.Tag.TILL_CARD_RECEIPT_TRANSACTION_TYPE, v);}
    public Receipt merchantCopy(boolean v) {return set(TLV.Tag.TILL_CARD_RECEIPT_MERCHANT_COPY, v);}
    public Receipt customerCopy(boolean v) {return set(TLV.Tag.TILL_CARD_RECEIPT_CUSTOMER_COPY, v);}
    public Receipt currencyCode(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_CURRENCY_CODE, v);}
    public Receipt currencyExponent(int v) {return set(TLV.Tag.TILL_CARD_RECEIPT_CURRENCY_EXPONENT, v);}
    public Receipt txAmount(double v) {return set(TLV.Tag.TILL_CARD_RECEIPT_TX_AMOUNT, v);}
    public Receipt cbAmount(double v) {return set(TLV.Tag.TILL_CARD_RECEIPT_CB_AMOUNT, v);}
    public Receipt extraAmount(double v) {return set(TLV.Tag.TILL_CARD_RECEIPT_EXTRA_AMOUNT, v);}
    public Receipt status(Status v) {return set(TLV.Tag.TILL_CARD_RECEIPT_STATUS, v);}
    public Receipt statusMessage(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_STATUS_MESSAGE, v);}
    public Receipt acquirersRefNo(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_ACQUIRERS_REF_NO, v);}
    public Receipt bankAgentName(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_BANK_AGENT_NAME, v);}
    public Receipt batchID(long v) {return set(TLV.Tag.TILL_CARD_RECEIPT_BATCH_ID, v);}
    public Receipt pan(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_PAN, v);}
    public Receipt cardApp(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_CARD_APP, v);}
    public Receipt cardHolder(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_CARD_HOLDER, v);}
    public Receipt requestID(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_REQUEST_ID, v);}
    public Receipt transactionReference(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_TRANSACTION_REFERENCE, v);}
    public Receipt transmissionID(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_TRANSMISSION_ID, v);}
    public Receipt transactionID(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_TRANSACTION_ID, v);}
    public Receipt transactionDate(Date v) {return set(TLV.Tag.TILL_CARD_RECEIPT_TRANSACTION_DATE, v);}
    public Receipt aid(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_AID, v);}
    public Receipt entryMode(EntryMode v) {return set(TLV.Tag.TILL_CARD_RECEIPT_ENTRY_MODE, v);}
    public Receipt verificationMethod(VerificationMethod v) {return set(TLV.Tag.TILL_CARD_RECEIPT_VERIFICATION_METHOD, v);}
    public Receipt terminalID(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_TERMINAL_ID, v);}
    public Receipt authApprovalCode(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_AUTH_APPROVAL_CODE, v);}
    public Receipt authChannel(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_AUTH_CHANNEL, v);}
    public Receipt authResponder(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_AUTH_RESPONDER, v);}
    public Receipt authResponseCode(String v) {return set(TLV.Tag.TILL_CARD_RECEIPT_AUTH_RESPONSE_CODE, v);}
    public Receipt cardHolderSignature(boolean v) {return set(TLV.Tag.TILL_CARD_RECEIPT_CARD_HOLDER_SIGNATURE, v);}
  }
}
