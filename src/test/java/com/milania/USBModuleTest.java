/*
 * Tests the USB module against Robolectric's USB shadows with a built UsbDevice whose one
 * interface holds a bulk IN endpoint 0x81 and a bulk OUT endpoint 0x02, as FtdiSerialDriver.open
 * looks for. A device with FTDI's vendor ID goes through startHost, a permission broadcast, write
 * and a decoded read. It is then closed three ways in turn, each followed by a fresh connect:
 * disconnect, a detach broadcast and onCatalystInstanceDestroy. A device from another vendor is
 * not connected; the module lists the attached devices in a toast and sends no event.
 */
package com.milania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.milania.usb.USBModule;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

public class USBModuleTest extends ModuleTestBase {

    private static UsbDevice device(int vendorId) {
        // Interface 0 with class, subclass and protocol 0xFF.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 0xFF, 0xFF, 0xFF);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        // Product ID 0x6001 with the given vendor ID; the other descriptor fields are left empty.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x6001, 0, 0, 0, null, null,
                "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** Waits for the bytes that the module sends: the pipe exists once write claims the interface. */
    private static byte[] readOutgoing(ShadowUsbDeviceConnection conn, int count) throws Exception {
        byte[] out = new byte[count];
        for (int i = 0; i < 1000; i++) {
            try {
                // Retries every 5 ms for about five seconds. The catch covers the time before the
                // stream exists.
                if (conn.getOutgoingDataStream().available() >= count) {
                    conn.getOutgoingDataStream().read(out);
                    return out;
                }
            } catch (NullPointerException notClaimedYet) {
            }
            sleep(5);
        }
        throw new AssertionError("nothing sent");
    }

    /** startHost with the device attached, then the grant that Android's dialog would send. */
    private ShadowUsbDeviceConnection connect(USBModule usb, UsbDevice device) {
        usb.startHost();
        // With EXTRA_PERMISSION_GRANTED true, the module goes on to open the device named in the
        // intent.
        host.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Waits for one more connected event than has been seen so far, so each reconnect in a
        // test waits for its own event.
        awaitEvents("socketClient_connected", eventsNamed("socketClient_connected").size() + 1);
        // The module's private conn field, read by reflection, gives the shadow that carries the
        // traffic in both directions.
        return shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(usb, "conn"));
    }

    @Test
    public void connectWriteDecodeAndClose() throws Exception {
        UsbDevice device = device(0x0403);
        shadowOf((UsbManager) host.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        USBModule usb = (USBModule) modules.get("USB");

        ShadowUsbDeviceConnection conn = connect(usb, device);
        usb.write("18,EF,02,FA");
        assertArrayEquals(new byte[] {0x18, (byte) 0xEF, 2, (byte) 0xFA}, readOutgoing(conn, 4));
        byte[] packet = new byte[64];
        // Two status bytes come first in each bulk IN packet, as FtdiSerialDriver.read describes.
        // The frames at offsets 2 and 16 must still decode, and the rest of the 64-byte packet
        // stays zero.
        packet[0] = 0x01;
        packet[1] = 0x60;
        System.arraycopy(frame(0x18, 0xFF, 0xEB, 0x28, 0x08, 0, 0, 0, 0, 0x12, 0x34, 0x56, 0), 0, packet, 2, 14);
        System.arraycopy(frame(0x18, 0xEF, 0xEB, 0x27, 0x08, 0xFA, 0x33, 0x18, 0, 0xAB, 0xCD, 0xEF, 0), 0, packet, 16, 14);
        conn.writeIncomingData(packet);
        assertEquals("123456", awaitEvent("hourMeter_info").get("hourMeter"));
        assertEquals("ABCDEF", awaitEvent("serialNumber_info").get("serialNumber"));
        usb.disconnect();
        awaitEvents("socketClient_closed", 1);

        conn = connect(usb, device);
        // "stop" sends a whole 14-byte frame, as it does over Bluetooth.
        usb.write("stop");
        readOutgoing(conn, 14);
        // A detach broadcast for the device closes the connection, giving the second closed event.
        host.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        awaitEvents("socketClient_closed", 2);

        conn = connect(usb, device);
        usb.write("stop");
        readOutgoing(conn, 14);
        // Tearing down the module closes an open connection as well, giving the third closed
        // event.
        usb.onCatalystInstanceDestroy();
        awaitEvents("socketClient_closed", 3);
    }

    @Test
    public void noSupportedDeviceListsAttachedOnes() {
        // Vendor 0x10C4 is not FTDI's, so the prober finds no driver for this device.
        shadowOf((UsbManager) host.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device(0x10C4), true);
        ((USBModule) modules.get("USB")).startHost();
        assertTrue(ShadowToast.showedToast("UBS cable not found!"));
        // Each device is listed as vendor ID and product ID in decimal: 0x10C4 is 4292 and 0x6001
        // is 24577.
        assertEquals("List:4292,24577====", ShadowToast.getTextOfLatestToast());
        // Without a supported device, not even a connected event is sent.
        assertEquals(0, host.events.size());
    }
}
