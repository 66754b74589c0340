// Stand-in for React Native (not served here): an array for the JS side, plain Java.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableArray extends ArrayList<Object> {
    public void pushInt(int value) { add(value); }
    public void pushMap(WritableMap value) { add(value); }
}
