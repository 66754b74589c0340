/*
 * Lets JavaScript start and stop calibration in Platform and relays its progress back. start reads
 * the rate from the recorder that AudioInput's start creates, so AudioInput must have started at
 * least once. Platform then calls back on this delegate, and each string it passes becomes a
 * JavaScript event.
 */
package com.dorlenix;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import platform.CalibrationDelegate;
import platform.Platform;

@ReactModule(name = Calibration.NAME)
public class Calibration extends ReactContextBaseJavaModule implements CalibrationDelegate {
    static final String NAME = "Calibration";

    private static ReactApplicationContext reactContext;

    Calibration(ReactApplicationContext context) {
        super(context);

        reactContext = context;
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void start(int state) {
        // If AudioInput has no recorder yet, this returns without telling JavaScript and without
        // starting calibration.
        AudioInput module = reactContext.getNativeModule(AudioInput.class);
        int sampleRate;
        try {
            sampleRate = module.sampleRate();
        } catch(Exception e) {
            return;
        }

        // Passes this module as the delegate that receives finishedCalibration and
        // newCalibrationSample.
        Platform.calibrateStart(this, state, sampleRate);
    }

    @ReactMethod
    public void stop() {
        Platform.calibrateStop();
    }

    /**
     * Emits the payload as a plain string rather than a map.
     */
    private void sendEvent(String eventName, String params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @Override
    public void finishedCalibration(String res) {
        sendEvent("FinishedCalibration", res);
    }

    @Override
    public void newCalibrationSample(String sample) {
        sendEvent("NewCalibrationSample", sample);
    }

}
