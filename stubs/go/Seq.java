// Stand-in for gomobile's runtime class go.Seq (not served here): loads libgojni, the bridge to the
// Go core built from stubs/gojni. Go values stay on the Go side, so references need no tracking.
package go;

public class Seq {
    static {
        System.loadLibrary("gojni");
    }

    public static void touch() {}

    public static void incGoRef(int refnum, Proxy proxy) {}

    public static void trackGoRef(int refnum, Proxy proxy) {}

    public interface Proxy {
        int incRefnum();
    }
}
