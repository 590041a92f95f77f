package com.milania.utils;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class Utils {
    public static final String event_data = "socketClient_data";
    public static final String event_error = "socketClient_error";
    public static final String event_connect="socketClient_connected";
    public static final String event_closed = "socketClient_closed";


    // A frame at offset i starts with 0x18 or 0x1C; its 14th byte is the low byte
    // of the sum of the 13 bytes before it.
    public static boolean  checkSum(int i,byte[] data) {
        int checksum = 0;
        // The caller must leave 14 bytes from i, or the array reads throw
        // ArrayIndexOutOfBoundsException.
        if (data[i] == 0x18 || data[i] == 0x1C) {
            for (int j = i; j < i + 13; j++) {
                checksum = checksum + (data[j] & 0xff);
            }
            // The cast keeps the low 8 bits as a signed byte, matching the signed array byte: a
            // sum of 0x1A3 matches 0xA3.
            if ((byte) checksum == data[i + 13]) {
                return true;
            }
        }
        return false;
    }

    public static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
