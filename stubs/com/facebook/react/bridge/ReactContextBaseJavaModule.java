// Stand-in for React Native (not served here): the base of a native module.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    protected ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }
}
