/*
 * Lets JavaScript start and stop measurement in Platform and relays results as NewSample events.
 * Every start variant needs the sample rate of AudioInput's recorder, which exists only after
 * AudioInput.start has run once. If it is missing, the call returns without notice. Output goes
 * under the app's private files directory. setLA and clearLA pass a value to Platform while
 * measurement runs.
 */
package com.dorlenix;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import platform.MeasurementDelegate;
import platform.Platform;

@ReactModule(name = Measurement.NAME)
public class Measurement extends ReactContextBaseJavaModule implements MeasurementDelegate {
    static final String NAME = "Measurement";

    private static ReactApplicationContext reactContext;

    Measurement(ReactApplicationContext context) {
        super(context);

        reactContext = context;
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void start() {
        // Same as start2 with file saving off.
        start2(false);
    }

    @ReactMethod
    public void start2(boolean saveFiles) {
        // Without a recorder, sampleRate throws and the call ends here without starting anything.
        AudioInput module = reactContext.getNativeModule(AudioInput.class);
        int sampleRate;
        try {
            sampleRate = module.sampleRate();
        } catch(Exception e) {
            return;
        }
        // The app's private files directory is the output location. Rate locking stays off.
        Platform.measureStart2(this, reactContext.getFilesDir().getAbsolutePath(), sampleRate, false, saveFiles);
    }

    /**
     * Works like start2 but also passes a file name to Platform together with the files directory.
     */
    @ReactMethod
    public void start3(boolean saveFiles, String fileName) {
        AudioInput module = reactContext.getNativeModule(AudioInput.class);
        int sampleRate;
        try {
            sampleRate = module.sampleRate();
        } catch(Exception e) {
            return;
        }
        Platform.measureStart3(this, reactContext.getFilesDir().getAbsolutePath(), sampleRate, false, saveFiles, fileName);
    }

    @ReactMethod
    public void stop() {
        Platform.measureStop();
    }

    @ReactMethod
    public void setLA(float la) {
        Platform.setLA(la);
    }

    @ReactMethod
    public void clearLA() {
        Platform.clearLA();
    }

    /**
     * Platform calls this with each result string, which is emitted unchanged as NewSample.
     */
    @Override
    public void newMeasurement(String sample) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("NewSample", sample);
    }
}
