/*
 * Tests the Bluetooth module's setup, connect, write and disconnect against Robolectric's
 * Bluetooth shadows, using the host from ModuleTestBase. setup answers through its callback once
 * the main looper is idled. It gives "-1" without an adapter and "disabled" when Bluetooth is off.
 * Otherwise it gives "0", or the paired devices as name;address entries, each ending in a comma.
 * Writes are comma-separated hex bytes or the "stop" command, and what reaches the device is read
 * back from the socket's output sink.
 */
package com.milania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.milania.bluetooth.MyBluetoothModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class BluetoothModuleTest extends ModuleTestBase {

    /**
     * The looper is idled so that an answer posted to the main thread has arrived before the list
     * is returned.
     */
    private List<Object> setup() {
        List<Object> answers = new ArrayList<>();
        ((MyBluetoothModule) modules.get("Bluetooth")).setup(args -> answers.addAll(Arrays.asList(args)));
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    @Test
    public void setupListsPairedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Enabled with no bonded devices answers "0". The LinkedHashSet below keeps devA before
        // devB, so the order of the joined string is fixed.
        assertEquals(Arrays.asList("0"), setup());
        BluetoothDevice devA = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(devA).setName("devA");
        BluetoothDevice devB = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(devB).setName("devB");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devA, devB)));
        assertEquals(Arrays.asList("devA;" + ADDRESS + ",devB;66:77:88:99:AA:BB,"), setup());
    }

    @Test
    public void setupWithoutAdapter() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(Arrays.asList("-1"), setup());
    }

    @Test
    public void setupAsksToEnableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With no activity attached there is nothing to ask from, and the callback still comes.
        assertEquals(Arrays.asList("disabled"), setup());
        // Once an activity is resumed on the host, setup starts the enable request from that
        // activity as well as answering.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.onHostResume(activity);
        assertEquals(Arrays.asList("disabled"), setup());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void connectDecodeWriteDisconnect() throws Exception {
        ShadowBluetoothSocket socket = connectBluetooth();
        socket.getInputStreamFeeder().write(frame(0x18, 0xFF, 0xEB, 0x28, 0x08, 0, 0, 0, 0, 0x12, 0x34, 0x56, 0));
        assertEquals("123456", awaitEvent("hourMeter_info").get("hourMeter"));

        MyBluetoothModule bluetooth = (MyBluetoothModule) modules.get("Bluetooth");
        InputStream sent = socket.getOutputStreamSink();
        // Each hex pair becomes one byte: "0A,FF" sends 0x0A then 0xFF.
        bluetooth.write("0A,FF");
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, sent.readNBytes(2));
        // Writes run in order, so the bad one has sent nothing when "stop" comes out.
        bluetooth.write("0A,XY");
        bluetooth.write("stop");
        // "stop" goes out as one whole 14-byte controller frame, with a checksum built the same
        // way frame builds it.
        assertArrayEquals(frame(0x18, 0xEF, 0x02, 0xFA, 0x08, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF),
                sent.readNBytes(14));

        bluetooth.disconnect();
        awaitEvent("socketClient_closed");
    }
}
