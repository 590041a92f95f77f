/*
 * Drives an FTDI USB-serial chip through Android's USB host API. UsbSerialProber wraps each
 * attached device with FTDI's vendor ID in this driver, whose one port is the inner class. The
 * port must be opened first: open claims interface 0, picks its bulk IN and OUT endpoints, resets
 * the chip and prepares a read request. setParameters, write and read all go through the
 * connection that open stores, and close releases it. Settings go out as vendor control transfers
 * with no data stage, and data moves over the bulk endpoints.
 */
package com.garteno.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Driver for FTDI's single-port USB-serial chips (FT232R and alike), set up with FTDI's vendor
 * control requests.
 */
public class FtdiSerialDriver implements UsbSerialDriver {

    public static final int VENDOR_FTDI = 0x0403;

    /**
     * Vendor request, host to device: the request type of every control transfer this driver
     * sends.
     */
    private static final int REQUEST_TYPE_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    private static final int SIO_RESET = 0;
    private static final int SIO_SET_BAUD_RATE = 3;
    private static final int SIO_SET_DATA = 4;
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;
    // The baud rate divisor counts eighths of this clock's period.
    private static final int BAUD_CLOCK = 3000000;
    // FTDI's code for each number of eighths in the divisor's fraction.
    private static final int[] FRACTION_CODES = {0, 3, 2, 4, 1, 5, 6, 7};

    private final UsbDevice mDevice;
    /**
     * Created once with the driver, so getPorts returns the same port object on each call, and
     * everyone holding it shares its open state.
     */
    private final UsbSerialPort mPort = new FtdiSerialPort();

    public FtdiSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    private class FtdiSerialPort implements UsbSerialPort {
        private UsbDeviceConnection mConnection;
        private UsbInterface mInterface;
        private UsbEndpoint mWriteEndpoint;
        // Incoming data reaches the app through a queued request, opened with the port.
        private UsbRequest mReadRequest;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // Only interface 0 is used, matching the single port this driver exposes.
            UsbInterface usbInterface = mDevice.getInterface(0);
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("Could not claim the interface");
            }
            UsbEndpoint readEndpoint = null;
            // Endpoints that are not bulk are skipped; if several bulk endpoints share a
            // direction, the last one found is kept.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    mWriteEndpoint = endpoint;
                }
            }
            // mConnection is still null at this point, so a failed open leaves write reporting the
            // port as not open.
            if (readEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("No bulk IN and OUT endpoints");
            }
            // The connection has to be stored before the reset, because control sends through
            // mConnection.
            mConnection = connection;
            mInterface = usbInterface;
            control(SIO_RESET, 0, 0);
            UsbRequest request = new UsbRequest();
            if (!request.initialize(connection, readEndpoint)) {
                throw new IOException("Could not set up reading");
            }
            mReadRequest = request;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // For 9600 baud: 2500 eighths, so the divisor 312 with the fraction 4/8.
            int eighths = (BAUD_CLOCK * 8 + baudRate / 2) / baudRate;
            // Adding half the baud rate before dividing rounds to the nearest eighth, and a baud
            // rate of 0 throws ArithmeticException. For 9600 the fraction 4 maps to code 1: its
            // low two bits go to value bits 14 and 15 and its third bit to the index, giving value
            // 312 | 1 << 14 = 16696 and index 0.
            int code = FRACTION_CODES[eighths & 7];
            control(SIO_SET_BAUD_RATE, (eighths >> 3) | ((code & 3) << 14), code >> 2);
            // Data bits fill the low byte and parity sits from bit 8. Two stop bits put 2 at bit
            // 11, which sets bit 12, and any other stopBits value adds nothing. Example: 8 data
            // bits, no parity and 1 stop bit give value 8.
            control(SIO_SET_DATA, dataBits | (parity << 8) | ((stopBits == 2 ? 2 : 0) << 11), 0);
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            if (mConnection == null) {
                throw new IOException("Port not open");
            }
            // A short transfer returns its count without error, so the caller has to check the
            // count against src.length.
            int written = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
            if (written < 0) {
                throw new IOException("Write failed");
            }
            return written;
        }

        /**
         * Gives one bulk IN packet as the chip sends it, its two status bytes first; 0 while the
         * port is not yet open, or when nothing came in time.
         */
        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            UsbRequest request = mReadRequest;
            if (request == null) {
                return 0;
            }
            ByteBuffer buffer = ByteBuffer.wrap(dest);
            // The request fills dest from its start through the wrapping buffer. The buffer's
            // position after the wait is the number of bytes received.
            if (!request.queue(buffer)) {
                return -1;
            }
            try {
                // With a timeout, requestWait returns the finished request or null on failure.
                // Running out of time throws, and the request is then cancelled so that the next
                // read can queue it again.
                if (mConnection.requestWait(timeoutMillis) == null) {
                    return -1;
                }
            } catch (TimeoutException e) {
                request.cancel();
                return 0;
            }
            return buffer.position();
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null) {
                return;
            }
            // Setting the request to null makes a later read return 0, as it does before open.
            mReadRequest.close();
            mReadRequest = null;
            mConnection.releaseInterface(mInterface);
            mConnection = null;
        }

        /**
         * No data stage: a null buffer of length 0 with the fixed five-second timeout.
         */
        private void control(int request, int value, int index) throws IOException {
            if (mConnection.controlTransfer(REQUEST_TYPE_OUT, request, value, index, null, 0,
                    CONTROL_TIMEOUT_MILLIS) < 0) {
                throw new IOException("Control request " + request + " failed");
            }
        }
    }
}
