// Stand-in for React Native (not served here): a map that JS hands in.
package com.facebook.react.bridge;

public interface ReadableMap {
    int getInt(String name);
}
