package com.garteno.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached devices that a driver of this package supports.
 */
public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT_PROBER = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT_PROBER;
    }

    /**
     * One driver for each attached device that is supported, in the manager's order.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == FtdiSerialDriver.VENDOR_FTDI) {
                drivers.add(new FtdiSerialDriver(device));
            }
        }
        return drivers;
    }
}
