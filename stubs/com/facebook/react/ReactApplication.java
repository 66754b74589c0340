// Stand-in for React Native (not served here): the app's Application hands the host its ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
