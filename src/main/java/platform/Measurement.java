/*
 * Java handle for a Go-side measurement record of fourteen values (doubles, a long GuessBph, a
 * boolean OnLock and the strings Err and Info), identified by a refnum registered with Seq.
 * Touching Platform in the static block makes sure Platform's initializer has run before any
 * native member here is called. All state stays on the Go side: equals, hashCode and toString each
 * go through the native getters, so they always reflect the current values.
 */
package platform;

import go.Seq;

import java.util.Arrays;

public final class Measurement implements Seq.Proxy {
    static { Platform.touch(); }
    
    /**
     * Handle to the Go object; it is final, so a proxy never switches to another Go value.
     */
    private final int refnum;
    
    /**
     * Records an extra Java reference with Seq before handing out refnum.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
     /**
      * Adopts an existing refnum; the public no-argument constructor below creates the Go object
      * through __New and registers it the same way.
      */
     Measurement(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public Measurement() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
                                  
    /**
     * Compares the fourteen accessors in declaration order and stops at the first difference;
     * numeric and boolean fields use !=, and strings use a null-safe equals.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Measurement)) {
            return false;
        }
        Measurement that = (Measurement)o;
                        if (this.getBph() != that.getBph()) {
            return false;
        }
                if (this.getGuessBph() != that.getGuessBph()) {
            return false;
        }
                if (this.getSpd() != that.getSpd()) {
            return false;
        }
                if (this.getBeatError() != that.getBeatError()) {
            return false;
        }
                if (this.getAmplitude() != that.getAmplitude()) {
            return false;
        }
                if (this.getMean() != that.getMean()) {
            return false;
        }
                if (this.getStdev() != that.getStdev()) {
            return false;
        }
                if (this.getPhase() != that.getPhase()) {
            return false;
        }
                if (this.getElapsedMS() != that.getElapsedMS()) {
            return false;
        }
                {
            // Null-safe comparison: null equals only null; otherwise String.equals decides.
            String _this = this.getErr();
            String _that = that.getErr();
            if (_this == null) {
                if (_that != null) return false;
            } else if (!_this.equals(_that)) {
                return false;
            }
        }
                        if (this.getOnLock() != that.getOnLock()) {
            return false;
        }
                if (this.getLock() != that.getLock()) {
            return false;
        }
                if (this.getRMS() != that.getRMS()) {
            return false;
        }
                {
            String _this = this.getInfo();
            String _that = that.getInfo();
            if (_this == null) {
                if (_that != null) return false;
            } else if (!_this.equals(_that)) {
                return false;
            }
        }
        return true;
    }
    public int hashCode() { 
        // Boxes the same fourteen values that equals uses (GuessBph becomes a Long and OnLock a
        // Boolean), then Arrays.hashCode folds them, starting from 1 and computing 31 * result +
        // element hash for each.
        return Arrays.hashCode(new Object[] { getBph(), getGuessBph(), getSpd(), getBeatError(), getAmplitude(), getMean(), getStdev(), getPhase(), getElapsedMS(), getErr(), getOnLock(), getLock(), getRMS(), getInfo() });
    }
    /**
     * Every field ends with a comma, including the last, so the output looks like
     * Measurement{Bph:...,Info:null,}; a null string prints as null.
     */
    public String toString()  {
        StringBuilder b = new StringBuilder();
        b.append("Measurement").append("{");
                b.append("Bph:").append(getBph()).append(",");
                b.append("GuessBph:").append(getGuessBph()).append(",");
                b.append("Spd:").append(getSpd()).append(",");
                b.append("BeatError:").append(getBeatError()).append(",");
                b.append("Amplitude:").append(getAmplitude()).append(",");
                b.append("Mean:").append(getMean()).append(",");
                b.append("Stdev:").append(getStdev()).append(",");
                b.append("Phase:").append(getPhase()).append(",");
                b.append("ElapsedMS:").append(getElapsedMS()).append(",");
                b.append("Err:").append(getErr()).append(",");
                b.append("OnLock:").append(getOnLock()).append(",");
                b.append("Lock:").append(getLock()).append(",");
                b.append("RMS:").append(getRMS()).append(",");
                b.append("Info:").append(getInfo()).append(",");
                return b.append("}").toString();
    }

            /**
             * Creates a new Go-side Measurement and returns its refnum; only the public
             * constructor calls it.
             */
            private static native int __New();
                    /**
                     * Each getter and setter crosses into native code on every call, so reading
                     * many fields repeatedly costs one native call apiece.
                     */
                    public final native double getBph();
                public final native void setBph(double v);
                /**
                 * GuessBph is the only long field and OnLock the only boolean; apart from Err and
                 * Info, the rest are doubles.
                 */
                public final native long getGuessBph();
                public final native void setGuessBph(long v);
                public final native double getSpd();
                public final native void setSpd(double v);
                public final native double getBeatError();
                public final native void setBeatError(double v);
                public final native double getAmplitude();
                public final native void setAmplitude(double v);
                public final native double getMean();
                public final native void setMean(double v);
                public final native double getStdev();
                public final native void setStdev(double v);
                public final native double getPhase();
                public final native void setPhase(double v);
                public final native double getElapsedMS();
                public final native void setElapsedMS(double v);
                public final native String getErr();
                public final native void setErr(String v);
                public final native boolean getOnLock();
                public final native void setOnLock(boolean v);
                public final native double getLock();
                public final native void setLock(double v);
                public final native double getRMS();
                public final native void setRMS(double v);
                public final native String getInfo();
                public final native void setInfo(String v);
                            }
