/*
 * Reads a 16-bit PCM WAV file, from the app assets by the last part of its path or else from disk,
 * and returns an averaged magnitude spectrum in decibels. fft takes the sample rate from header
 * bytes 24 to 27 and turns the bytes after the 44-byte header plus offset into samples. It cuts
 * the samples into Hann-windowed frames of 131072 samples, spaced 32768 apart, and transforms each
 * frame in place with process. It then averages the lower-half magnitudes over at most rate
 * frames. The callback receives 20·log10 of each average and the sample rate, or one error string
 * on failure.
 */
package com.milania.fft;

import android.content.res.AssetManager;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NativeFFTModule extends ReactContextBaseJavaModule {

    private ReactContext mReactContext;
    public NativeFFTModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "NativeFFTModule";
    }

    @ReactMethod
    public void helloWorld(Promise promise) {
        promise.resolve("Hello World!");
    }

    /**
     * Combines two bytes big-endian. The masks stop sign extension: high 0x12 and low 0x34 give
     * 4660, while 0xFF and 0xFE give 0xFFFE, which casts to -2.
     */
    private static short convertByteToShort(byte high, byte low)  {
        int res = 0;
        res |= (high & 0xFF);
        res <<= 8;
        res |= (low & 0xFF);
        return (short) res;
    }

    private static int convertByteToInt(byte[] arr)  {
        // Reads four bytes little-endian, so 0x80,0xBB,0x00,0x00 gives 48000. An array shorter
        // than 4 bytes throws BufferUnderflowException.
        return ByteBuffer.wrap(arr).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * An in-place iterative radix-2 forward FFT: x holds the real parts and y the imaginary parts,
     * and both are overwritten with the result. The length is not checked, and a power of two is
     * assumed.
     */
    private static void process(double[] x, double[] y) {



        int n = x.length;

        // m = log2(n)  // log2(n) = log(n) / log(2)
        int m = (int) (Math.log(n) / Math.log(2));

        // Bit-reversed addressing permutation
        int nv2 = n >> 1;
        int k = nv2; // Bit-reversed counterpart of i
        // k holds i with its bits reversed, advanced by a reversed-order increment. For n = 8 this
        // swaps (1,4) and (3,6) only. The loop can stop before n-2 because n-1 maps to itself and
        // n-2 pairs with an index already handled.
        for (int i = 1; i < n - 2; i++) {
            if (i < k) { // If this bit pattern is less than the reverse one
                // Swap the complex values
                double tx = x[k]; // x[k]
                double ty = y[k]; // y[k]
                x[k] = x[i];
                y[k] = y[i];
                x[i] = tx;
                y[i] = ty;
            }

            int nh = nv2;
            while (nh <= k) {
                k -= nh; // Set the upper nh bit to 0
                nh >>= 1; // Shift right 1
            }

            k += nh; // We found a lower bit 0 so flip it to 1
        }


        // Stage i combines elements jd2 apart with twiddle w = e^(i·l·b). Stage 1 only uses w = 1.
        // Stage 2 uses 1 and then -i.
        for (int i = 1; i <= m; i++) { // For each stage
            // m = log2(n)
            // m is exactly the number of times to divide n by 2
            // j = 2^i : [1-m]
            int j = 1 << i; // 2, 4, 8, 16, etc...
            int jd2 = j >> 1; // 1, 2, 4, 8, etc...
            double a = 0;
            double b = -(Math.PI / jd2); // -Pi, -Pi/2, -Pi/4, ...
            double wr = 1;
            double wi = 0;
            double u = Math.cos(b);
            double v = Math.sin(b);
            for (int l = 0; l < jd2; l++) { // For each element
                for (int lj = l; lj < n; lj += j) {
                    // This is where we do the calculations
                    // cx = <r,i> = <real, imaginary>
                    // cy = <r,i> = <real, imaginary>

                    // c1 * c2 =
                    // <a + bi, c + di> = <a + bi> * <c + di>
                    //  <ac + bic + adi + bidi>
                    //  = <ac - bd + (bc + ad)i>
                    int ljp = lj + jd2; // Index of second element

                    double cxr = (wr * x[ljp]); // Real of first complex multiplication
                    double cxi = (wi * x[ljp]); // Imaginary of first complex multiplication

                    double cyr = (wi * y[ljp]); // Real of second complex multiplication
                    double cyi = (wr * y[ljp]); // Imaginary of second complex multiplication

                    cxr -= cyr;
                    cxi += cyi;

                    // Each product is rounded to float precision before the butterfly, so results
                    // keep about 7 significant digits.
                    double xljp = (float) cxr;
                    double yljp = (float) cxi;

                    x[ljp] = x[lj] - xljp;
                    y[ljp] = y[lj] - yljp;

                    x[lj] = x[lj] + xljp;
                    y[lj] = y[lj] + yljp;
                }
                // <wr, wi> = <ac - bd + (bc + ad)i>
                double temp = wr;
                // Multiplies w by (u + iv) = e^(ib), which moves the twiddle to the next angle for
                // the next l.
                wr = wr * u - wi * v;
                wi = temp * v + wi * u;
            }
        }
    }
    private static void transformRadix2(double[] real, double[] imag) {
        // Initialization
        if (real.length != imag.length)
            throw new IllegalArgumentException("Mismatched lengths");
        int n = real.length;
        // For n = 1024 this gives 10. For n = 1000 it gives 9, and since 512 ≠ 1000 the next check
        // throws.
        int levels = 31 - Integer.numberOfLeadingZeros(n); // Equal to floor(log2(n))
        if (1 << levels != n)
            throw new IllegalArgumentException("Length is not a power of 2");
        // Twiddle tables for angles 2πi/n. Adding the sine in tpre below multiplies by e^(-iθ),
        // which makes this a forward transform.
        double[] cosTable = new double[n / 2];
        double[] sinTable = new double[n / 2];
        for (int i = 0; i < n / 2; i++) {
            cosTable[i] = Math.cos(2 * Math.PI * i / n);
            sinTable[i] = Math.sin(2 * Math.PI * i / n);
        }

        // Bit-reversed addressing permutation
        for (int i = 0; i < n; i++) {
            // Reverses i within levels bits. For n = 8, i = 1 (001) becomes 4 (100). The j > i
            // test swaps each pair once.
            int j = Integer.reverse(i) >>> (32 - levels);
            if (j > i) {
                double temp = real[i];
                real[i] = real[j];
                real[j] = temp;
                temp = imag[i];
                imag[i] = imag[j];
                imag[j] = temp;
            }
        }

        // Cooley-Tukey decimation-in-time radix-2 FFT
        for (int size = 2; size <= n; size *= 2) {
            int halfsize = size / 2;
            // The size-2 blocks use only table entry 0, and the final size-n block steps through
            // every entry.
            int tablestep = n / size;
            for (int i = 0; i < n; i += size) {
                for (int j = i, k = 0; j < i + halfsize; j++, k += tablestep) {
                    double tpre = real[j + halfsize] * cosTable[k] + imag[j + halfsize] * sinTable[k];
                    double tpim = -real[j + halfsize] * sinTable[k] + imag[j + halfsize] * cosTable[k];
                    real[j + halfsize] = real[j] - tpre;
                    imag[j + halfsize] = imag[j] - tpim;
                    real[j] += tpre;
                    imag[j] += tpim;
                }
            }
            // Stops before size *= 2 can overflow when n is 2^30.
            if (size == n)  // Prevent overflow in 'size *= 2'
                break;
        }
    }

    private static double[] fftFreq(int samplingRate, int fftSize) {
        // For 48000 Hz and 131072 points the bins are about 0.366 Hz apart, starting at 0 Hz.
        double sampleStep = (double) samplingRate / fftSize;
        // Returns the Discrete Fourier Transform sample frequencies.
        double[] a = new double[fftSize / 2];
        for (int i = 0; i < a.length; i++) {
            a[i] = i * sampleStep;
        }
        return a;
    }


    private static double[] fftMag(double[] real, double[] image) {
        // Keeps only the lower half of the bins. For real input the upper half mirrors it.
        double[] a = new double[real.length / 2];
        for (int i = 0; i < a.length; i++) {
            a[i] = Math.sqrt(real[i] * real[i] + image[i] * image[i]);
        }

        return a;
    }

    @ReactMethod
    public void fft(String waveFilename, int offset, int rate, boolean logMode, Callback callback) {
        try {

            // convert wav to array
            Log.d("Trien", "waveFilename=" + waveFilename);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            AssetManager assetManager = mReactContext.getAssets();

            BufferedInputStream in;
            try{
                // "/sdcard/a/b.wav" is first tried as the asset "b.wav". If that fails, the full
                // path is opened from disk.
                String[] filenameList = waveFilename.split("/");
                in = new BufferedInputStream(assetManager.open(filenameList[filenameList.length - 1]));
            }catch (Exception ex){
                ex.printStackTrace();
                in = new BufferedInputStream(new FileInputStream(waveFilename));
            }

            byte buffer[] = new byte[1024];
            int readCount;
            try {
                while(( readCount = in.read(buffer)) > 0){
                    output.write(buffer, 0, readCount);
                }
            } finally {
                in.close();
            }
            output.flush();

            byte[] arr = output.toByteArray();
            // In the standard 44-byte WAV header, bytes 24 to 27 hold the little-endian sample
            // rate. A zero value falls back to 48000.
            int freq = convertByteToInt(new byte[]{arr[24], arr[25], arr[26], arr[27]});
            if (freq == 0) {
                freq = 48000;
            }
            Log.d("Trien", "freq=" + freq);
            // modify offset
            int newSize = (arr.length - 44 - offset) / 2;
            int[] waveData = new int[newSize];

            for (int j = 0; j < newSize; j++) {
                byte[] temp = new byte[2];
                temp[0] = arr[j * 2 + 44 + offset];
                temp[1] = arr[j * 2 + 44 + 1 + offset];
                // Each sample is a signed little-endian short, giving -32768 to 32767.
                waveData[j] = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getShort();
            }
            Log.d("Trien", "newSize=" + newSize);
            int amountOfData = 131072; // 2 ^ 17
            int step = 32768; // 2 ^ 15
            Log.d("Trien", "step=" + step);
            // Counts complete windows: 196608 samples gives (196608-131072+32768)/32768 = 3 frames
            // starting at 0, 32768 and 65536. Below 131072 samples it is zero or negative, no
            // frame runs and the call fails.
            int availableFrames = (newSize - amountOfData + step) / step;
            Log.d("Trien", "availableFrames=" + availableFrames);
            int frameCount = 0;
            // Input to FFT
            double[] fftInput_re = new double[amountOfData];
            double[] fftInput_im = new double[fftInput_re.length];
            // Average all the chunks
            double[] tempAverage = new double[fftInput_re.length];
            for (int j = 0; j < tempAverage.length; j++) {
                tempAverage[j] = 0;
            }

            // The frame count is capped by both the rate argument and availableFrames. A rate of 2
            // with 3 available frames runs 2.
            while (frameCount < Math.min(rate, availableFrames)) {

                long startMs = System.currentTimeMillis();
                // Put windowed data into fft input
                for (int k = 0; k < amountOfData; k++) {
                    int startingPoint = frameCount * step;
                    // The Hann window is 0 at k = 0 and at k = 131071, and close to 1 in the
                    // middle, which tapers the frame edges.
                    double window = (0.5 - (0.5 * Math.cos((2 * Math.PI * k) / (amountOfData - 1.0))));
                    fftInput_re[k] = waveData[k + startingPoint] * window;
                    // The imaginary input must be cleared each frame, because process leaves the
                    // previous frame's output in it.
                    fftInput_im[k] = 0;
                }

                process(fftInput_re, fftInput_im);

                // Sums magnitudes over the lower 65536 bins. Bin p lies at p·freq/131072 Hz.
                for (int p = 0; p < fftInput_re.length / 2; p++) {
                    tempAverage[p] += Math.sqrt(fftInput_re[p] * fftInput_re[p] + fftInput_im[p] * fftInput_im[p]);
                }
                long endMs = System.currentTimeMillis();
                Log.d("Trien", "Each FFT=" + (endMs - startMs));

                frameCount++;

            }
            if (frameCount == 0) {
                throw new IllegalArgumentException(": no frame of " + amountOfData + " samples to average");
            }

            WritableArray spectrum = new WritableNativeArray();
            for (int p = 0; p < fftInput_re.length / 2; p++) {
                // Divides by the same count the loop used to get the mean, then converts to
                // decibels. A bin whose mean is 0 becomes negative infinity.
                tempAverage[p] /= Math.min(rate, availableFrames);
                spectrum.pushDouble(20 * Math.log10(tempAverage[p]));
            }

            // On success the callback gets the spectrum and the rate. On failure it gets one
            // message string instead, so JavaScript must tell the two cases apart by their
            // arguments.
            callback.invoke(spectrum, freq);

        } catch (Exception e) {
            callback.invoke("Trien@ Error in file  "+ waveFilename + e.getMessage());
        }
    }
}
