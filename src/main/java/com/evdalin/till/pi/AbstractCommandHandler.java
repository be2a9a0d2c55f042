package com.evdalin.till.pi;

import com.evdalin.util.CodeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device side of the peripheral interface: one device with its services, opened by one till
 * at a time. CommClient hands it each request of a connected till.
 */
public abstract class AbstractCommandHandler {
  private static final Logger logger = LoggerFactory.getLogger(AbstractCommandHandler.class);

  /** Device types, by the id the web UI and the till use. */
  public enum Type {
    PIPIT;

    public static Type fromID(String id) {
      return CodeUtils.stringToEnum(Type.class, id);
    }
  }

  /** Errors of the handler itself; the till gets their wire names as error codes. */
  public enum CommandError {
    NOT_OPEN,
    DEVICE_BUSY,
    UNKNOWN_COMMAND,
    UNKNOWN_SERVICE,
    SERVICE_NOT_OPEN,
    UNSUPPORTED_OPERATION,
    FAILED
  }

  /** The handler's way back to the connected till. */
  public interface CommandExecutor {
    /** Sends a report or event. */
    void send(TLV message) throws IOException;

    /** Sends a request and waits for the till's reply. */
    TLV request(TLV message, int timeoutMillis) throws IOException;
  }

  public static class CommandException extends IOException {
    public final String errorCode;

    public CommandException(Enum<?> error, String message) {
      super(message);
      this.errorCode = CodeUtils.enumToString(error);
    }
  }

  /** A service of the device that the till can open. */
  public abstract static class Service {
    public enum Hint {PRINTER, SCANNER, SCALE, MSR, DISPLAY}

    private final String id;
    private final String name;
    protected final EnumSet<Hint> hint;
    protected AbstractCommandHandler commandHandler;

    protected Service(String id, String name, EnumSet<Hint> hint) {
      this.id = id;
      this.name = name;
      this.hint = hint == null ? EnumSet.noneOf(Hint.class) : hint;
    }

    public String id() {
      return id;
    }

    public String name() {
      return name;
    }

    /** The wire name of the kind of service: "serial", "hid" or "term". */
    public abstract String type();

    public synchronized boolean isOpen() {
      return commandHandler != null;
    }

    public void open(AbstractCommandHandler commandHandler) throws IOException {
      synchronized (this) {
        this.commandHandler = commandHandler;
      }
    }

    public void close() throws IOException {
      synchronized (this) {
        this.commandHandler = null;
      }
    }

    /** Sends a report of this service to the till that opened it. */
    protected void report(TLV.Tag tag, TLV... fields) throws IOException {
      AbstractCommandHandler handler;
      synchronized (this) {
        handler = commandHandler;
      }
      if (handler == null) throw new CommandException(CommandError.SERVICE_NOT_OPEN, id + " is not open");
      handler.send(message(tag, List.of(fields)));
    }

    /** A message of this service: its id, then the fields. */
    protected TLV message(TLV.Tag tag, Collection<TLV> fields) {
      List<TLV> children = new ArrayList<>();
      children.add(new TLV(TLV.Tag.TILL_SERVICE_ID, id));
      children.addAll(fields);
      return new TLV(tag, children);
    }

    /** Handles a request for this service beyond open and close. */
    protected TLV handle(TLV request) throws IOException {
      throw new CommandException(CommandError.UNSUPPORTED_OPERATION, request.tag() + " is not supported by " + id);
    }

    @Override
    public String toString() {
      return String.format(Locale.ROOT, "%s[%s]", getClass().getSimpleName(), id);
    }
  }

  private final String deviceID;
  private final String deviceName;
  private final Type deviceType;
  private final String model;
  private final String version;

  private final Map<String, Service> services = new LinkedHashMap<>();
  private volatile CommandExecutor executor;
  private boolean exclusive;

  protected AbstractCommandHandler(String deviceID, String deviceName, Type deviceType, String model, String version) {
    this.deviceID = deviceID;
    this.deviceName = deviceName;
    this.deviceType = deviceType;
    this.model = model;
    this.version = version;
  }

  public String id() {
    return deviceID;
  }

  /**
   * Opens the device for the till with the given serial. While one till holds it exclusively,
   * others are refused; otherwise the last till to open it gets its reports.
   */
  public synchronized void open(String interfaceAddress, boolean exclusive, CommandExecutor executor) throws IOException {
    if (this.executor != null && this.executor != executor && this.exclusive)
      throw new CommandException(CommandError.DEVICE_BUSY, deviceID + " is opened exclusively by another till");
    this.executor = executor;
    this.exclusive = exclusive;
    logger.info("{} opened by {}{}", deviceID, interfaceAddress, exclusive ? " exclusively" : "");
    updateServices();
  }

  /** Closes every open service and releases the device. */
  public synchronized void close() {
    for (Service service : services.values()) closeService(service);
    executor = null;
    exclusive = false;
  }

  /** Closes the device if the given till holds it: a till's connection has ended. */
  synchronized void close(CommandExecutor executor) {
    if (this.executor == executor) close();
  }

  synchronized boolean isOpenedBy(CommandExecutor executor) {
    return this.executor == executor;
  }

  /** Refreshes the list of services; called when the device is opened and listed. */
  protected abstract void updateServices();

  /** Replaces the services; open services that are gone are closed. */
  protected synchronized void updateServices(List<Service> services) {
    Map<String, Service> updated = new LinkedHashMap<>();
    for (Service service : services) updated.put(service.id(), service);
    for (Service service : this.services.values())
      if (updated.get(service.id()) != service) closeService(service);
    this.services.clear();
    this.services.putAll(updated);
  }

  private void closeService(Service service) {
    try {
      if (service.isOpen()) service.close();
    } catch (IOException e) {
      logger.warn("Failed to close {}: {}", service, e.getMessage());
    }
  }

  /** Sends a report to the till that holds the device. */
  public void send(TLV message) throws IOException {
    currentExecutor().send(message);
  }

  /** Sends a request to the till that holds the device and waits for its reply. */
  public TLV request(TLV message, int timeoutMillis) throws IOException {
    return currentExecutor().request(message, timeoutMillis);
  }

  private CommandExecutor currentExecutor() throws CommandException {
    CommandExecutor executor = this.executor;
    if (executor == null) throw new CommandException(CommandError.NOT_OPEN, deviceID + " is not open");
    return executor;
  }

  /**
   * Handles one request of a till and returns the fields of its reply. The first request of a till
   * must open the device.
   */
  TLV[] handle(CommandExecutor from, TLV request) throws IOException {
    if (request.tag() == TLV.Tag.TILL_OPEN) {
      TLV exclusiveFlag = request.find(TLV.Tag.TILL_EXCLUSIVE);
      open(request.get(TLV.Tag.TILL_SERIAL).stringValue(), exclusiveFlag != null && exclusiveFlag.flagValue(), from);
      return new TLV[]{
          new TLV(TLV.Tag.TILL_DEVICE_ID, deviceID),
          new TLV(TLV.Tag.TILL_DEVICE_NAME, deviceName),
          new TLV(TLV.Tag.TILL_DEVICE_TYPE, CodeUtils.enumToString(deviceType)),
          new TLV(TLV.Tag.TILL_DEVICE_MODEL, model),
          new TLV(TLV.Tag.TILL_DEVICE_VERSION, version)};
    }
    if (!isOpenedBy(from)) throw new CommandException(CommandError.NOT_OPEN, deviceID + " is not open");

    switch (request.tag()) {
      case TILL_CLOSE:
        close(from);
        return new TLV[0];
      case TILL_LIST_SERVICES:
        return listServices();
      case TILL_SERVICE_OPEN: {
        Service service = service(request);
        if (service instanceof SerialService) {
          TLV baudRate = request.find(TLV.Tag.TILL_SERIAL_BAUD_RATE);
          TLV config = request.find(TLV.Tag.TILL_SERIAL_CONFIG);
          ((SerialService) service).setPortParameters(baudRate == null ? 9600 : (int) baudRate.numValue(),
              config == null ? "8N1" : config.stringValue());
        }
        if (service.isOpen()) service.close();
        service.open(this);
        return new TLV[0];
      }
      case TILL_SERVICE_CLOSE: {
        Service service = service(request);
        if (service.isOpen()) service.close();
        return new TLV[0];
      }
      default: {
        if (request.find(TLV.Tag.TILL_SERVICE_ID) == null)
          throw new CommandException(CommandError.UNKNOWN_COMMAND, "Unknown command " + request.tag());
        Service service = service(request);
        if (!service.isOpen()) throw new CommandException(CommandError.SERVICE_NOT_OPEN, service.id() + " is not open");
        TLV reply = service.handle(request);
        return reply == null ? new TLV[0] : new TLV[]{reply};
      }
    }
  }

  private synchronized TLV[] listServices() {
    updateServices();
    List<TLV> list = new ArrayList<>();
    for (Service service : services.values()) {
      List<TLV> fields = new ArrayList<>();
      fields.add(new TLV(TLV.Tag.TILL_SERVICE_ID, service.id()));
      fields.add(new TLV(TLV.Tag.TILL_SERVICE_NAME, service.name()));
      fields.add(new TLV(TLV.Tag.TILL_SERVICE_TYPE, service.type()));
      for (Service.Hint hint : service.hint)
        fields.add(new TLV(TLV.Tag.TILL_SERVICE_HINT, CodeUtils.enumToString(hint)));
      list.add(new TLV(TLV.Tag.TILL_SERVICE, fields));
    }
    return list.toArray(new TLV[0]);
  }

  private synchronized Service service(TLV request) throws IOException {
    String id = request.get(TLV.Tag.TILL_SERVICE_ID).stringValue();
    Service service = services.get(id);
    if (service == null) throw new CommandException(CommandError.UNKNOWN_SERVICE, "Unknown service " + id);
    return service;
  }
}
