// Stand-in for React Native (not served here): a module that JS calls.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void onCatalystInstanceDestroy();
}
