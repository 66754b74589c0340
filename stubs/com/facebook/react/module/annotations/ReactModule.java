// Stand-in for React Native (not served here): names a native module.
package com.facebook.react.module.annotations;

public @interface ReactModule {
    String name();
}
