package com.milania;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.milania.bluetooth.MyBluetoothModule;
import com.milania.consiteunzip.ConsiteUnzipModule;
import com.milania.fft.NativeFFTModule;
import com.milania.usb.USBModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The package a React Native app registers: it hands the app the four native modules of this
 * library, "Bluetooth", "USB", "ConsiteUnzip" and "NativeFFTModule", and no views.
 */
public class NativeModulesPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new MyBluetoothModule(reactContext),
                new USBModule(reactContext),
                new ConsiteUnzipModule(reactContext),
                new NativeFFTModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
