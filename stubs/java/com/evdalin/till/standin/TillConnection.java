/*
 * Stand-in for the till (the ECR, another program): the till's side of the peripheral-interface
 * link, a TLS connection carrying TLV requests, replies and the device's reports.
 */
package com.evdalin.till.standin;

import com.evdalin.till.pi.TLV;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class TillConnection implements Closeable {
  /** The device's certificate that the till trusts: the app's key store. */
  public static final String DEVICE_KEYS = "src/main/assets/evdalin-pipit.p12";

  /** An error reply of the device. */
  public static class DeviceError extends IOException {
    public final String code;

    DeviceError(String code, String message) {
      super(code + ": " + message);
      this.code = code;
    }
  }

  private final SSLSocket socket;
  private final OutputStream out;
  private final AtomicLong nextRequestID = new AtomicLong();
  private final Map<Long, CompletableFuture<TLV>> pending = new ConcurrentHashMap<>();
  private final BlockingQueue<TLV> messages = new LinkedBlockingQueue<>();

  public TillConnection(String host, int port) throws IOException {
    try (InputStream in = new FileInputStream(DEVICE_KEYS)) {
      KeyStore trusted = KeyStore.getInstance("PKCS12");
      trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trusted);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, tmf.getTrustManagers(), null);
      socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
      socket.startHandshake();
      out = socket.getOutputStream();
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
    Thread reader = new Thread(this::read, "till reader");
    reader.setDaemon(true);
    reader.start();
  }

  private void read() {
    try (InputStream in = socket.getInputStream()) {
      while (true) {
        TLV message = TLV.read(in);
        if (message.tag() == TLV.Tag.TILL_REPLY || message.tag() == TLV.Tag.TILL_ERROR) {
          CompletableFuture<TLV> reply = pending.remove(message.get(TLV.Tag.TILL_REQUEST_ID).numValue());
          if (reply != null) reply.complete(message);
        } else {
          // A receipt is a request of the device: the till takes it and answers
          if (message.tag() == TLV.Tag.TILL_CARD_RECEIPT) send(new TLV(TLV.Tag.TILL_REPLY, message.get(TLV.Tag.TILL_REQUEST_ID)));
          messages.add(message);
        }
      }
    } catch (IOException e) {
      pending.values().forEach(reply -> reply.completeExceptionally(e));
    }
  }

  private void send(TLV message) throws IOException {
    synchronized (out) {
      message.write(out);
      out.flush();
    }
  }

  /** Sends a request and returns the device's reply; an error reply throws DeviceError. */
  public TLV request(TLV.Tag command, TLV... fields) throws IOException {
    long id = nextRequestID.incrementAndGet();
    CompletableFuture<TLV> reply = new CompletableFuture<>();
    pending.put(id, reply);
    List<TLV> children = new ArrayList<>();
    children.add(new TLV(TLV.Tag.TILL_REQUEST_ID, id));
    children.addAll(List.of(fields));
    send(new TLV(command, children));
    TLV answer;
    try {
      answer = reply.get(60, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw e instanceof InterruptedException ? new InterruptedIOException() : new IOException("No reply to " + command, e);
    }
    if (answer.tag() == TLV.Tag.TILL_ERROR)
      throw new DeviceError(answer.get(TLV.Tag.TILL_ERROR_CODE).stringValue(), answer.get(TLV.Tag.TILL_MESSAGE).stringValue());
    return answer;
  }

  /** The next report or request of the device, or null after the timeout. */
  public TLV next(long timeoutMillis) throws InterruptedException {
    return messages.poll(timeoutMillis, TimeUnit.MILLISECONDS);
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }
}
