// Stand-in for the UsbSerial library (com.felhr.usbserial): the callback of a serial port's reads.
package com.felhr.usbserial;

public interface UsbSerialInterface {
  interface UsbReadCallback {
    void onReceivedData(byte[] data);

    void onError();
  }
}
