// Stand-in for React Native (not served here): the app's React context: its modules, and the JS side's event emitter.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactApplicationContext extends ContextWrapper {
    private final List<NativeModule> modules = new ArrayList<>();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addNativeModule(NativeModule module) {
        modules.add(module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : modules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // Returns the one emitter that writes to the log, whatever interface is asked for, unlike
        // React Native, which gives a proxy for that JS module.
        return jsInterface.cast(DeviceEventManagerModule.JS_EMITTER);
    }

    public void destroy() {
        for (NativeModule module : modules) {
            module.onCatalystInstanceDestroy();
        }
    }
}
