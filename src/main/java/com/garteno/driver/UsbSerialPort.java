package com.garteno.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB-serial chip, driven through an open UsbDeviceConnection.
 */
public interface UsbSerialPort {
    public void open(UsbDeviceConnection connection) throws IOException;

    /**
     * Parity: 0 none, 1 odd, 2 even, 3 mark, 4 space; stopBits: 1 or 2.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    public int write(byte[] src, int timeoutMillis) throws IOException;

    /**
     * Returns the number of bytes put at the front of dest, -1 when the port closed while reading.
     */
    public int read(byte[] dest, int timeoutMillis) throws IOException;

    public void close() throws IOException;
}
