/*
 * Bridges a USB serial device to JavaScript as a React Native module. startHost starts a
 * background reader thread, picks the first serial driver, registers usbReceiver and asks for
 * permission; once permission is granted, the receiver opens the device connection and emits a
 * connect event. write turns comma-separated hex text into bytes, opens the first port on first
 * use and sends the bytes, while the reader thread polls the same shared port and forwards each
 * chunk to the ProcessData handler. disconnect tears all of this down, also when the React
 * instance is destroyed. write only has a connection and driver after startHost has run and
 * permission was granted.
 */
package com.milania.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.GuardedAsyncTask;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.milania.utils.ProcessData;
import com.milania.utils.Utils;
import com.garteno.driver.UsbSerialDriver;
import com.garteno.driver.UsbSerialPort;
import com.garteno.driver.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class USBModule extends ReactContextBaseJavaModule {

    private final String TAG = "REACT-NATIVE-USB";
    /**
     * The same action string is put into the PendingIntent and into the receiver's filter, so the
     * permission result reaches usbReceiver only while the two match.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private ReactContext mReactContext;
    private ArrayList<byte[]> mListMonitoringDataEngine;
    private ArrayList<byte[]> mListMonitoringDataPump1;
    private ArrayList<byte[]> mListMonitoringDataPump2;
    private ArrayList<byte[]> mListMonitoringDataPilotPressure;
    private ArrayList<Long> mListMonitoringTime;
    private String mCurrentMode = "";
    private String mLastMode = "";
    ProcessData mProcessData = null;
    WaiterThread mWaiterThread = null;

    private UsbManager manager;
    private UsbDevice mDevice;
    /**
     * Shared by write's background task, disconnect and the reader thread; the reader sleeps while
     * it is null and starts reading as soon as write assigns it.
     */
    private volatile UsbSerialPort port;
    private UsbSerialDriver driver;
    private UsbDeviceConnection conn;

    public USBModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        mListMonitoringDataEngine = new ArrayList<byte[]>();
        mListMonitoringDataPump1 = new ArrayList<byte[]>();
        mListMonitoringDataPump2 = new ArrayList<byte[]>();
        mListMonitoringDataPilotPressure = new ArrayList<byte[]>();
        mListMonitoringTime = new ArrayList<Long>();
        mReactContext = reactContext;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        try {
            new GuardedAsyncTask<Void, Void>(getReactApplicationContext()) {
                @Override
                protected void doInBackgroundGuarded(Void... params) {
                    disconnect();
                }

            }.execute().get();
        } catch (InterruptedException ie) {
            Log.e(TAG, "onCatalystInstanceDestroy", ie);
        } catch (ExecutionException ee) {
            Log.e(TAG, "onCatalystInstanceDestroy", ee);
        }
    }

    /**
     * Handles two actions: the permission result requested in startHost, and any USB detach, which
     * calls disconnect for whichever device was removed.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive called");
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // mDevice is stored even when permission is denied, but conn is only opened on
                    // a grant, and only after the connect event has been sent.
                    mDevice = usbDevice;
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            WritableMap params = Arguments.createMap();
                            Utils.sendEvent(mReactContext, Utils.event_connect, params);
                            conn = manager.openDevice(mDevice);
                        }
                    } else {
                        Log.d(TAG, "permission denied for device " + mDevice);
                    }
                }
            }

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    // clean up and close communication with the device
                    disconnect();
                }
            }

        }
    };


    @ReactMethod
    public void write(String message) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(String... params) {
               try {
                   String message = params[0];
                   // Any case of "stop" is replaced by a fixed byte frame before parsing.
                   if (params[0].equalsIgnoreCase("stop")) {
                       message = "18,EF,02,FA,08,01,FF,FF,FF,FF,FF,FF,FF,05";
                   }
                   String[] hexBytes = message.split(",", 0);
                   byte[] data = new byte[hexBytes.length];
                   int i = 0;
                   for (String s : hexBytes) {
                       data[i] = (byte) Integer.parseInt(s, 16);
                       i++;
                   }
                   // Claims interface 0 with force set to true; if the claim fails, the method
                   // returns without writing. When no permission was granted, conn is null and the
                   // call throws into the outer catch.
                   if (!conn.claimInterface(mDevice.getInterface(0), true)) {
                       return null;
                   }

                   if (port == null) {
                       port = driver.getPorts().get(0);
                       try {
                           // Open the first port of the first available driver.
                           port.open(conn);
                           // 9600 baud and 8 data bits; the last two arguments are passed to the
                           // driver as they stand.
                           port.setParameters(9600, 8, 1, 2);

                       } catch (Exception e) {
                           Log.d(TAG, "port.open(conn)" + e.getMessage());
                           // The next write tries to open the port again.
                           port = null;
                       }
                   }

                   // The write times out after 1000 ms.
                   port.write(data, 1000);
                   Log.d(TAG, "client sent message: " + message);
               }
               catch (Exception e) {
                   Log.d(TAG, "Exception at write=" + e.getMessage());
               }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
            }
        }.execute(message);
    }

    @ReactMethod
    public void startHost() {
        // The reader thread is started before the driver lookup, so it also runs when no driver is
        // found. A reader from an earlier call is stopped first.
        if (mWaiterThread != null) {
            mWaiterThread.stopFlag = true;
        }
        mProcessData = new ProcessData(mReactContext);
        mWaiterThread = new WaiterThread(mProcessData.getHandler());
        mWaiterThread.stopFlag = false;
        mWaiterThread.start();

        manager = (UsbManager) mReactContext.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);

        // With no driver, the toast lists each attached device as vendor and product id, e.g. one
        // device with ids 10 and 20 gives "List:10,20====". The method returns before the receiver
        // is registered.
        if (availableDrivers.isEmpty()) {
            Toast.makeText(mReactContext, "UBS cable not found!", Toast.LENGTH_SHORT).show();
            String msg = "List:";
            HashMap<String, UsbDevice> usbDevices = manager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = usbDevices.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice usbDevice = deviceIterator.next();
                int vendorId = usbDevice.getVendorId();
                int productId = usbDevice.getProductId();
                msg += vendorId   + "," ;
                msg += productId  + "====" ;
            }
            Toast.makeText(mReactContext, msg, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first driver found is used, and it is later asked only for its first port in
        // write.
        driver = availableDrivers.get(0);
        PendingIntent permissionIntent = PendingIntent.getBroadcast(mReactContext, 0, new Intent(ACTION_USB_PERMISSION), 0);


        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mReactContext.registerReceiver(usbReceiver, filter);
        // The answer arrives asynchronously as an ACTION_USB_PERMISSION broadcast handled by
        // usbReceiver.
        manager.requestPermission(driver.getDevice(), permissionIntent);
    }

    @ReactMethod
    public void disconnect() {
        if (port != null) {
            try {
                port.close();
            } catch (IOException e) {
                // ignore
            }
            port = null;
        }
        // The steps run in order; the first one that throws ends the block, so the later steps and
        // the closed event are skipped. Without a permission grant there is no conn to close.
        try {
            // Called before any startHost, mWaiterThread is null, so this throws at once and
            // nothing below runs.
            mWaiterThread.stopFlag = true;
            mProcessData = null;
            if (conn != null) {
                conn.releaseInterface(mDevice.getInterface(0));
                conn.close();
            }
            // Android's unregisterReceiver throws IllegalArgumentException when the receiver is
            // not registered, as after startHost found no driver; the fields below are then left
            // set and no closed event is sent.
            mReactContext.unregisterReceiver(usbReceiver);
            mDevice = null;
            conn = null;
            manager = null;
            WritableMap params = Arguments.createMap();
            Utils.sendEvent(mReactContext, Utils.event_closed, params);
        }
        catch (Exception e) {
        }
    }

    @ReactMethod
    public void setMode(String modeName) {
        // mProcessData is null before startHost and after disconnect, so the mode is dropped in
        // those states.
        if (mProcessData == null) {
            return;
        }
        mProcessData.setMode(modeName);
    }

    /**
     * Polls the shared port on its own thread and posts each chunk read as a byte[] in Message.obj
     * to the handler passed in.
     */
    private class WaiterThread extends Thread{
        /**
         * Each read returns at most 64 bytes, so a longer burst arrives as several messages.
         */
        private byte [] readBuffer = new byte[64];
        public volatile boolean stopFlag = false;
        private Handler receiveHandler;

        public WaiterThread(Handler handler) {
            this.receiveHandler = handler;
        }

        public void run () {
            while (true) {
                synchronized (this) {
                    if (stopFlag) {
                        break;
                    }
                }
                // Polls once a second until write has opened a port.
                if (port == null) {
                    try {
                        sleep(1000);
                    } catch (Exception e) {

                    }
                    continue;
                }
                try {
                    // Read data from the port
                    int readLen = port.read(readBuffer, 1000);
                    // A result of 0 (the 1000 ms timeout elapsed with no data) matches neither
                    // branch below, so nothing is sent and the loop reads again.
                    if (readLen == -1) { // Stop thread
                        break;
                    }
                    // One or two bytes are forwarded whole.
                    if (readLen <= 2 && readLen > 0) {
                        Message msg = new Message();
                        byte[] data = new byte[readLen];
                        System.arraycopy(readBuffer, 0, data, 0, readLen);
                        msg.obj = data;
                        this.receiveHandler.sendMessage(msg);
                    } else if (readLen > 2) {
                        Message msg = new Message();
                        // When the first two bytes are 65,96 or 1,96 they are dropped: a 5-byte
                        // read {65,96,a,b,c} is posted as {a,b,c}. Any other chunk is posted
                        // whole.
                        if (readBuffer[0] == 65 && readBuffer[1] == 96) {
                            byte[] data = new byte[readLen - 2];
                            System.arraycopy(readBuffer, 2, data, 0, readLen - 2);
                            msg.obj = data;
                        } else if (readBuffer[0] == 1 && readBuffer[1] == 96) {
                            byte[] data = new byte[readLen - 2];
                            System.arraycopy(readBuffer, 2, data, 0, readLen - 2);
                            msg.obj = data;
                        } else {
                            byte[] data = new byte[readLen ];
                            System.arraycopy(readBuffer, 0, data, 0, readLen);
                            msg.obj = data;
                        }
                        this.receiveHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception=" + e.getMessage());
                    break;
                }
            }
        }
    }

    @Override
    public String getName() {
        return "USB";
    }
}
