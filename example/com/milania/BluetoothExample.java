package com.milania;

import com.milania.bluetooth.MyBluetoothModule;
import com.milania.stubs.JsHostContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Arrays;

/**
 * The Bluetooth module as a React Native app drives it, against Android's Bluetooth stand-ins:
 * setup with a paired device, connect, a few controller frames in, "stop" out, disconnect.
 * Run with: mvn test -Dtest=BluetoothExample
 */
public class BluetoothExample extends ModuleTestBase {

    @Test
    public void run() throws Exception {
        ShadowBluetoothSocket socket =
                connectBluetooth(args -> System.out.println("setup callback: " + Arrays.toString(args)));
        MyBluetoothModule bluetooth = (MyBluetoothModule) modules.get("Bluetooth");

        socket.getInputStreamFeeder().write(frame(0x18, 0xFF, 0xEB, 0x28, 0x08, 0, 0, 0, 0, 0x00, 0x12, 0x34, 0));
        socket.getInputStreamFeeder().write(frame(0x18, 0xFF, 0x00, 0xE4, 0x08, 0x01, 0x02, 0x03, 0x04, 0x05, 0x10, 0x20, 0x01));
        awaitEvent("controller_info");

        bluetooth.write("stop");
        byte[] sent = socket.getOutputStreamSink().readNBytes(14);
        System.out.println("sent to the controller: " + Arrays.toString(sent));

        bluetooth.disconnect();
        awaitEvent("socketClient_closed");
        for (JsHostContext.Event event : host.events) {
            System.out.println("event: " + event);
        }
    }
}
