package com.evdalin.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards the device's log (logcat) to a syslog server: each line becomes an RFC 5424 message
 * over UDP with the tag as HOSTNAME and the app name as APP-NAME.
 */
public class SysLogger {
  private static final Logger logger = LoggerFactory.getLogger(SysLogger.class);

  private final String tag;
  private final String appName;
  private final InetSocketAddress address;
  private final SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);

  public SysLogger(String tag, String appName, InetSocketAddress address) {
    this.tag = tag;
    this.appName = appName;
    this.address = address;
    timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /** Reads the log from the given date on, with the extra logcat arguments, on the executor. */
  public void start(String[] args, Date since, ExecutorService executor) {
    List<String> command = new ArrayList<>(List.of("logcat", "-v", "tag", "-T",
        new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT).format(since)));
    command.addAll(List.of(args));
    executor.execute(() -> forward(command));
  }

  private void forward(List<String> command) {
    try (DatagramSocket socket = new DatagramSocket()) {
      Process logcat = new ProcessBuilder(command).redirectErrorStream(true).start();
      BufferedReader in = new BufferedReader(new InputStreamReader(logcat.getInputStream(), StandardCharsets.UTF_8));
      boolean failing = false;
      for (String line; (line = in.readLine()) != null; ) {
        try {
          byte[] message = format(line).getBytes(StandardCharsets.UTF_8);
          // Resolved for every message: the server's address may change while the app runs
          socket.send(new DatagramPacket(message, message.length,
              InetAddress.getByName(address.getHostString()), address.getPort()));
          failing = false;
        } catch (IOException e) {
          // Reported once per outage: the report itself is a log line that comes back here
          if (!failing) logger.warn("Failed to send to syslog {}: {}", address, e.getMessage());
          failing = true;
        }
      }
      logger.warn("logcat ended");
    } catch (IOException e) {
      logger.error("Failed to forward the log: {}", e.getMessage());
    }
  }

  private String format(String line) {
    // "-v tag" lines start with the priority letter: "I/tag: message"
    int priority = line.length() > 1 && line.charAt(1) == '/' ? "VDIWEFA".indexOf(line.charAt(0)) : -1;
    int severity = priority < 0 ? 6 : "7764321".charAt(priority) - '0';
    // <PRI>VERSION TIMESTAMP HOSTNAME APP-NAME PROCID MSGID STRUCTURED-DATA MSG, facility user (1)
    return "<" + (8 + severity) + ">1 " + timestamp.format(new Date()) + " " + tag + " "
        + appName + " - - - " + line;
  }
}
