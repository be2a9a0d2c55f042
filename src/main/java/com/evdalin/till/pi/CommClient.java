/*
 * Accepts TLS connections from tills on a fixed port and runs each one as a Session on the
 * executor, which reads TLV messages in a loop. Replies and errors from the till complete the
 * request waiting under the same request id, and every other message goes to the command handler,
 * whose fields or error go back tagged with the request's id. The set of sessions is shared by the
 * accept loop, the session threads and stop. loadSSLKeys must succeed before start, and closing a
 * session releases the device if that till held it.
 */
package com.evdalin.till.pi;

import com.evdalin.util.CodeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TLS listener through which tills reach the command handler: one session per connection,
 * each a stream of TLV messages.
 */
public class CommClient {
  private static final Logger logger = LoggerFactory.getLogger(CommClient.class);

  /** The fixed port a till is given with the device's host. */
  public static final int PORT = 48123;

  private final ExecutorService executor;
  private final AbstractCommandHandler commandHandler;
  private final InetAddress bindAddress;
  /**
   * Concurrent, because the accept thread adds sessions while session threads and stop remove
   * them.
   */
  private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

  private SSLContext sslContext;
  private ServerSocket serverSocket;

  public CommClient(ExecutorService executor, AbstractCommandHandler commandHandler, InetAddress bindAddress) {
    this.executor = executor;
    this.commandHandler = commandHandler;
    this.bindAddress = bindAddress;
  }

  /** Loads the server's key and certificate from a PKCS#12 key store. */
  public void loadSSLKeys(InputStream keyStore, char[] password) throws IOException {
    try (InputStream in = keyStore) {
      KeyStore keys = KeyStore.getInstance("PKCS12");
      keys.load(in, password);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, password);
      sslContext = SSLContext.getInstance("TLS");
      sslContext.init(kmf.getKeyManagers(), null, null);
    } catch (GeneralSecurityException e) {
      throw new IOException("Failed to load TLS keys: " + e.getMessage(), e);
    }
  }

  public synchronized void start() throws IOException {
    if (sslContext == null) throw new IOException("No TLS keys loaded");
    // Calling start again while already listening does nothing.
    if (serverSocket != null) return;
    ServerSocket server = sslContext.getServerSocketFactory().createServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(bindAddress, PORT));
    serverSocket = server;
    logger.info("Listening on {}", server.getLocalSocketAddress());
    // The accept loop runs until accept throws, which includes stop closing the server socket;
    // each accepted connection then gets its own task on the executor.
    executor.execute(() -> {
      try {
        while (true) {
          Session session = new Session(server.accept());
          sessions.add(session);
          executor.execute(session::run);
        }
      } catch (IOException e) {
        logger.info("Listener on {} closed: {}", server.getLocalSocketAddress(), e.getMessage());
      }
    });
  }

  /** Closes the listener and every session; the handler is closed with them. */
  public synchronized void stop() {
    try {
      if (serverSocket != null) serverSocket.close();
    } catch (IOException e) {
      logger.warn("Failed to close listener: {}", e.getMessage());
    }
    serverSocket = null;
    // Iterates over a copy, because each Session.close removes itself from the set.
    for (Session session : new ArrayList<>(sessions)) session.close();
  }

  private class Session implements AbstractCommandHandler.CommandExecutor, Closeable {
    private final Socket socket;
    private final OutputStream out;
    private final AtomicLong nextRequestID = new AtomicLong();
    private final Map<Long, CompletableFuture<TLV>> pending = new ConcurrentHashMap<>();

    Session(Socket socket) throws IOException {
      this.socket = socket;
      this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    void run() {
      logger.info("Till connected from {}", socket.getRemoteSocketAddress());
      try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
        while (true) {
          TLV message = TLV.read(in);
          if (message.tag() == TLV.Tag.TILL_REPLY || message.tag() == TLV.Tag.TILL_ERROR) {
            // The request id selects the waiting request call; a reply whose request has already
            // timed out finds no entry and is dropped.
            CompletableFuture<TLV> reply = pending.remove(message.get(TLV.Tag.TILL_REQUEST_ID).numValue());
            if (reply != null) reply.complete(message);
          } else {
            execute(message);
          }
        }
      } catch (IOException e) {
        logger.info("Till {} disconnected: {}", socket.getRemoteSocketAddress(), e.toString());
      } finally {
        // Runs on disconnect and on read errors alike, so a vanished till never keeps the device
        // open.
        close();
      }
    }

    /**
     * The reply carries the request's id when it has one, so the till can match it. A
     * CommandException becomes an error with its own code, and any other failure becomes FAILED
     * with the exception text.
     */
    private void execute(TLV request) throws IOException {
      TLV id = request.find(TLV.Tag.TILL_REQUEST_ID);
      List<TLV> fields = new ArrayList<>();
      if (id != null) fields.add(id);
      TLV.Tag tag = TLV.Tag.TILL_REPLY;
      try {
        fields.addAll(List.of(commandHandler.handle(this, request)));
      } catch (AbstractCommandHandler.CommandException e) {
        tag = error(fields, e.errorCode, e.getMessage());
      } catch (IOException | RuntimeException e) {
        logger.warn("{} failed: {}", request.tag(), e.toString());
        tag = error(fields, CodeUtils.enumToString(AbstractCommandHandler.CommandError.FAILED), e.toString());
      }
      send(new TLV(tag, fields));
    }

    private TLV.Tag error(List<TLV> fields, String code, String message) {
      fields.add(new TLV(TLV.Tag.TILL_ERROR_CODE, code));
      // String.valueOf turns a null exception message into the text "null" rather than a null
      // field.
      fields.add(new TLV(TLV.Tag.TILL_MESSAGE, String.valueOf(message)));
      return TLV.Tag.TILL_ERROR;
    }

    @Override
    public void send(TLV message) throws IOException {
      // Locking on the stream stops replies from the session thread and reports from service
      // threads from interleaving their bytes.
      synchronized (out) {
        message.write(out);
        out.flush();
      }
    }

    @Override
    public TLV request(TLV message, int timeoutMillis) throws IOException {
      // Ids are counted per session and start at 1.
      long id = nextRequestID.incrementAndGet();
      CompletableFuture<TLV> reply = new CompletableFuture<>();
      // Registered before the send, so a reply that arrives quickly still finds its future.
      pending.put(id, reply);
      List<TLV> fields = new ArrayList<>();
      fields.add(new TLV(TLV.Tag.TILL_REQUEST_ID, id));
      fields.addAll(message.children());
      try {
        send(new TLV(message.tag(), fields));
        TLV answer = reply.get(timeoutMillis, TimeUnit.MILLISECONDS);
        if (answer.tag() == TLV.Tag.TILL_ERROR)
          throw new IOException("Till refused " + message.tag() + ": " + answer.get(TLV.Tag.TILL_MESSAGE).stringValue());
        return answer;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new InterruptedIOException();
      } catch (TimeoutException e) {
        throw new InterruptedIOException("No reply to " + message.tag() + " within " + timeoutMillis + " ms");
      } catch (ExecutionException e) {
        // Reached when close fails the pending futures after the till disconnects.
        throw new IOException(e.getCause());
      } finally {
        // Removing in finally drops the entry after a timeout or failure as well.
        pending.remove(id);
      }
    }

    @Override
    public void close() {
      // Only the call that actually removes the session goes on, so a second close, from run or
      // from stop, does nothing.
      if (!sessions.remove(this)) return;
      commandHandler.close(this);
      pending.values().forEach(reply -> reply.completeExceptionally(new IOException("Till disconnected")));
      try {
        socket.close();
      } catch (IOException e) {
        logger.warn("Failed to close connection: {}", e.getMessage());
      }
    }
  }
}
