/*
 * Runs each module test under Robolectric with a fresh JsHostContext on the test application, and
 * registers every module of NativeModulesPackage under its getName. Tests call modules directly
 * and watch what they send to JavaScript in host.events, which awaitEvents polls while it runs the
 * main looper. frame builds the 14-byte controller frames that the decoders read. connectBluetooth
 * brings the Bluetooth module to a connected state with one paired device.
 */
package com.milania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.milania.bluetooth.MyBluetoothModule;
import com.milania.stubs.JsHostContext;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The host's part, as a React Native app plays it: the context and the package's modules. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    protected static final String ADDRESS = "00:11:22:33:44:55";

    protected JsHostContext host;
    /**
     * Keyed by each module's getName, such as "Bluetooth" or "USB".
     */
    protected final Map<String, NativeModule> modules = new HashMap<>();

    @Before
    public void createModules() {
        host = new JsHostContext(RuntimeEnvironment.getApplication());
        for (NativeModule module : new NativeModulesPackage().createNativeModules(host)) {
            modules.put(module.getName(), module);
        }
    }

    /** Runs the main looper until the named event is sent, and gives its params. */
    protected Map<String, Object> awaitEvent(String name) {
        return awaitEvents(name, 1).get(0);
    }

    protected List<Map<String, Object>> awaitEvents(String name, int count) {
        // An event can arrive after the call that caused it, so this polls for up to five seconds.
        // Each pass runs the queued tasks and then sleeps 5 ms.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Map<String, Object>> found = eventsNamed(name);
            // Counts every matching event since the test began, so asking for count n waits for
            // the n-th. All events found are returned, which may be more than n.
            if (found.size() >= count) {
                return found;
            }
            sleep(5);
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("no " + count + " " + name + " events in " + host.events);
        return null;
    }

    protected List<Map<String, Object>> eventsNamed(String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (JsHostContext.Event event : host.events) {
            if (event.name.equals(name)) {
                found.add(event.params);
            }
        }
        return found;
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turned into an AssertionError so that callers need not declare InterruptedException.
            throw new AssertionError(e);
        }
    }

    /** A controller frame: the 13 given bytes and their checksum. */
    protected static byte[] frame(int... bytes) {
        assertEquals(13, bytes.length);
        byte[] frame = new byte[14];
        // The checksum is the low byte of the sum of the 13 unsigned bytes. For the hour meter
        // frame 0x18, 0xFF, 0xEB, 0x28, 0x08, 0x12, 0x34, 0x56 (the zeros add nothing), the sum is
        // 718, which gives 0xCE.
        int sum = 0;
        for (int i = 0; i < 13; i++) {
            frame[i] = (byte) bytes[i];
            sum += bytes[i] & 0xFF;
        }
        frame[13] = (byte) sum;
        return frame;
    }

    protected ShadowBluetoothSocket connectBluetooth() throws IOException {
        return connectBluetooth(args -> { });
    }

    /**
     * Bluetooth on with one paired device, "controller", set up with the given callback and
     * connected: gives the device's socket.
     */
    protected ShadowBluetoothSocket connectBluetooth(Callback setupCallback) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("controller");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        MyBluetoothModule bluetooth = (MyBluetoothModule) modules.get("Bluetooth");
        bluetooth.setup(setupCallback);
        bluetooth.connect(ADDRESS);
        // connect completes later; the socketClient_connected event marks it done.
        awaitEvent("socketClient_connected");
        // The test expects this call to give the socket the module connected, so data fed into its
        // input reaches the module; the UUID is irrelevant here.
        return shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
    }
}
