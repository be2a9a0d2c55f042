// Stands in for Capacitor's com.getcapacitor.PluginCall: one call from the web UI with its data,
// answered once by resolve or reject.
package com.getcapacitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginCall {
  private static final Logger logger = LoggerFactory.getLogger(PluginCall.class);

  /** Receives the answer: data on resolve, or the message on reject (data then null). */
  public interface Responder {
    void respond(JSObject data, String error);
  }

  private final JSObject data;
  private final Responder responder;

  public PluginCall(JSObject data, Responder responder) {
    this.data = data;
    this.responder = responder;
  }

  public JSObject getData() {
    return data;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    responder.respond(data, null);
  }

  public void reject(String message) {
    responder.respond(null, message);
  }

  public void reject(String message, Exception e) {
    logger.error(message, e);
    reject(message);
  }
}
