// Stand-in for React Native (not served here): creates the React context and the packages' modules.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {
    private final Context context;
    private final List<ReactPackage> packages;
    private ReactApplicationContext currentContext;

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    public void createReactContextInBackground() {
        if (currentContext != null) {
            return;
        }
        // Builds the context and creates every package's modules on the calling thread, unlike
        // React Native, which does this in the background.
        currentContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(currentContext)) {
                currentContext.addNativeModule(module);
            }
        }
    }

    public ReactApplicationContext getCurrentReactContext() {
        return currentContext;
    }

    void destroy() {
        if (currentContext != null) {
            currentContext.destroy();
            currentContext = null;
        }
    }
}
