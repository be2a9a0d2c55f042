// Stand-in for the UsbSerial library (com.felhr.usbserial): a serial port on a USB CDC ACM device,
// driven through the UsbDeviceConnection. Only CDC is served; the chip drivers (FTDI, CP210x,
// PL2303) are not, so createUsbSerialDevice gives null for those.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class UsbSerialDevice {
  private final UsbDeviceConnection connection;
  private final UsbInterface data, control;
  private UsbEndpoint in, out;
  private volatile boolean reading;
  // The line coding: stop bits 1, 2 or 3 (1.5), parity 0-4 (none, odd, even, mark, space)
  private int baudRate = 9600, dataBits = 8, stopBits = 1, parity = 0;

  private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface data, UsbInterface control) {
    this.connection = connection;
    this.data = data;
    this.control = control;
  }

  /** A port on the device's CDC data interface with that id; null for other interfaces. */
  public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int interfaceId) {
    UsbInterface data = null, control = null;
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface usbInterface = device.getInterface(i);
      if (control == null && usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) control = usbInterface;
      if (usbInterface.getId() == interfaceId && isCdcInterface(usbInterface)) data = usbInterface;
    }
    return data == null ? null : new UsbSerialDevice(connection, data, control == null ? data : control);
  }

  public static boolean isCdcDevice(UsbDevice device) {
    for (int i = 0; i < device.getInterfaceCount(); i++)
      if (isCdcInterface(device.getInterface(i))) return true;
    return false;
  }

  /** The CDC data interface: the one with the bulk endpoints. */
  public static boolean isCdcInterface(UsbInterface usbInterface) {
    return usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA;
  }

  /** Finds the bulk endpoints and claims the data interface. */
  public boolean open() {
    for (int i = 0; i < data.getEndpointCount(); i++) {
      UsbEndpoint endpoint = data.getEndpoint(i);
      if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
      if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
      else out = endpoint;
    }
    return in != null && out != null && connection.claimInterface(data, true);
  }

  public int writeSync(byte[] buffer) {
    return connection.bulkTransfer(out, buffer, buffer.length, 5000);
  }

  /** Reads on a thread of its own until closed or failed; a failure calls onError. */
  public void read(UsbSerialInterface.UsbReadCallback callback) {
    reading = true;
    new Thread(() -> {
      byte[] buffer = new byte[in.getMaxPacketSize()];
      while (reading) {
        long start = System.currentTimeMillis();
        int n = connection.bulkTransfer(in, buffer, buffer.length, 100);
        if (n > 0) {
          callback.onReceivedData(Arrays.copyOf(buffer, n));
        } else if (n < 0 && System.currentTimeMillis() - start < 50 && reading) {
          // a quick failure is an error, a slow one a timeout
          reading = false;
          callback.onError();
        }
      }
    }, "UsbSerialDevice reader").start();
  }

  public void setBaudRate(int baudRate) {
    this.baudRate = baudRate;
    setLineCoding();
  }

  public void setDataBits(int dataBits) {
    this.dataBits = dataBits;
    setLineCoding();
  }

  public void setStopBits(int stopBits) {
    this.stopBits = stopBits;
    setLineCoding();
  }

  public void setParity(int parity) {
    this.parity = parity;
    setLineCoding();
  }

  private void setLineCoding() {
    // dwDTERate, bCharFormat (0: 1, 1: 1.5, 2: 2 stop bits), bParityType, bDataBits
    byte[] coding = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putInt(baudRate)
        .put((byte) (stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2)).put((byte) parity).put((byte) dataBits).array();
    // SET_LINE_CODING: a class request to the communication interface
    connection.controlTransfer(0x21, 0x20, 0, control.getId(), coding, coding.length, 5000);
  }

  public void close() {
    reading = false;
    connection.releaseInterface(data);
  }
}
