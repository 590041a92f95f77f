/*
 * Reassembles fixed 14-byte frames from byte chunks posted to an Android Handler, then decodes
 * each frame according to a text mode chosen by setMode. Decoded frames become events sent to
 * React Native through Utils.sendEvent, or copies queued for later export. Incoming bytes collect
 * in mBufferReceive, are scanned with Utils.checkSum, and are copied one frame at a time into
 * dataBuffer, which processAFrameData reads. In "injector" and "get" modes frames are kept in
 * parallel lists with arrival times; setMode("report") or setMode("file") later turns those lists
 * into tab-separated text, and "reset" or "clearPilotPressure" empty them. Fields such as
 * countReceived, value and the multi-packet counters carry state from one frame to the next.
 */
package com.milania.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class ProcessData {
  private final String TAG = "ProcessData";
  final int BUFFER_LENGTH = 14;  // Bytes
  final int GUI_UPDATE_COUNT = 3;  // 3 times
  /**
   * Scratch copy of the frame being decoded; it is overwritten for every frame, so anything kept
   * beyond processAFrameData must be copied out with Arrays.copyOf.
   */
  byte[] dataBuffer = new byte[BUFFER_LENGTH];  // 14 bytes
  /**
   * countReceived is shared by the injector, check and get branches and is not reset by setMode,
   * so a partial count carries over into the next mode.
   */
  int countReceived = 0, currentIndex = 0, currentSize = 0;
  /**
   * Scratch strings reused across branches; koshoCodes accumulates hex text across the packets of
   * one multi-packet reply.
   */
  String value = "", koshoCodes = "";
  int stvalue = 0, truevalue = 0;

  int pump1LatestPressure = 0;
  int pump2LatestPressure = 0;
  int pump3LatestPressure = 0;
  /**
   * These hold their starting values until a matching snapshot or check frame overwrites them.
   */
  int operateTempLatest = -100;
  int coolingWaterTemperature = -100;
  int gasolineTemperature = -100;
  double engineOilTemperature = -273.0;
  int airTemperature = -100;

  /**
   * Packet count and total size announced by the last multi-packet header frame; both are zeroed
   * once the final packet is emitted.
   */
  int numberOfPacketInMultiPacketMode = 0;
  int totalPacketSizeInMultiPacketMode = 0;
  String mReceivedData = "";
  Handler mHandler = null;

  /**
   * Reassembly buffer with room for eight 14-byte frames; mCurrentSize counts the valid bytes at
   * its start.
   */
  byte[] mBufferReceive = new byte[112];
  int mCurrentSize = 0;

  private String mCurrentMode = "";
  private String mLastMode = "";

  private ArrayList<byte[]> mListMonitoringDataEngine = new ArrayList<>();
  private ArrayList<byte[]> mListMonitoringDataPump1 = new ArrayList<>();
  private ArrayList<byte[]> mListMonitoringDataPump2 = new ArrayList<>();
  private ArrayList<byte[]> mListMonitoringDataPilotPressure = new ArrayList<>();

  /**
   * A timestamp is appended only for each injector-mode engine frame and each get-mode pump-1
   * frame, so row i of an export pairs with the i-th such frame.
   */
  private ArrayList<Long> mListMonitoringTime = new ArrayList<>();

  /**
   * Held by both export methods while they read the queued lists.
   */
  private final Object lock = new Object();

  ReactContext mReactContext;

  public ProcessData(ReactContext reactContext) {
    mReactContext = reactContext;
    // The Handler is built without a Looper argument, so it binds to the constructing thread's
    // Looper and handleMessage runs there; senders post byte[] chunks as msg.obj.
    mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);

        byte[] bytes = (byte[]) msg.obj;

        // Null or empty chunks are ignored without touching the bytes already buffered.
        if (bytes == null || bytes.length <= 0) {
          return;
        }

        // A chunk that would bring the buffer to 112 bytes or more discards everything buffered
        // plus the chunk itself; e.g. 100 bytes buffered and a 12-byte chunk reset mCurrentSize to
        // 0.
        if ((mCurrentSize + bytes.length) >= mBufferReceive.length) {
          mCurrentSize = 0;
          return;
        }
        System.arraycopy(bytes, 0, mBufferReceive, mCurrentSize, bytes.length);
        mCurrentSize += bytes.length;

        // Each pass either consumes a frame or shrinks the buffer below 14 bytes, so the loop
        // always ends.
        while (mCurrentSize >= BUFFER_LENGTH) {

          // Scan for the first position holding a frame with a valid checksum
          int index = 0;
          boolean found = false;
          while (index <= (mCurrentSize - BUFFER_LENGTH)) {
            if (!Utils.checkSum(index, mBufferReceive)) {
              index++;
              continue;

            } else {
              // Bytes before a checksum-valid position are skipped and lost when the frame is
              // shifted out below.
              System.arraycopy(mBufferReceive, index, dataBuffer, 0, BUFFER_LENGTH);
              processAFrameData();
              // Moves the bytes after the frame to the front; e.g. with 30 buffered and a frame at
              // index 3, bytes 17 to 29 move to 0 and mCurrentSize becomes 13.
              System.arraycopy(mBufferReceive, index + BUFFER_LENGTH, mBufferReceive, 0,
                  mCurrentSize - index - BUFFER_LENGTH);
              mCurrentSize = mCurrentSize - index - BUFFER_LENGTH;
              found = true;
              break;
            }
          }

          // Only when the scan found no valid frame: drop the scanned bytes, keeping the last 13,
          // which may begin a frame not yet complete.
          if (!found) {
            // The scan stops at index mCurrentSize - 13, so e.g. 20 buffered bytes end the scan at
            // index 7 and bytes 7 to 19 are kept.
            System.arraycopy(mBufferReceive, index, mBufferReceive, 0, mCurrentSize - index);
            mCurrentSize = mCurrentSize - index;
          }
        }

      }
    };


  }


  /**
   * Callers post received byte chunks to this Handler as Message.obj.
   */
  public Handler getHandler() {
    return this.mHandler;
  }

  /**
   * Switches how later frames are decoded; for "report" and "file" it first blocks the calling
   * thread for one second and then exports queued data, exporting even if the sleep is
   * interrupted. The previous mode is kept in mLastMode.
   */
  public void setMode(String mode) {
    mLastMode = mCurrentMode;
    mCurrentMode = mode;

    if ("report".equalsIgnoreCase(mCurrentMode)) {

      try {
        Thread.sleep(1000);
        processInjectorReportData();
      } catch (InterruptedException e) {
        e.printStackTrace();
        processInjectorReportData();
      }

    } else if ("file".equalsIgnoreCase(mCurrentMode)) {

      try {
        Thread.sleep(1000);
        processMonitoringData();
      } catch (InterruptedException e) {
        e.printStackTrace();
        processMonitoringData();
      }

    } else if ("reset".equalsIgnoreCase(mCurrentMode)) {
      // "reset" empties the pump, engine and time lists but not the pilot-pressure list, which
      // only "clearPilotPressure" empties; the exports never clear lists.
      mListMonitoringDataPump1.clear();
      mListMonitoringDataPump2.clear();
      mListMonitoringDataEngine.clear();
      mListMonitoringTime.clear();
    } else if ("clearPilotPressure".equalsIgnoreCase(mCurrentMode)) {
      mListMonitoringDataPilotPressure.clear();
    }
  }

  /**
   * Chooses a branch by mCurrentMode, then matches frames on fixed byte values at positions 0 to 3
   * and reads payload bytes after them; frames matching no branch of the current mode are ignored
   * or only logged.
   */
  private void processAFrameData() {

    if ("clearCodes".equalsIgnoreCase(mCurrentMode)) {

      // Single-frame code reply: bytes 7 to 10 are sent as eight lowercase hex digits with a fixed
      // packet count of 1 and size of 4.
      if (dataBuffer[0] == 24 && dataBuffer[1] == -2 && dataBuffer[2] == -53) {

        WritableMap params = Arguments.createMap();

        // Byte 3 is reported in uppercase hex without zero padding, so 5 becomes "5"; every branch
        // reports controllerSA this way.
        value = Integer.toHexString(dataBuffer[3] & 0xFF);
        params.putString("controllerSA", value.toUpperCase());

        value = "";
        for (int i = 7; i < 11; i++) {
          String hex = Integer.toHexString(dataBuffer[i] & 0xFF);
          if (hex.length() == 1) {
            hex = '0' + hex;
          }
          value += hex;
        }
        params.putInt("numberOfPackets", 1);
        params.putInt("totalPacketSize", 4);
        params.putString("data", value);
        Utils.sendEvent(mReactContext, "koshoCodes_data", params);

      } else if (dataBuffer[0] == 28 && dataBuffer[1] == -20 && dataBuffer[2] == -1) {

        value = Integer.toHexString(dataBuffer[8] & 0xFF);
        // Parsing the hex text of b & 0xFF just yields the unsigned byte value, 0 to 255; the same
        // round trip appears throughout the class.
        stvalue = Integer.parseInt(value, 16);
        numberOfPacketInMultiPacketMode = stvalue;

        // Total size is little-endian in bytes 6 and 7: byte 6 is padded to two digits and byte 7
        // prepended, so 0x0A and 0x01 give "10a", which is 266.
        value = Integer.toHexString(dataBuffer[6] & 0xFF);
        if (value.length() == 1) value = '0' + value;
        value = Integer.toHexString(dataBuffer[7] & 0xFF) + value;
        stvalue = Integer.parseInt(value, 16);
        totalPacketSizeInMultiPacketMode = stvalue;

      } else if (dataBuffer[0] == 28 && dataBuffer[1] == -21 && dataBuffer[2] == -1) {

        // Byte 5 is the packet sequence number. Sequence 1 starts a new code string from bytes 8
        // to 12; later packets append bytes 6 to 12, fourteen hex digits each.
        value = Integer.toHexString(dataBuffer[5] & 0xFF);
        stvalue = Integer.parseInt(value, 16);
        if (stvalue == 1) {
          koshoCodes = "";

          for (int i = 8; i < 13; i++) {
            String hex = Integer.toHexString(dataBuffer[i] & 0xFF);
            if (hex.length() == 1) {
              hex = '0' + hex;
            }
            koshoCodes += hex;
          }
        } else {
          for (int i = 6; i < 13; i++) {
            String hex = Integer.toHexString(dataBuffer[i] & 0xFF);
            if (hex.length() == 1) {
              hex = '0' + hex;
            }
            koshoCodes += hex;
          }

          // The event fires when the sequence number reaches the count from the header frame,
          // after which counters and accumulated text are cleared for the next reply.
          if (stvalue == numberOfPacketInMultiPacketMode) {

            WritableMap params = Arguments.createMap();

            value = Integer.toHexString(dataBuffer[3] & 0xFF);
            params.putString("controllerSA", value.toUpperCase());
            params.putInt("numberOfPackets", numberOfPacketInMultiPacketMode);
            numberOfPacketInMultiPacketMode = 0;
            params.putInt("totalPacketSize", totalPacketSizeInMultiPacketMode);
            totalPacketSizeInMultiPacketMode = 0;
            params.putString("data", koshoCodes);
            Utils.sendEvent(mReactContext, "koshoCodes_data", params);
            koshoCodes = "";
          }
        }
      } else if (dataBuffer[0] == 24 && dataBuffer[1] == -1 && dataBuffer[2] == -21 &&
        dataBuffer[5] == -6 && dataBuffer[6] == 49) {

        // Byte 9 as unpadded hex is the reported data.
        value = Integer.toHexString(dataBuffer[9] & 0xFF);

        WritableMap params = Arguments.createMap();

        params.putString("data", value);

        value = Integer.toHexString(dataBuffer[3] & 0xFF);
        params.putString("controllerSA", value.toUpperCase());
        Utils.sendEvent(mReactContext, "clearCodes_response", params);

      } else if (dataBuffer[0] == 24 && dataBuffer[1] == -24 && dataBuffer[2] == -6 &&
        dataBuffer[3] == 0) {

        value = Integer.toHexString(dataBuffer[9] & 0xFF);

        WritableMap params = Arguments.createMap();

        params.putString("data", value);

        params.putString("controllerSA", Integer.toHexString(dataBuffer[3] & 0xFF).toUpperCase());
        Utils.sendEvent(mReactContext, "clearCodes_response", params);
      } else if (dataBuffer[0] == 24 && dataBuffer[1] == -24 && dataBuffer[2] == -6 &&
        dataBuffer[3] == -28) {

        // Byte 3 values -28 and 40 are sent as controllerSA "E4" and "28" with data "-1" in place
        // of codes.
        WritableMap params = Arguments.createMap();

        value = Integer.toHexString(dataBuffer[3] & 0xFF);
        params.putString("controllerSA", value.toUpperCase());

        value = "-1";
        params.putString("data", value);
        Utils.sendEvent(mReactContext, "koshoCodes_data", params);
      } else if (dataBuffer[0] == 24 && dataBuffer[1] == -24 && dataBuffer[2] == -6 &&
        dataBuffer[3] == 40) {

        WritableMap params = Arguments.createMap();

        value = Integer.toHexString(dataBuffer[3] & 0xFF);
        params.putString("controllerSA", value.toUpperCase());

        value = "-1";
        params.putString("data", value);
        Utils.sendEvent(mReactContext, "koshoCodes_data", params);
      }

    } else if ("injector".equalsIgnoreCase(mCurrentMode)) {
      // Each matching frame is copied, since dataBuffer is reused, and appended with its arrival
      // time to both lists, which processInjectorReportData pairs by index.
      if (dataBuffer[1] == -1 &&
        (dataBuffer[2] == 41 || dataBuffer[2] == 5 || dataBuffer[2] == 15)) {
        countReceived++;

        mListMonitoringDataEngine.add(Arrays.copyOf(dataBuffer, BUFFER_LENGTH));
        mListMonitoringTime.add(System.currentTimeMillis());

        // The counter wraps here after 11 frames and only logs; nothing is sent.
        if (countReceived > 10) {
          countReceived = 0;
          Log.d(TAG, "injectorReport");
        }
      }
    } else if ("snapshot".equalsIgnoreCase(mCurrentMode)) {
      if (dataBuffer[1] == -1 &&
        (dataBuffer[2] == 44 || dataBuffer[2] == 19 || dataBuffer[2] == 62)) {

        // Temperatures are offsets from the unsigned byte: 130 at byte 6 gives 90 here, while
        // frames with byte 2 equal to 20 subtract 125 from byte 7. Each matching frame sends its
        // one field at once.
        value = Integer.toHexString(dataBuffer[6] & 0xFF);
        stvalue = Integer.parseInt(value, 16);
        operateTempLatest = stvalue - 40;
        Log.d(TAG, "mCurrentMode = snapshot, operateTempLatest=" + (stvalue - 40));

        WritableMap map = Arguments.createMap();
        map.putString("operateTempLatest", operateTempLatest + "");
        Utils.sendEvent(mReactContext, "diagnosis_condition_data", map);

      } else if (dataBuffer[1] == -1 && dataBuffer[2] == 20) {
        value = Integer.toHexString(dataBuffer[7] & 0xFF);
        stvalue = Integer.parseInt(value, 16);
        operateTempLatest = stvalue - 125;
        Log.d(TAG, "mCurrentMode = snapshot, operateTempLatest=" + (stvalue - 125));

        WritableMap map = Arguments.createMap();
        map.putString("operateTempLatest", operateTempLatest + "");
        Utils.sendEvent(mReactContext, "diagnosis_condition_data", map);

      } else if (dataBuffer[1] == -2 && dataBuffer[2] == -18) {
        value = Integer.toHexString(dataBuffer[5] & 0xFF);
        stvalue = Integer.parseInt(value, 16);
        coolingWaterTemperature = stvalue - 40;
        Log.d(TAG, "mCurrentMode = snapshot, coolingWaterTemperature=" + (stvalue - 40));

        WritableMap map = Arguments.createMap();
        map.putString("coolingWaterTemperature", coolingWaterTemperature + "");
        Utils.sendEvent(mReactContext, "diagnosis_condition_data", map);

      } else if (dataBuffer[1] == -2 && dataBuffer[2] == -11) {
        value = Integer.toHexString(dataBuffer[10] & 0xFF);
        stvalue = Integer.parseInt(value, 16);
        airTemperature = stvalue - 40;
        Log.d(TAG, "mCurrentMode = snapshot, airTemperature=" + (stvalue - 40));

        WritableMap map = Arguments.createMap();
        map.putString("airTemperature", airTemperature + "");
        Utils.sendEvent(mReactContext, "diagnosis_condition_data", map);
      }
    } else if ("check".equalsIgnoreCase(mCurrentMode)) {

      if (dataBuffer[1] == -1 && dataBuffer[2] == 49) {

        value = Integer.toHexString(dataBuffer[5] & 0xFF);
        stvalue = Integer.parseInt(value, 16);
        // Pressures are kept as truncated tenths in an int: raw 100 gives (23.94 - 5.985) * 10 =
        // 179.55, stored as 179 and later sent as 17.9.
        pump1LatestPressure = (int) ((stvalue * 0.2394 - 5.985) * 10);

        value = Integer.toHexString(dataBuffer[6] & 0xFF);
        stvalue = Integer.parseInt(value, 16);
        pump2LatestPressure = (int) ((stvalue * 0.2394 - 5.985) * 10);

        value = Integer.toHexString(dataBuffer[7] & 0xFF);
        stvalue = Integer.parseInt(value, 16);
        pump3LatestPressure = (int) ((stvalue * 0.2394 - 5.985) * 10);

      } else if (dataBuffer[1] == -1 && dataBuffer[2] == 7) {
        value = Integer.toHexString(dataBuffer[5] & 0xFF);
        stvalue = Integer.parseInt(value, 16);
        // Same scale with the offset subtracted first: raw 100 gives 75 * 0.2394 * 10 = 179.55,
        // stored as 179.
        pump1LatestPressure = (int) (((stvalue - 25) * 0.2394) * 10);
      } else if (dataBuffer[1] == -1 && dataBuffer[2] == 8) {
        value = Integer.toHexString(dataBuffer[5] & 0xFF);
        stvalue = Integer.parseInt(value, 16);
        pump2LatestPressure = (int) (((stvalue - 25) * 0.2394) * 10);
      } else if (dataBuffer[1] == -1 && dataBuffer[2] == 20) {
        // Temperature frames drive the update: only every third one (GUI_UPDATE_COUNT) sends the
        // latest stored pressures, which are still 0 if no pressure frame has arrived.
        value = Integer.toHexString(dataBuffer[7] & 0xFF);
        stvalue = Integer.parseInt(value, 16);
        operateTempLatest = stvalue - 125;

        countReceived++;

        if (countReceived >= GUI_UPDATE_COUNT) {
          countReceived = 0;
          // Create response params
          WritableMap params = Arguments.createMap();
          params.putString("pump2LatestPressure", (pump2LatestPressure / 10.0) + "");
          params.putString("pump1LatestPressure", (pump1LatestPressure / 10.0) + "");
          params.putString("operateTempLatest", operateTempLatest + "");

          Utils.sendEvent(mReactContext, "diagnosis_condition_data", params);
        }
      } else if (dataBuffer[1] == -1 && dataBuffer[2] == 44) {
        // Same cadence, but this frame shape also reports pump 3, and its temperature is byte 6
        // minus 40.
        value = Integer.toHexString(dataBuffer[6] & 0xFF);
        stvalue = Integer.parseInt(value, 16);
        operateTempLatest = stvalue - 40;

        countReceived++;

        if (countReceived >= GUI_UPDATE_COUNT) {
          countReceived = 0;

          // Create response params
          WritableMap params = Arguments.createMap();
          params.putString("pump3LatestPressure", (pump3LatestPressure / 10.0) + "");
          params.putString("pump2LatestPressure", (pump2LatestPressure / 10.0) + "");
          params.putString("pump1LatestPressure", (pump1LatestPressure / 10.0) + "");
          params.putString("operateTempLatest", operateTempLatest + "");

          Utils.sendEvent(mReactContext, "diagnosis_condition_data", params);
        }
      } else {
        Log.d(TAG, "client received message in check: ");
      }
    } else if ("get".equalsIgnoreCase(mCurrentMode)) {

      // Byte 2 of 7 or 49 stores a pump-1 frame with a timestamp; pump-2 frames get none, so in
      // this mode mListMonitoringTime lines up with the pump-1 list.
      if (dataBuffer[1] == -1 && dataBuffer[2] == 7) {
        mListMonitoringDataPump1.add(Arrays.copyOf(dataBuffer, BUFFER_LENGTH));
        mListMonitoringTime.add(System.currentTimeMillis());
      } else if (dataBuffer[1] == -1 && dataBuffer[2] == 8) {
        mListMonitoringDataPump2.add(Arrays.copyOf(dataBuffer, BUFFER_LENGTH));
      } else if (dataBuffer[1] == -1 && dataBuffer[2] == 49) {
        mListMonitoringDataPump1.add(Arrays.copyOf(dataBuffer, BUFFER_LENGTH));
        mListMonitoringTime.add(System.currentTimeMillis());
      } else if (dataBuffer[1] == -1 && dataBuffer[3] == -28 &&
        (dataBuffer[2] == 53 || dataBuffer[2] == 19)) {
        // Pilot-pressure frames must also have byte 3 equal to -28.
        mListMonitoringDataPilotPressure.add(Arrays.copyOf(dataBuffer, BUFFER_LENGTH));
      } else if (dataBuffer[1] == -1 &&
        (dataBuffer[2] == 41 || dataBuffer[2] == 5)) {
        // Every engine frame is queued, but only every third also sends an rpm event.
        countReceived++;

        if (countReceived >= GUI_UPDATE_COUNT) {
          countReceived = 0;

          // Rpm comes from bytes 5 (low) and 6 (high) times 0.125: 0x40 and 0x1F give 0x1F40 =
          // 8000, reported as 1000.
          value = Integer.toHexString(dataBuffer[5] & 0xFF);
          if (value.length() == 1) value = '0' + value;
          value = Integer.toHexString(dataBuffer[6] & 0xFF) + value;
          stvalue = Integer.parseInt(value, 16);
          double rpm = stvalue;
          truevalue = (int) (rpm * 0.125);

          double boomLiftPressure = 0;
          // Uses the newest pilot-pressure frame and stays 0 when none has arrived; the engine
          // frame's byte 2 picks byte 6 (for 5) or byte 5 of it, both scaled as raw * 0.0239 -
          // 0.5975.
          if(mListMonitoringDataPilotPressure.size()>0){
            if(dataBuffer[2]==5){
              value = Integer.toHexString(mListMonitoringDataPilotPressure.get(mListMonitoringDataPilotPressure.size()-1)[6] & 0xFF);
              stvalue = Integer.parseInt(value, 16);
              boomLiftPressure = (stvalue - 25) * 0.0239;
            }else{
              value = Integer.toHexString(mListMonitoringDataPilotPressure.get(mListMonitoringDataPilotPressure.size()-1)[5] & 0xFF);
              stvalue = Integer.parseInt(value, 16);
              boomLiftPressure = (stvalue * 0.0239 - 0.5975);
            }
          }
          WritableMap map = Arguments.createMap();
          map.putString("engine_rpm", truevalue + "");
          map.putString("boomLiftPressure", boomLiftPressure + "");
          Utils.sendEvent(mReactContext, "engine_rpm_data", map);
        }

        // Queued after the optional event, for every matching frame.
        mListMonitoringDataEngine.add(Arrays.copyOf(dataBuffer, BUFFER_LENGTH));

      }

    } else {
      // Any other mode, including the empty starting one, formats the frame as 28 uppercase hex
      // digits and matches fixed prefixes; %02X on a byte gives two unsigned digits, so -1 becomes
      // "FF".
      StringBuilder hexFrame = new StringBuilder();
      for (int i = 0; i < dataBuffer.length; ++i) {
        hexFrame.append(String.format("%02X", dataBuffer[i]));
      }
      String ret = hexFrame.toString();

      if (ret.startsWith("18FFEB2808")) {
        // With 28 digits this takes characters 18 to 23, bytes 9 to 11; serialNumber below uses
        // the same range.
        String hourMeter = ret.substring(ret.length() - 10, ret.length() - 4);
        Log.d(TAG, "hourMeter: " + hourMeter);

        WritableMap map = Arguments.createMap();
        map.putString("hourMeter", hourMeter);
        Utils.sendEvent(mReactContext, "hourMeter_info", map);
      } else if (ret.startsWith("18FFB12708")) {
        // Characters 10 to 15, bytes 5 to 7.
        String hourMeter = ret.substring(10, 16);
        Log.d(TAG, "hourMeter: " + hourMeter);

        WritableMap map = Arguments.createMap();
        map.putString("hourMeter", hourMeter);
        Utils.sendEvent(mReactContext, "hourMeter_info", map);

      } else if (ret.startsWith("18EFEB2708FA331800")) {
        String serialNumber = ret.substring(ret.length() - 10, ret.length() - 4);
        Log.d(TAG, "serialNumber: " + serialNumber);

        WritableMap map = Arguments.createMap();
        map.putString("serialNumber", serialNumber);
        Utils.sendEvent(mReactContext, "serialNumber_info", map);
      } else if (ret.startsWith("18EFEB2708FA341700")) {
        // Characters 18 to 25, bytes 9 to 12.
        String modelCode = ret.substring(ret.length() - 10, ret.length() - 2);
        Log.d(TAG, "modelCode: " + modelCode);

        WritableMap map = Arguments.createMap();
        map.putString("modelCode", modelCode);
        Utils.sendEvent(mReactContext, "modelCode_info", map);
      } else if (ret.startsWith("18EFEB2708FA311600")) {
        // Characters 18 and 19, byte 9 alone.
        String modelCodeExtended = ret.substring(ret.length() - 10, ret.length() - 8);
        Log.d(TAG, "modelCodeExtended: " + modelCodeExtended);

        WritableMap map = Arguments.createMap();
        map.putString("modelCodeExtended", modelCodeExtended);
        Utils.sendEvent(mReactContext, "modelCodeExtended_info", map);
      } else if (ret.startsWith("18FF00E408") || ret.startsWith("18FFFAE408")) {
        // Bytes 5 to 9 become MCZ, bytes 10 and 11 controllerVersion and byte 12 operationMode;
        // byte 13 is not reported.
        String MCZ = ret.substring(ret.length() - 18, ret.length() - 8);
        Log.d(TAG, "MCZ: " + MCZ);

        String controllerVersion = ret.substring(ret.length() - 8, ret.length() - 4);
        Log.d(TAG, "controllerVersion: " + controllerVersion);

        String operationMode = ret.substring(ret.length() - 4, ret.length() - 2);
        Log.d(TAG, "operationMode: " + operationMode);

        WritableMap map = Arguments.createMap();
        map.putString("controllerVersion", controllerVersion);
        map.putString("operationMode", operationMode);
        map.putString("MCZ", MCZ);
        Utils.sendEvent(mReactContext, "controller_info", map);
      } else {
        // Unmatched frames are only logged.
        Log.d(TAG, "ret: " + ret);
      }


    }

  }

  /**
   * Builds one tab-separated row per index from the queued lists and sends the whole text as a
   * single Utils.event_data event, without clearing the lists. The row count is the smallest of
   * the pump-1, engine and pilot-pressure lists, and of pump-2 only when it has entries; index i
   * of every list is read as one moment, with its time taken from mListMonitoringTime at i.
   */
  private void processMonitoringData() {
    synchronized (lock) {
      ArrayList<byte[]> dataListPump1 = mListMonitoringDataPump1;
      ArrayList<byte[]> dataListPump2 = mListMonitoringDataPump2;
      ArrayList<byte[]> dataListInjector = mListMonitoringDataEngine;
      ArrayList<byte[]> dataListPilotPressure = mListMonitoringDataPilotPressure;
      ArrayList<Long> timeList = mListMonitoringTime;

      SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
      Calendar cal = Calendar.getInstance();

      int size = dataListPump1.size();

      // A non-empty pump-2 list switches every row to the two-pump formulas; otherwise pumps 2 and
      // 3 come from bytes 6 and 7 of the pump-1 frame and pump 3 is appended as a last column.
      boolean doublePump = false;
      if (dataListPump2.size() > 0) {
        doublePump = true;
        if (size > dataListPump2.size()) {
          size = dataListPump2.size();
        }
      }

      if (size > dataListInjector.size()) {
        size = dataListInjector.size();
      }

      if (size > dataListPilotPressure.size()) {
        size = dataListPilotPressure.size();
      }

      String monitoringData = "[Monitoring_Data]\n";
      for (int i = 0; i < size; i++) {
        int data = Integer.parseInt(Integer.toHexString(dataListPump1.get(i)[5] & 0xFF), 16);

        // Pump 1 Data
        double pumpData1;
        if (doublePump) {
          pumpData1 = (data - 25) * 0.2394;
        } else {
          // This path truncates to a whole number before scaling: raw 100 gives 17.955, cut to 17
          // and written as 17.0, while the two-pump path writes 17.9.
          pumpData1 = (int) ((data * 0.2394 - 5.985));
        }

        // A row is skipped when any pump-1, pump-2, bucket or rpm value is zero or below; pump 3
        // is not checked.
        if (pumpData1 <= 0) {
          continue;
        }
        // Building the BigDecimal from the decimal string and flooring to one place keeps, for
        // example, 17.955 as 17.9 instead of rounding to 18.0.
        BigDecimal pressure1 = new BigDecimal(String.valueOf(pumpData1));
        pressure1 = pressure1.setScale(1, RoundingMode.FLOOR);


        // Pump 2 Data
        double pumpData2;
        BigDecimal pressure2;
        BigDecimal bucket;
        BigDecimal pressure3;
        if (doublePump) {

          data = Integer.parseInt(Integer.toHexString(dataListPump2.get(i)[5] & 0xFF), 16);
          pumpData2 = (data - 25) * 0.2394;

          if (pumpData2 <= 0) {
            continue;
          }
          pressure2 = new BigDecimal(String.valueOf(pumpData2));
          pressure2 = pressure2.setScale(1, RoundingMode.FLOOR);

          // Bucket Raise Lever[V]
          data = Integer.parseInt(Integer.toHexString(dataListPilotPressure.get(i)[6] & 0xFF), 16);
          // Bucket uses byte 6 of the pilot-pressure frame here and byte 5 in the single-pump
          // path, with the same scale.
          double dbucket = (data - 25) * 0.0239;

          if (dbucket <= 0) {
            continue;
          }
          bucket = new BigDecimal(String.valueOf(dbucket));
          bucket = bucket.setScale(1, RoundingMode.FLOOR);
          pressure3 = null;
        } else {

          // Pump 2 Data
          data = Integer.parseInt(Integer.toHexString(dataListPump1.get(i)[6] & 0xFF), 16);
          pumpData2 = data * 0.2394 - 5.985;

          if (pumpData2 <= 0) {
            continue;
          }
          pressure2 = new BigDecimal(String.valueOf(pumpData2));
          pressure2 = pressure2.setScale(1, RoundingMode.FLOOR);

          // Pump 3 Data
          data = Integer.parseInt(Integer.toHexString(dataListPump1.get(i)[7] & 0xFF), 16);
          double pumpData3 = data * 0.2394 - 5.985;
          pressure3 = new BigDecimal(String.valueOf(pumpData3));
          pressure3 = pressure3.setScale(1, RoundingMode.FLOOR);

          // Bucket Raise Lever[V]
          data = Integer.parseInt(Integer.toHexString(dataListPilotPressure.get(i)[5] & 0xFF), 16);
          double dbucket = data * 0.0239 - 0.5975;

          if (dbucket <= 0) {
            continue;
          }
          bucket = new BigDecimal(String.valueOf(dbucket));
          bucket = bucket.setScale(1, RoundingMode.FLOOR);
        }

        // Engine Rotation Speed[rpm] 1
        String hexValue = Integer.toHexString(dataListInjector.get(i)[5] & 0xFF);
        if (hexValue.length() == 1)
          hexValue = '0' + hexValue;
        hexValue = Integer.toHexString(dataListInjector.get(i)[6] & 0xFF) + hexValue;
        data = Integer.parseInt(hexValue, 16);
        double rpm = data * 0.125;

        if (rpm <= 0) {
          continue;
        }
        BigDecimal rotationSpeed1 = new BigDecimal(String.valueOf(rpm));
        rotationSpeed1 = rotationSpeed1.setScale(0, RoundingMode.FLOOR);

        // Time stamp
        cal.setTimeInMillis(timeList.get(i));
        // The time string carries its own trailing tab, so each row reads time, "0", pump 1, pump
        // 2, rpm and bucket, all tab-separated.
        String time = formatter.format(cal.getTime()) + '\t';

        // Combine string builder
        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append(time);
        resultBuilder.append("0");
        resultBuilder.append('\t');
        resultBuilder.append(pressure1.doubleValue());
        resultBuilder.append('\t');
        resultBuilder.append(pressure2.doubleValue());
        resultBuilder.append('\t');
        resultBuilder.append(rotationSpeed1);
        resultBuilder.append('\t');
        resultBuilder.append(bucket.doubleValue());

        if (!doublePump && pressure3 != null) {
          resultBuilder.append('\t');
          resultBuilder.append(pressure3.doubleValue());
        }
        monitoringData += resultBuilder.toString() + '\n';
      }
      WritableMap params = Arguments.createMap();
      params.putString("data", monitoringData);
      Utils.sendEvent(mReactContext, Utils.event_data, params);
    }
  }

  /**
   * Builds the injector report from engine frames and timestamps paired by index, up to the
   * shorter list, and sends text plus two comma lists in one Utils.event_data event without
   * clearing anything.
   */
  private void processInjectorReportData() {
    synchronized (lock) {
      ArrayList<byte[]> dataListInjector = mListMonitoringDataEngine;
      ArrayList<Long> timeList = mListMonitoringTime;

      SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
      Calendar cal = Calendar.getInstance();

      int size = dataListInjector.size();

      if (size > timeList.size()) {
        size = timeList.size();
      }

      String monitoringData = "[Monitoring_Data]\n";
      String dataArr = "";
      String timeArr = "";

      for (int i = 0; i < size; i++) {

        // Engine Rotation Speed[rpm] 1
        String hexValue = Integer.toHexString(dataListInjector.get(i)[5] & 0xFF);
        if (hexValue.length() == 1)
          hexValue = '0' + hexValue;
        hexValue = Integer.toHexString(dataListInjector.get(i)[6] & 0xFF) + hexValue;
        int data = Integer.parseInt(hexValue, 16);

        double rpm = data * 0.125;

        // Frames with zero rpm are left out of all three outputs.
        if (rpm <= 0) {
          continue;
        }
        BigDecimal rotationSpeed1 = new BigDecimal(String.valueOf(rpm));
        rotationSpeed1 = rotationSpeed1.setScale(0, RoundingMode.FLOOR);

        // Engine Rotation Speed[rpm] 2
        hexValue = Integer.toHexString(dataListInjector.get(i)[9] & 0xFF);
        if (hexValue.length() == 1)
          hexValue = '0' + hexValue;

        hexValue = Integer.toHexString(dataListInjector.get(i)[10] & 0xFF) + hexValue;
        data = Integer.parseInt(hexValue, 16);
        data -= 24000;
        double rpm2 = data * 0.125;
        BigDecimal rotationSpeed2 = new BigDecimal(String.valueOf(rpm2));
        rotationSpeed2 = rotationSpeed2.setScale(0, RoundingMode.FLOOR);

        // Time stamp
        cal.setTimeInMillis(timeList.get(i));
        // Each text row is time, tab, "0", tab, whole rpm.
        String time = formatter.format(cal.getTime());
        String mode = "\t0";

        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append(time);
        resultBuilder.append(mode);
        resultBuilder.append('\t');
        resultBuilder.append(rotationSpeed1);
        monitoringData += resultBuilder.toString() + '\n';
        // dataArr and timeArr each end with a comma; times are milliseconds since the first queued
        // timestamp, even when that first frame was skipped, so frames at 1000, 1250 and 1500 ms
        // give "0,250,500,".
        dataArr += rotationSpeed1 + ",";
        timeArr += (timeList.get(i) - timeList.get(0)) + ",";
      }
      WritableMap params = Arguments.createMap();
      params.putString("data", monitoringData);
      params.putString("dataArr", dataArr);
      params.putString("timeArr", timeArr);
      Utils.sendEvent(mReactContext, Utils.event_data, params);
    }
  }

}
