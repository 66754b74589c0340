package com.dorlenix;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Reaches the running app's modules and reads what reaches the JS side. */
class App {
    static <T extends NativeModule> T module(Class<T> moduleClass) {
        ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
        return app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getNativeModule(moduleClass);
    }

    /** The data of each event of that name that has reached JS so far. */
    static List<String> events(String name) {
        return ShadowLog.getLogsForTag("ReactNativeJS").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(name + " ")).map(msg -> msg.substring(name.length() + 1))
                .collect(Collectors.toList());
    }
}
