/*
 * Tests the FFT module with WAV files written to a temporary folder. A pure sine must peak at its
 * own bin. A missing file, or one too short for a frame, must call back with one error string that
 * names the file. On success the callback's first argument is a WritableNativeArray, read through
 * a Robolectric shadow, and its second argument is the sample rate.
 */
package com.milania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.PromiseImpl;
import com.milania.fft.NativeFFTModule;
import com.milania.stubs.ShadowWritableNativeArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeFFTModuleTest extends ModuleTestBase {
    private static final int SAMPLES = 131072;
    private static final int BIN = 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private NativeFFTModule fft() {
        return (NativeFFTModule) modules.get("NativeFFTModule");
    }

    @Test
    public void helloWorld() {
        List<Object> resolved = new ArrayList<>();
        fft().helloWorld(new PromiseImpl(args -> resolved.addAll(Arrays.asList(args)), null));
        assertEquals(Arrays.asList("Hello World!"), resolved);
    }

    @Test
    public void spectrumOfSine() throws Exception {
        // A 44-byte header with only the sample rate set, at offset 24, followed by 16-bit
        // little-endian samples; the other header fields stay zero.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * SAMPLES).order(ByteOrder.LITTLE_ENDIAN);
        wav.putInt(24, 48000).position(44);
        for (int i = 0; i < SAMPLES; i++) {
            // Amplitude 10000, with exactly BIN cycles over SAMPLES samples, so the energy falls
            // in bin 1000 of the SAMPLES / 2 = 65536 values.
            wav.putShort((short) (10000 * Math.sin(2 * Math.PI * BIN * i / SAMPLES)));
        }
        File file = folder.newFile("sine.wav");
        Files.write(file.toPath(), wav.array());
        List<Object> answer = new ArrayList<>();

        fft().fft(file.getPath(), 0, 1, false, args -> answer.addAll(Arrays.asList(args)));

        List<Object> decibels = Shadow.<ShadowWritableNativeArray>extract(answer.get(0)).getValues();
        assertEquals(SAMPLES / 2, decibels.size());
        int peak = 0;
        // Starts from index 1 with index 0 as the first candidate, and a strict comparison keeps
        // the first maximum on ties.
        for (int i = 1; i < decibels.size(); i++) {
            if ((Double) decibels.get(i) > (Double) decibels.get(peak)) {
                peak = i;
            }
        }
        assertEquals(BIN, peak);
        // The second callback argument is the rate written at header offset 24.
        assertEquals(48000, answer.get(1));
    }

    @Test
    public void missingFileOrNoWholeFrameCallsBackError() throws Exception {
        List<Object> answer = new ArrayList<>();
        fft().fft("/no/such.wav", 0, 1, false, args -> answer.addAll(Arrays.asList(args)));
        assertEquals(1, answer.size());
        assertTrue((String) answer.get(0), ((String) answer.get(0)).contains("/no/such.wav"));

        File shortFile = folder.newFile("short.wav");
        // The header and 1000 zero samples, far fewer than the 131072 the sine test supplies, give
        // no whole frame.
        Files.write(shortFile.toPath(), new byte[44 + 2 * 1000]);
        answer.clear();
        fft().fft(shortFile.getPath(), 0, 1, false, args -> answer.addAll(Arrays.asList(args)));
        assertEquals(1, answer.size());
        assertTrue((String) answer.get(0), ((String) answer.get(0)).contains("short.wav"));
    }
}
