// Stand-in for React Native (not served here): a promise that JS awaits; it keeps how it was settled.
package com.facebook.react.bridge;

public class Promise {
    public boolean settled;
    public Object value;
    public String code;
    public String message;

    public void resolve(Object value) { settled = true; this.value = value; }
    public void reject(String code, String message) { settled = true; this.code = code; this.message = message; }
    public void reject(Throwable error) { reject("EUNSPECIFIED", error.getMessage()); }
}
