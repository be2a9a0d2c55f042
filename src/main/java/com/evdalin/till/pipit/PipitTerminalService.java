/*
 * Bridges the till's payment-terminal model to the plugin's event channel. Activation, transaction
 * start and cancellation are sent as "pipit-terminal" events whose "state" field tells them apart.
 * A transaction has two phases. triggerTerminalTransaction opens it and publishes its options.
 * useVirtualCard later closes it with an outcome, an optional message and optional receipt data.
 */
package com.evdalin.till.pipit;

import com.getcapacitor.JSObject;
import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.TerminalService;
import com.evdalin.util.CodeUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PipitTerminalService extends TerminalService {
	private static final Logger logger = LoggerFactory.getLogger(PipitTerminalService.class);

	private final PipitPlugin plugin;

	public PipitTerminalService(PipitCommandHandler commandHandler, PipitPlugin plugin, String id, String name) {
		super(commandHandler, id, name, null);
		this.plugin = plugin;
	}

	@Override
	protected boolean setActivated(boolean activate) {
		// The event is emitted before the superclass call, so it goes out whatever that call
		// returns.
		plugin.emitPipitEvent(new JSObject()
			.put("type", "pipit-terminal")
			.put("state", activate ? "open" : "closed")
		);
		return super.setActivated(activate);
	}

	@Override
	protected void triggerTerminalTransaction(TransactionOptions options) throws IOException {
		// Only PURCHASE, REVERSAL and REFUND are accepted; every other command throws a
		// CommandException with UNSUPPORTED_TRANSACTION_TYPE before any transaction is begun.
		switch (options.command) {
		case PURCHASE:
		case REVERSAL:
		case REFUND:
			beginTransaction(options.command);
			// Cancellation stays enabled while the transaction waits; useVirtualCard disables it
			// again as its first step.
			ecrMayCancelTerminalTransaction(true);
			reportCustomerDialog(CustomerDialog.PLEASE_WAIT);

			// The event carries every option, so the listener receives all it needs to run the
			// payment; the command is sent as a string via CodeUtils.enumToString.
			plugin.emitPipitEvent(new JSObject()
				.put("type", "pipit-terminal")
				.put("state", "started")
				.put("options", new JSObject()
					.put("command", CodeUtils.enumToString(options.command))
					.put("sendReceipt", options.sendReceipt)
					.put("currencyCode", options.currencyCode)
					.put("currencyExponent", options.currencyExponent)
					.put("txAmount", options.txAmount)
					.put("cbAmount", options.cbAmount)
					.put("vatAmount", options.vatAmount)
					.put("extraAmount", options.extraAmount)
					.put("origTxRef", options.origTxRef)
					.put("requestID", options.requestID)
				)
			);
			break;
		default:
			throw new AbstractCommandHandler.CommandException(TerminalCommandError.UNSUPPORTED_TRANSACTION_TYPE, "Pipit terminals do not support transaction type " + options.command);
		}
	}

	/**
	 * Any exception here, including interruption of the sleeps, is routed to failTransaction
	 * instead of being thrown.
	 */
	public void useVirtualCard(TransactionOptions.Command command, TransactionOutcome transactionOutcome, String message, JSONObject receiptData) throws IOException {
		try {
			ecrMayCancelTerminalTransaction(false);

			if (message != null) {
				reportMessage(message);
				// A message stays shown for one second on OK and three seconds on any other
				// outcome.
				Thread.sleep(transactionOutcome == TransactionOutcome.OK ? 1000 : 3000);
			} else if (transactionOutcome == TransactionOutcome.OK) {
				reportCustomerDialog(CustomerDialog.PROCESSING);
			}

			// Send receipt from card response if any
			if (receiptData != null) {
				try {
					// MethodName -> Method
					Map<String, Method> methods = Stream.of(Receipt.class.getMethods()).collect(
						// Ambiguous, pick any
						Collectors.toMap(Method::getName, Function.identity(), (m1, m2) -> m1)
					);

					// A missing transactionType, merchantCopy or customerCopy makes the JSON
					// getters throw, which only skips the receipt (caught below).
					Receipt receipt = createReceipt(
						CodeUtils.stringToEnum(Receipt.TransactionType.class, receiptData.getString("transactionType")),
						receiptData.getBoolean("merchantCopy"),
						receiptData.getBoolean("customerCopy")
					);

					receiptData.keys().forEachRemaining(name -> {
						Method method = methods.get(name);
						// Only keys naming a one-argument Receipt method that returns Receipt are
						// applied; all other keys are ignored.
						if (method != null && Receipt.class.equals(method.getReturnType()) && method.getParameterTypes().length == 1) {
							Class paramType = method.getParameterTypes()[0];
							Object param = receiptData.opt(name);

							try {
								if (param != null && paramType == Date.class) {
									// Date parameters must be instant strings accepted by
									// Instant.parse.
									param = Date.from(Instant.parse(param.toString()));
								} else if (param != null && paramType.isEnum()) {
									param = CodeUtils.stringToEnum(paramType, param.toString());
								}

								method.invoke(receipt, param);
							} catch (Exception e) {
								logger.warn("Failed to set receipt property {}={}: {}", name, param, e.toString());
							}
						}
					});

					// A send failure is logged, and the outcome is still reported.
					receipt.send(60_000);
				} catch (Exception e) {
					logger.error("Failed to send receipt: {}", e.toString());
				}
			}

			reportTransactionOutcome(command, transactionOutcome);
			// The outcome is reported, then one second passes before the transaction ends.
			Thread.sleep(1_000);
			endTransaction(command, transactionOutcome == TransactionOutcome.OK);
		} catch (Exception e) {
			failTransaction(command, e);
		}
	}

	@Override
	protected void cancelTerminalTransaction() {
		// Cancelling only emits an event and changes no local state.
		plugin.emitPipitEvent(new JSObject()
			.put("type", "pipit-terminal")
			.put("state", "cancelled")
		);
	}
}
