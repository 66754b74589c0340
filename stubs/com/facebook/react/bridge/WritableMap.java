// Stand-in for React Native (not served here): a map for the JS side, plain Java.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap extends HashMap<String, Object> implements ReadableMap {
    public void putString(String key, String value) { put(key, value); }
    public void putInt(String key, int value) { put(key, value); }
    public void putMap(String key, WritableMap value) { put(key, value); }
    public void putArray(String key, WritableArray value) { put(key, value); }

    /** Throws, as React Native does, when the key is missing. */
    @Override
    public int getInt(String name) { return ((Number) get(name)).intValue(); }
}
