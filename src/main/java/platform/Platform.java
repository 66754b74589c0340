/*
 * Static native entry points for feeding sample bytes, running calibration and measurement with
 * callback delegates, and reading or setting options such as LA and writeSamples. Loading the
 * class runs Seq.touch and then _init once, which is why the data classes touch Platform in their
 * static blocks. Results come back as JSON strings passed to delegate callbacks, or as SampleStats
 * handles.
 */
package platform;

import go.Seq;

public abstract class Platform {
    static {
        // Seq.touch comes first so that Seq's own setup has run before this class's first native
        // call, _init.
        Seq.touch();
        _init();
    }
    
    private Platform() {} // uninstantiable
    
    public static void touch() {}
    
    private static native void _init();
            

    /**
     * Each addSamples variant takes raw bytes in the encoding its name gives and returns a
     * SampleStats handle carrying RMS and Max.
     */
    public static native SampleStats addSamplesBEFloat32(byte[] _b);

    public static native SampleStats addSamplesFloat32(byte[] _b);

    public static native SampleStats addSamplesLEFloat32(byte[] _b);

    public static native SampleStats addSamplesLEInt16(byte[] _b);

    public static native String algoName();

    public static native void calibrateStart(CalibrationDelegate _d, long _guessSPHour, long _sampleRate);

    public static native void calibrateStop();

    public static native void clearBuffer();

    public static native void clearLA();

    public static native boolean getWriteSamples();

    /**
     * The measureStart variants take _d for callbacks; measureStop is the matching stop call.
     */
    public static native void measureStart(MeasurementDelegate _d, String _dir, long sampleRate, boolean lockRate);

    /**
     * measureStart2 adds writeSamples to the measureStart arguments, and measureStart3 adds fileName
     * after that.
     */
    public static native void measureStart2(MeasurementDelegate _d, String _dir, long sampleRate, boolean lockRate, boolean writeSamples);

    public static native void measureStart3(MeasurementDelegate _d, String _dir, long sampleRate, boolean lockRate, boolean writeSamples, String fileName);

    public static native void measureStop();

    public static native void setLA(double _la);

    public static native void setWriteSamples(boolean _s);
    /**
     * Lets a Go-implemented delegate be used as a MeasurementDelegate: Seq tracks its refnum, and
     * newMeasurement forwards to native code.
     */
    private static final class proxyMeasurementDelegate implements Seq.Proxy, MeasurementDelegate {
        private final int refnum;
        public final int incRefnum() {
            Seq.incGoRef(refnum, this); // Java is using a Go value referenced by this.
            return refnum;
        }
        
        proxyMeasurementDelegate(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
        
                public native void newMeasurement(String json);
            }
    /**
     * The same kind of wrapper for CalibrationDelegate, forwarding both callbacks to native code.
     */
    private static final class proxyCalibrationDelegate implements Seq.Proxy, CalibrationDelegate {
        private final int refnum;
        public final int incRefnum() {
            Seq.incGoRef(refnum, this); // Java is using a Go value referenced by this.
            return refnum;
        }
        
        proxyCalibrationDelegate(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
        
                public native void finishedCalibration(String json);
            
                public native void newCalibrationSample(String json);
            }
    }
