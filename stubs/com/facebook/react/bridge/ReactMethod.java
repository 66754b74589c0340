// Stand-in for React Native (not served here): marks a method that JS may call.
package com.facebook.react.bridge;

public @interface ReactMethod {
}
