/*
 * Tests the Bluetooth frame decoder end to end: frames from frame are fed into the connected
 * socket, and decoded values are read from the events the module sends. setMode chooses how frames
 * are handled: default info frames, clearCodes, snapshot, check, get, file, injector, report and
 * reset. Before each test the default time zone is shifted so that local time is in the afternoon,
 * and afterwards it is restored. The shift matters because report rows carry a local hour that the
 * tests check.
 */
package com.milania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.milania.bluetooth.MyBluetoothModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The frame decoder, fed as the controller feeds it: through the Bluetooth socket. */
public class ProcessDataTest extends ModuleTestBase {
    /**
     * The tests expect bytes 0x12 0x34 0x56 to come out as the text "123456", and 0xAB 0xCD 0xEF
     * in SERIAL as "ABCDEF".
     */
    private static final byte[] HOUR_METER = frame(0x18, 0xFF, 0xEB, 0x28, 0x08, 0, 0, 0, 0, 0x12, 0x34, 0x56, 0);
    private static final byte[] SERIAL = frame(0x18, 0xEF, 0xEB, 0x27, 0x08, 0xFA, 0x33, 0x18, 0, 0xAB, 0xCD, 0xEF, 0);
    /**
     * The tests expect an engine rpm of 2000 from this frame.
     */
    private static final byte[] ENGINE = frame(0x18, 0xFF, 0x29, 0, 0, 0x80, 0x3E, 0, 0, 0, 0, 0, 0);

    private final TimeZone zone = TimeZone.getDefault();
    private ShadowBluetoothSocket socket;
    private MyBluetoothModule bluetooth;

    /** Local time is 16:00 to 16:59 in the tests, so that rows show an afternoon hour. */
    @Before
    public void connect() throws Exception {
        // The offset is (16 - utcHour) mod 24, kept between -12 and +11. For UTC hour 10, (52 -
        // 10) % 24 - 12 = 6, so UTC+6 shows 16. For UTC hour 0 it is -8, which also shows 16. A
        // test running across the hour may see 17, hence the >= 16 checks.
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        TimeZone.setDefault(new SimpleTimeZone(((52 - utcHour) % 24 - 12) * 3600000, "afternoon"));
        socket = connectBluetooth();
        bluetooth = (MyBluetoothModule) modules.get("Bluetooth");
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The hour of a report's first row. */
    private static int firstRowHour(String data) {
        // Skips the header line and an 11-character date, using the format string only for its
        // length, then parses the two-digit hour.
        return Integer.parseInt(data.substring("[Monitoring_Data]\nyyyy/MM/dd ".length()).substring(0, 2));
    }

    private void send(byte[]... frames) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            bytes.write(frame);
        }
        // All frames go out in one write, so no frame boundary is marked by a separate write.
        socket.getInputStreamFeeder().write(bytes.toByteArray());
    }

    @Test
    public void defaultModeInfoFrames() throws Exception {
        send(HOUR_METER, SERIAL,
                frame(0x18, 0xEF, 0xEB, 0x27, 0x08, 0xFA, 0x34, 0x17, 0, 0x01, 0x02, 0x03, 0x04),
                frame(0x18, 0xEF, 0xEB, 0x27, 0x08, 0xFA, 0x31, 0x16, 0, 0x7E, 0, 0, 0),
                frame(0x18, 0xFF, 0xFA, 0xE4, 0x08, 0x11, 0x22, 0x33, 0x44, 0x55, 0x01, 0x02, 0x03));
        assertEquals("123456", awaitEvent("hourMeter_info").get("hourMeter"));
        assertEquals("ABCDEF", awaitEvent("serialNumber_info").get("serialNumber"));
        assertEquals("01020304", awaitEvent("modelCode_info").get("modelCode"));
        assertEquals("7E", awaitEvent("modelCodeExtended_info").get("modelCodeExtended"));
        Map<String, Object> controller = awaitEvent("controller_info");
        assertEquals("1122334455", controller.get("MCZ"));
        assertEquals("0102", controller.get("controllerVersion"));
        assertEquals("03", controller.get("operationMode"));
    }

    @Test
    public void frameAfterStrayBytesAndFoundFrameIsKept() throws Exception {
        // Stray bytes come before the first frame and one more byte after the last, and the
        // decoder must still find SERIAL right after HOUR_METER.
        socket.getInputStreamFeeder().write(new byte[] {0x55, 0x66});
        send(HOUR_METER, SERIAL, new byte[] {0x77});
        awaitEvent("hourMeter_info");
        assertEquals("ABCDEF", awaitEvent("serialNumber_info").get("serialNumber"));
    }

    @Test
    public void wrongChecksumGivesNothing() throws Exception {
        byte[] broken = HOUR_METER.clone();
        // With the checksum off by one, only that frame is dropped. The SERIAL frame after it
        // still decodes, so waiting for it shows the hour meter frame had its chance.
        broken[13]++;
        send(broken, SERIAL);
        awaitEvent("serialNumber_info");
        assertEquals(0, eventsNamed("hourMeter_info").size());
    }

    @Test
    public void clearCodes() throws Exception {
        bluetooth.setMode("clearCodes");
        send(frame(0x18, 0xFE, 0xCB, 0x05, 0, 0, 0, 0x01, 0x02, 0x0A, 0xFF, 0, 0),
                frame(0x1C, 0xEC, 0xFF, 0x28, 0, 0, 0x0C, 0x00, 0x02, 0, 0, 0, 0),
                frame(0x1C, 0xEB, 0xFF, 0x28, 0, 0x01, 0, 0, 0x11, 0x12, 0x13, 0x14, 0x15),
                frame(0x1C, 0xEB, 0xFF, 0x28, 0, 0x02, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27),
                frame(0x18, 0xFF, 0xEB, 0x05, 0, 0xFA, 0x31, 0, 0, 0x01, 0, 0, 0));
        // Two events are expected: the first from a single frame, and the second assembled from
        // the 0x1C 0xEC frame and the two 0x1C 0xEB frames after it.
        List<Map<String, Object>> codes = awaitEvents("koshoCodes_data", 2);
        assertEquals(Map.of("controllerSA", "5", "numberOfPackets", 1, "totalPacketSize", 4, "data", "01020aff"),
                codes.get(0));
        assertEquals(Map.of("controllerSA", "28", "numberOfPackets", 2, "totalPacketSize", 12,
                "data", "111213141521222324252627"), codes.get(1));
        // The last frame answers the clear request for controller 5 with "1".
        assertEquals(Map.of("data", "1", "controllerSA", "5"), awaitEvent("clearCodes_response"));
    }

    @Test
    public void diagnosisConditionData() throws Exception {
        bluetooth.setMode("snapshot");
        send(frame(0x18, 0xFF, 0x2C, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0));
        // The snapshot answer is one event. Check mode then adds a second, which get(1) takes
        // below.
        assertEquals(Map.of("operateTempLatest", "60"), awaitEvent("diagnosis_condition_data"));
        bluetooth.setMode("check");
        byte[] temperature = frame(0x18, 0xFF, 0x14, 0, 0, 0, 0, 150, 0, 0, 0, 0, 0);
        // The temperature frame is sent three times before the expected second event, which
        // combines values from both frame kinds.
        send(frame(0x18, 0xFF, 0x31, 0, 0, 125, 150, 0, 0, 0, 0, 0, 0), temperature, temperature, temperature);
        assertEquals(Map.of("pump2LatestPressure", "29.9", "pump1LatestPressure", "23.9", "operateTempLatest", "25"),
                awaitEvents("diagnosis_condition_data", 2).get(1));
    }

    @Test
    public void getThenFile() throws Exception {
        bluetooth.setMode("get");
        send(frame(0x18, 0xFF, 0x07, 0, 0, 125, 125, 125, 0, 0, 0, 0, 0),
                frame(0x18, 0xFF, 0x35, 0xE4, 0, 125, 0, 0, 0, 0, 0, 0, 0), ENGINE, ENGINE, ENGINE);
        Map<String, Object> rpm = awaitEvent("engine_rpm_data");
        assertEquals("2000", rpm.get("engine_rpm"));
        // Compared as a number within 1e-9, so only the value is checked and not its exact text.
        assertEquals(2.39, Double.parseDouble((String) rpm.get("boomLiftPressure")), 1e-9);
        bluetooth.setMode("file");
        // Switching to file sends the rows collected in get mode as one socketClient_data event.
        String data = (String) awaitEvent("socketClient_data").get("data");
        assertTrue(data, data.startsWith("[Monitoring_Data]\n"));
        assertTrue(data, data.endsWith("\t0\t23.0\t23.9\t2000\t2.3\t23.9\n"));
        // The header line and exactly one row.
        assertEquals(2, data.split("\n").length);
        assertTrue(data, firstRowHour(data) >= 16);
    }

    @Test
    public void injectorReportAndReset() throws Exception {
        bluetooth.setMode("injector");
        send(ENGINE, ENGINE);
        // Injector mode sends no event, so the test waits for the chunk to be decoded before
        // asking for the report.
        awaitChunk();
        bluetooth.setMode("report");
        Map<String, Object> report = awaitEvent("socketClient_data");
        assertEquals("2000,2000,", report.get("dataArr"));
        // The first time is 0 and the second may be any whole number.
        assertTrue(((String) report.get("timeArr")).matches("0,\\d+,"));
        assertTrue(((String) report.get("data")).endsWith("\t0\t2000\n"));
        assertTrue(firstRowHour((String) report.get("data")) >= 16);
        bluetooth.setMode("reset");
        bluetooth.setMode("report");
        // After reset the next report, the second socketClient_data event, has an empty dataArr.
        assertEquals("", awaitEvents("socketClient_data", 2).get(1).get("dataArr"));
    }

    /** The injector mode sends no event: waits for the chunk to reach the decoder, and decodes it. */
    private static void awaitChunk() {
        // Waits up to about five seconds for a task to be queued on the main looper; isIdle stays
        // true until one is queued.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
