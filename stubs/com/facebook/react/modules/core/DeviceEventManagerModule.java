// Stand-in for React Native (not served here): events for the JS side, which here is the log (tag ReactNativeJS).
package com.facebook.react.modules.core;

import android.util.Log;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }

    public static final RCTDeviceEventEmitter JS_EMITTER = (eventName, data) -> Log.i("ReactNativeJS", eventName + " " + data);
}
