// Stand-in for React Native (not served here): holds the app's instance, made from its packages.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager instanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public ReactInstanceManager getReactInstanceManager() {
        if (instanceManager == null) {
            instanceManager = new ReactInstanceManager(application, getPackages());
        }
        return instanceManager;
    }

    /** Tears the instance down: each module's onCatalystInstanceDestroy runs. */
    public void clear() {
        if (instanceManager != null) {
            instanceManager.destroy();
            instanceManager = null;
        }
    }
}
