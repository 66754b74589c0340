/*
 * Exposes microphone capture to JavaScript as a React Native module and feeds captured 32-bit
 * float PCM into Platform. start builds one AudioRecord on first use, prefers the first input
 * device of an accepted type, and runs a background thread that reads blocking chunks and passes
 * copies to Platform until the volatile flag that stop clears is false. The same recorder is
 * reused across start and stop calls and is released only when the catalyst instance is destroyed.
 * Device queries, device selection and routing changes go through that recorder and are reported
 * to JavaScript as maps and events.
 */
package com.dorlenix;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import platform.Platform;

@ReactModule(name = AudioInput.NAME)
public class AudioInput extends ReactContextBaseJavaModule implements AudioRouting.OnRoutingChangedListener {
    static final String NAME = "AudioInput";

    /**
     * Static, so it holds the context of the most recently constructed instance.
     */
    static ReactApplicationContext reactContext;
    /**
     * Volatile because stop and onCatalystInstanceDestroy write it from the bridge thread while
     * the capture thread polls it in both of its loops.
     */
    private volatile boolean mShouldContinue;
    private AudioRecord record;
    private Thread transferThread;
    final int SAMPLE_RATE = 44100; // 44.1kHz
    /**
     * Maps accepted device types to labels; it drives the preferred-device choice in start, the
     * "available" bucket in deviceList and the suffix that tells apart devices that share a name.
     */
    private Map<Integer, String> allowableInputTypes;

    AudioInput(ReactApplicationContext context) {
        super(context);

        reactContext = context;

        allowableInputTypes = new HashMap<>();
        allowableInputTypes.put(AudioDeviceInfo.TYPE_AUX_LINE, "AUX Line");
        allowableInputTypes.put(AudioDeviceInfo.TYPE_BUILTIN_MIC, "Builtin");
        allowableInputTypes.put(AudioDeviceInfo.TYPE_LINE_ANALOG, "Analog Line");
        allowableInputTypes.put(AudioDeviceInfo.TYPE_WIRED_HEADSET, "Headset");
    }

    /**
     * Returns false until start has run at least once, since record is created there.
     */
    private boolean setPreferredDevice(AudioDeviceInfo device)
    {
        // AudioRecord.setPreferredDevice returns false when the recorder rejects the device, so
        // callers see one false for both cases.
        return record != null && record.setPreferredDevice(device);
    }

    public void onCatalystInstanceDestroy() {
        // The thread is joined before release so that its final record.stop runs on a recorder
        // that has not been released yet.
        this.mShouldContinue = false;

        if (this.transferThread != null) {
            try {
                this.transferThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (record != null) {
            record.release();
        }

        super.onCatalystInstanceDestroy();
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void start() {
        // Calling start while capture is running does nothing. A thread that stop has ended may
        // still be in its last read, so it is joined before capture starts again.
        if(transferThread != null && transferThread.isAlive()) {
            if(mShouldContinue) {
                return;
            }
            try {
                transferThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The recorder is created only once. Its buffer is 44100 * 4 * 2 = 352800 bytes, which is
        // two seconds of mono float samples.
        if(record == null) {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, SAMPLE_RATE * 4 * 2);

            AudioManager audio = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] devices = audio.getDevices(AudioManager.GET_DEVICES_INPUTS);
            // Devices are tried in the order getDevices returns them, and the first accepted type
            // that the recorder takes as preferred ends the search.
            for (AudioDeviceInfo device : devices) {
                if (allowableInputTypes.containsKey(device.getType()) && setPreferredDevice(device)) {
                    break;
                }
            }
            record.addOnRoutingChangedListener(this, null);
        }

        // Construction can fail, for example without record permission. JavaScript then gets an
        // InputError event and no thread starts.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            String error = "Audio Record can't initialize!";
            Log.e("AudioInput", error);
            WritableMap params = Arguments.createMap();
            params.putString("msg", error);
            params.putInt("recorderState", record.getState());
            params.putInt("recordingState", record.getRecordingState());
            sendEvent("InputError", params);
            return;
        }

        // 44100 bytes is 11025 float samples, about a quarter second at 44.1 kHz, so stop takes
        // effect within about one such read.
        final ByteBuffer audioBuffer = ByteBuffer.allocateDirect(SAMPLE_RATE);
        mShouldContinue = true;

        transferThread = new Thread()  {
            public void run()
            {
                boolean error = false;
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                int read;
                // The outer loop restarts the recorder each time the inner loop breaks on a failed
                // read. Stopping it first makes startRecording begin again from a stopped state.
                while(mShouldContinue) {
                    record.stop();
                    record.startRecording();
                    while(mShouldContinue) {
                        // Returns the number of bytes written from the start of the buffer. The
                        // buffer's position is left at zero, which the copy below depends on.
                        read = record.read(audioBuffer, audioBuffer.capacity(), AudioRecord.READ_BLOCKING);
                        if (read <= 0) {
                            error = true;
                            WritableMap params = Arguments.createMap();
                            params.putString("msg", "Error reading from recorder");
                            params.putInt("readReturn", read);
                            params.putInt("recorderState", record.getState());
                            params.putInt("recordingState", record.getRecordingState());
                            params.putInt("bufferPosition", audioBuffer.position());
                            sendEvent("InputError", params);
                            // wait one second before restarting the recorder after an unexpected error
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // After a failure, the first successful read sends one "Recorder
                        // recovered" message. It uses the same InputError event name, and only msg
                        // tells it apart.
                        if (error) {
                            error = false;
                            WritableMap params = Arguments.createMap();
                            params.putString("msg", "Recorder recovered");
                            params.putInt("readReturn", read);
                            params.putInt("recorderState", record.getState());
                            params.putInt("recordingState", record.getRecordingState());
                            params.putInt("bufferPosition", audioBuffer.position());
                            sendEvent("InputError", params);
                        }
                        // Reading through a duplicate takes the first read bytes without moving
                        // audioBuffer's own position, so every blocking read refills from offset
                        // zero.
                        byte[] copy = new byte[read];
                        audioBuffer.duplicate().get(copy);
                        // The raw bytes are in the device's native order, so the Platform entry
                        // point is picked to match it.
                        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
                            Platform.addSamplesBEFloat32(copy);
                        } else {
                            Platform.addSamplesLEFloat32(copy);
                        }
                    }
                }
                // Runs once both loops have exited, so capture has already stopped when a join in
                // start or onCatalystInstanceDestroy returns.
                record.stop();
            }
        };

        transferThread.start();
    }

    @ReactMethod
    public void stop() {
        // Only clears the flag. The thread stops the recorder after its current read, and the
        // recorder stays allocated for the next start.
        mShouldContinue = false;
    }

    /**
     * Throws until start has created the recorder at least once. Calibration and Measurement catch
     * this and do nothing.
     */
    public int sampleRate() throws Exception {
        if(record == null) {
            throw new Exception("Record not initialised");
        } else {
            return record.getSampleRate();
        }
    }

    @ReactMethod
    public void clearBuffer() {
        Platform.clearBuffer();
    }

    @ReactMethod
    public void getDevice(final Promise promise) {
        // Resolves null when there is no recorder yet or the recorder has neither a routed nor a
        // preferred device.
        AudioDeviceInfo device = getRoutedOrPreferred();

        if(device == null) {
            promise.resolve(null);
            return;
        }

        promise.resolve(deviceMap(device));
    }

    public void sendDevice(AudioDeviceInfo device) {
        if(device != null) {
            sendEvent("NewDevice", deviceMap(device));
        }
    }

    /**
     * The routed device is the one actually in use. The preferred device stands in while no route
     * is reported yet.
     */
    private AudioDeviceInfo getRoutedOrPreferred() {
        if(record == null) {
            return null;
        }
        AudioDeviceInfo device = this.record.getRoutedDevice();
        if(device != null) {
            return device;
        } else {
            return this.record.getPreferredDevice();
        }
    }

    @ReactMethod
    public void deviceList(final Promise promise) {
        AudioManager audio = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devices = audio.getDevices(AudioManager.GET_DEVICES_INPUTS);

        WritableMap map = Arguments.createMap();
        WritableArray availableArray = Arguments.createArray();
        WritableArray otherArray = Arguments.createArray();

        // A routed device goes only under "current", whatever its type. If nothing matches, the
        // result has no "current" key.
        AudioDeviceInfo routed = getRoutedOrPreferred();

        for (AudioDeviceInfo device : devices) {
            if (routed != null && routed.getId() == device.getId()) {
                map.putMap("current", deviceMap(device));
            } else if (allowableInputTypes.containsKey(device.getType()) ) {
                availableArray.pushMap(deviceMap(device));
            } else {
                otherArray.pushMap(deviceMap(device));
            }
        }

        map.putArray("available", availableArray);
        map.putArray("other", otherArray);

        promise.resolve(map);
    }

    /**
     * Counts product names among accepted input types and keeps those seen more than once. For
     * example, "Phone" reported as both a builtin mic and a headset is returned.
     */
    private Set<String> multipleNames(AudioDeviceInfo[] devices)
    {
        Map<String, Integer> namesCount = new HashMap<>();
        for (AudioDeviceInfo device : devices)  {
            if (allowableInputTypes.containsKey(device.getType())) {
                String name = device.getProductName().toString();
                namesCount.put(name, namesCount.getOrDefault(name,0) + 1);
            }
        }
        Set<String> multiNames = new HashSet<>();
        for (Map.Entry<String, Integer> entry : namesCount.entrySet()) {
            if (entry.getValue() > 1) {
                multiNames.add(entry.getKey());
            }
        }
        return multiNames;
    }

    private WritableMap deviceMap(AudioDeviceInfo device) {
        WritableMap map = Arguments.createMap();
        map.putMap("display", audioDeviceInfoToDisplay(device));
        map.putMap("info", audioDeviceInfoToInfo(device));
        return map;
    }

    /**
     * The input list is queried again on every call, so deviceList repeats the query once for each
     * device. Shared names get their type label, for example "Phone (Headset)".
     */
    private WritableMap audioDeviceInfoToDisplay(AudioDeviceInfo device) {
        AudioManager audio = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        Set<String> multiNames = multipleNames(audio.getDevices(AudioManager.GET_DEVICES_INPUTS));
        String name = device.getProductName().toString();
        WritableMap map = Arguments.createMap();
        if (multiNames.contains(name)) {
            map.putString("name", name + " (" + allowableInputTypes.getOrDefault(device.getType(), "") + ")");
        } else {
            map.putString("name", name);
        }
        WritableMap id = Arguments.createMap();
        id.putInt("deviceId", device.getId());
        map.putMap("id",id);
        return map;
    }

    /**
     * Expects the "id" map produced by audioDeviceInfoToDisplay and matches its deviceId against
     * the current inputs. The method throws when nothing matches.
     */
    private AudioDeviceInfo displayToAudioDeviceInfo(ReadableMap deviceMap, AudioDeviceInfo[] devices) throws Exception {
        // find the device by id
        Integer id = deviceMap.getInt("deviceId");
        if(id == null) {
            throw new Exception("No such audio device");
        }

        for(AudioDeviceInfo device : devices) {
            if(device.getId() == id) {
                return device;
            }
        }

        throw new Exception("No such audio device");
    }

    private WritableMap audioDeviceInfoToInfo(AudioDeviceInfo device) {
        WritableMap map = Arguments.createMap();
        // getAddress is called only from API 28 (P) on. Older releases report an empty string.
        map.putString("address", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? device.getAddress() : "");
        map.putArray("channelCounts", intArray(device.getChannelCounts()));
        map.putArray("channelMasks",intArray(device.getChannelMasks()));
        map.putInt("id", device.getId());
        map.putString("productName", device.getProductName().toString());
        map.putArray("sampleRates", intArray(device.getSampleRates()));
        map.putInt("type",device.getType());
        return map;
    }

    private WritableArray intArray(int[] array) {
        WritableArray map = Arguments.createArray();
        for(int num : array) {
            map.pushInt(num);
        }
        return map;
    }

    /**
     * Emits through the device event emitter, which JavaScript listens to by event name.
     */
    private void sendEvent(String eventName, @Nullable WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Rejects with the lookup exception when the id is not a current input. Otherwise it tries to
     * make that device the recorder's preferred input.
     */
    @ReactMethod
    public void requestDevice(ReadableMap deviceMap, final Promise promise) {
        AudioManager audio = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devices = audio.getDevices(AudioManager.GET_DEVICES_INPUTS);

        AudioDeviceInfo device;
        try {
            device = displayToAudioDeviceInfo(deviceMap, devices);
        } catch(Exception e) {
            promise.reject(e);
            return;
        }

        // set the device
        if(setPreferredDevice(device)) {
            promise.resolve(null);
        } else {
            // No recorder yet, or the recorder refused the device as its preferred input.
            promise.reject("NODEVICE", "Device not found");
        }
    }

    /**
     * Registered on the recorder in start, so each route change reaches JavaScript as a NewDevice
     * event.
     */
    @Override
    public void onRoutingChanged(AudioRouting router)
    {
        sendDevice(router.getRoutedDevice());
    }
}
