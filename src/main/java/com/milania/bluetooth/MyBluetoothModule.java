/*
 * Connects React Native to one Bluetooth serial link. setup checks the adapter, asks the user to
 * turn it on if needed, and reports bonded devices through its callback. connect opens an RFCOMM
 * socket to an address and starts WaiterThread, which passes each chunk of received bytes as a
 * Message to the ProcessData handler. write turns comma-separated hex text into bytes on a
 * background task and sends them, and disconnect stops the reader and closes the streams and the
 * socket. Outside setup, results reach JavaScript only as events sent through Utils.sendEvent. The
 * calls must come in order: setup first, then connect, then write.
 */
package com.milania.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.milania.utils.ProcessData;
import com.milania.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class MyBluetoothModule extends ReactContextBaseJavaModule {

    /**
     * Kept so that the reader thread, connect and disconnect can send events to JavaScript.
     */
    private ReactContext mReactContext;

    private BluetoothAdapter mBtAdapter = null;
    private BluetoothDevice mBtDevice = null;
    private BluetoothSocket mBtSocket = null;

    private OutputStream mOutput = null;
    private InputStream mInput;

    private String currentStatus;


    public MyBluetoothModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        currentStatus = "";
        this.mBtAdapter = null;
        this.mBtDevice = null;
        this.mBtSocket = null;
        this.mOutput = null;
        this.mInput = null;
    }

    @Override
    public String getName() {
        // JavaScript looks this module up under this name in NativeModules.
        return "Bluetooth";
    }

    //WaiterThreadクラス 受信を待つスレッド
    private class WaiterThread extends Thread {
        /**
         * The loop checks this only between reads. A thread blocked in read stays there until data
         * arrives or read throws, for example when disconnect closes the stream or the socket.
         */
        public volatile boolean stopFlag;
        private Handler receiveHandler;
        /**
         * Each Message carries at most 64 bytes. A read can also return fewer, so one device
         * packet of 100 bytes may arrive as 64 and then 36.
         */
        private byte[] readBuffer = new byte[64];
        public WaiterThread(Handler handler){
            stopFlag = false;
            receiveHandler = handler;
        }

        public void run() {
            while (true){
                synchronized (this) {
                    if (stopFlag) {
                        return;
                    }
                }
                try {
                    // read blocks on the input stream. The bytes are copied into an array of
                    // exactly the read size, so the handler gets its own array and the next read
                    // cannot overwrite it.
                    int readSize = mInput.read(readBuffer);
                    Message msg = new Message();
                    byte[] sendBytes = new byte[readSize];
                    System.arraycopy(readBuffer, 0, sendBytes, 0, readSize);
                    msg.obj = sendBytes;
                    receiveHandler.sendMessage(msg);
                } catch (Exception e) {
                    WritableMap params = Arguments.createMap();
                    params.putString("error", e.getMessage());
                    Log.d(TAG, "WaiterThread Exception=" + e.getMessage());
                    Utils.sendEvent(mReactContext, Utils.event_error, params);
                    Log.d(TAG, "WaiterThread break");
                    break;
                }
            }
        }
    }

    final String TAG = "Bluetooth";
    //スレッド
    WaiterThread mWaiterThread = null;
    /**
     * Created by setup. Its handler receives the reader's messages, and setMode forwards to it.
     */
    ProcessData mProcessData = null;

    @ReactMethod
    public void setup(Callback callback) {
        // getDefaultAdapter returns null on a device without Bluetooth, which the caller sees as
        // "-1".
        mBtAdapter  = BluetoothAdapter.getDefaultAdapter();
        if(mBtAdapter == null) {
            callback.invoke("-1");
            return;
        }
        if(!mBtAdapter.isEnabled()) {
            // The enable request starts an activity, so it runs on the UI thread, and only while
            // one is attached. The callback fires right after, before the user responds.
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    Activity activity = MyBluetoothModule.this.getCurrentActivity();
                    if (activity != null) {
                        activity.startActivityForResult(enableBluetooth, 1);
                    }
                    callback.invoke("disabled");
                }
            });
            return;
        }

        // ProcessData is made only once the adapter is present and enabled. Each later setup
        // replaces it, but a reader that is already running keeps the handler of the old one.
        mProcessData = new ProcessData(mReactContext);

        // Builds "name;address," for each device. Two devices A and B give "A;addrA,B;addrB," with
        // a trailing comma, and "0" is returned when nothing is bonded.
        String pairedList = "";
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        Log.e(TAG, "Number of Pair: " + pairedDevices.size());

        if(pairedDevices.size() >= 1){
            for(BluetoothDevice device : pairedDevices){
                Log.e(TAG, "pair name: " + device.getName());
                Log.e(TAG, "pair addr: " + device.getAddress());
                pairedList += device.getName() + ";" + device.getAddress() +",";
            }
            callback.invoke(pairedList);
        } else {
            callback.invoke("0");
        }
    }

    /**
     * The address is passed as-is to getRemoteDevice. Needs mBtAdapter and mProcessData from setup.
     * The result is reported only as socketClient_connected or socketClient_error events.
     */
    @ReactMethod
    public void connect(String address) {
        OutputStream tmpOut = null;
        InputStream tmpIn = null;

        Log.e(TAG, "start getRemoteDevice " + address);
        mBtDevice = mBtAdapter.getRemoteDevice(address);

        try {
            Log.e(TAG, "start setProfile.");
            // The socket targets the fixed service UUID. If creating it fails, only an error event
            // goes out, and the streams and reader stay as they were.
            mBtSocket = mBtDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            Log.e(TAG, "end setProfile.");
        } catch (IOException e) {
            Log.e(TAG, "IOException is occured.");
            e.printStackTrace();
            // エラーイベント送信
            WritableMap params = Arguments.createMap();
            params.putString("error", e.getMessage());
            Utils.sendEvent(mReactContext, Utils.event_error, params);
            return;
        }

        try {
            Log.e(TAG, "start connect.");
            // connect() blocks until the link is up or fails, so the calling bridge thread waits
            // for that long.
            mBtSocket.connect();
            tmpOut = mBtSocket.getOutputStream();
            tmpIn = mBtSocket.getInputStream();

            // The streams must be stored before the reader starts, because WaiterThread reads the
            // outer mInput field each time round its loop.
            mOutput = tmpOut;
            mInput = tmpIn;
            mWaiterThread = new WaiterThread(mProcessData.getHandler());
            mWaiterThread.stopFlag = false;
            mWaiterThread.start();

            // 接続成功イベント送信
            WritableMap params = Arguments.createMap();
            Utils.sendEvent(mReactContext, Utils.event_connect, params);

            Log.e(TAG, "success to connect.");

        } catch (IOException e) {
            Log.e(TAG, "IOException is occured.");
            e.printStackTrace();
            // The half-open socket is closed. A failure to close is ignored, so the error event
            // below is still sent.
            try {
                mBtSocket.close();
            } catch (IOException ex) {
                // 無視
            }
            // エラーイベント送信
            WritableMap params = Arguments.createMap();
            params.putString("error", e.getMessage());
            Utils.sendEvent(mReactContext, Utils.event_error, params);
            return;
        }
    }


    @ReactMethod
    public void disconnect() {
        // スレッド停止
        try {
            // With no reader, mWaiterThread is null and this throws. The catch swallows that, so
            // disconnect still closes everything and sends the closed event.
            mWaiterThread.stopFlag = true;
            mWaiterThread = null;
        } catch (Exception ex) {
            // 無視
        }

        // INPUTストリーム停止
        if (this.mInput != null) {
            try {
                // Closing the input makes a reader blocked in read fail. That reader may then send
                // its own error event as it exits.
                this.mInput.close();
            } catch (Exception ex) {
                // 無視
            }
            this.mInput = null;
        }
        // OUTSTPUTストリーム停止
        if (this.mOutput != null) {
            try {
                this.mOutput.close();
            } catch (Exception ex) {
                // 無視
            }
            this.mOutput = null;
        }
        // ソケット停止
        if (this.mBtSocket != null) {
            try {
                this.mBtSocket.close();

            } catch (Exception ex) {
                // 無視
            }
            this.mBtSocket = null;
        }

        // 切断イベント送信
        WritableMap params = Arguments.createMap();
        // The closed event is sent on every call, even when nothing was connected.
        Utils.sendEvent(mReactContext, Utils.event_closed, params);

    }

    @ReactMethod
    public void setMode(String payload){
        // Mode changes are dropped until setup has created ProcessData.
        if(mProcessData == null){
            return;
        }
        mProcessData.setMode(payload);
    }

    @ReactMethod
    public void write(String payload) {
        // 非同期で送信処理
        new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Void doInBackground(String... payload) {
                try {
                    String binMsg = "";
                    // "stop" in any letter case is replaced by the fixed command byte string.
                    if (payload[0].equalsIgnoreCase("stop")) {
                        binMsg = "18,EF,02,FA,08,01,FF,FF,FF,FF,FF,FF,FF,05"; //STOPコマンド
                    } else {
                        binMsg = payload[0];
                    }

                    // 16進数文字列をバイトデータの配列に変換
                    String[] arr = binMsg.split(",", 0);
                    byte[] msg = new byte[arr.length];
                    int i = 0;
                    for (String str : arr) {
                        msg[i++] = (byte) Integer.parseInt(str, 16);
                    }

                    // The whole array goes out in one call. When not connected, mOutput is null
                    // and this throws. Errors are only logged; JavaScript gets no event or result.
                    mOutput.write(msg); // 送信
                    Log.d(TAG, "client sent message: " + binMsg);

                } catch (Exception e) {
                    Log.d(TAG, "Exception at write=" + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute(payload);
    }

}
