// Stand-in for React Native (not served here): makes maps and arrays for the JS side.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() { return new WritableMap(); }
    public static WritableArray createArray() { return new WritableArray(); }
}
