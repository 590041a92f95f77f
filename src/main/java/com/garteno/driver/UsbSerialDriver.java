/*
 * Interface giving a USB device and the serial ports it offers.
 */
package com.garteno.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    public UsbDevice getDevice();
    public List<UsbSerialPort> getPorts();
}
