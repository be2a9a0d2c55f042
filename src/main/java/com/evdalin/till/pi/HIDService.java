package com.evdalin.till.pi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A HID service (scanner, scale, card reader): once the till opens it, it is started, and its
 * events reach the till as HID usages and values.
 */
public abstract class HIDService extends AbstractCommandHandler.Service {
  /** One HID control's value; usage is the usage page << 16 | the usage id. */
  public static class HIDEvent {
    public final int usage;
    public final int value;

    public HIDEvent(short page, short id, int value) {
      this(((page & 0xffff) << 16) | (id & 0xffff), value);
    }

    public HIDEvent(int usage, int value) {
      this.usage = usage;
      this.value = value;
    }

    @Override
    public String toString() {
      return String.format("%08x=%d", usage, value);
    }
  }

  protected HIDService(String id, String name, EnumSet<AbstractCommandHandler.Service.Hint> hint) {
    super(id, name, hint);
  }

  @Override
  public String type() {
    return "hid";
  }

  protected abstract void start() throws IOException;

  protected abstract void stop() throws IOException;

  protected abstract boolean isStarted();

  @Override
  public void open(AbstractCommandHandler commandHandler) throws IOException {
    super.open(commandHandler);
    if (!isStarted()) start();
  }

  @Override
  public void close() throws IOException {
    try {
      stop();
    } finally {
      super.close();
    }
  }

  protected void reportHIDEvents(HIDEvent... events) throws IOException {
    List<TLV> list = new ArrayList<>();
    for (HIDEvent event : events)
      list.add(new TLV(TLV.Tag.TILL_HID_EVENT, new TLV(TLV.Tag.TILL_HID_USAGE, event.usage), new TLV(TLV.Tag.TILL_HID_VALUE, event.value)));
    report(TLV.Tag.TILL_HID_EVENTS, list.toArray(new TLV[0]));
  }

  protected void reportHIDError(String message) throws IOException {
    report(TLV.Tag.TILL_HID_ERROR, new TLV(TLV.Tag.TILL_MESSAGE, String.valueOf(message)));
  }
}
