/*
 * Java handle for a Go-side sample record with Period, PeriodStdev, Phase, ElapsedMS, Count and
 * Err, identified by a refnum registered with Seq. The static block touches Platform first, so
 * Platform's initializer, which calls Seq.touch and _init, has run before __New or any accessor
 * runs here. Every accessor is native, and equals, hashCode and toString are built only from those
 * six accessors.
 */
package platform;

import go.Seq;

import java.util.Arrays;

public final class CalibrationSample implements Seq.Proxy {
    static { Platform.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
     /**
      * Package-private: adopts the refnum of an existing Go object and registers this proxy with
      * Seq; the public constructor gets its refnum from __New.
      */
     CalibrationSample(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public CalibrationSample() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
                                  
    /**
     * Two samples are equal only when all five numeric fields match by != checks and Err matches;
     * whether both handles point at the same Go object is not compared.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof CalibrationSample)) {
            return false;
        }
        CalibrationSample that = (CalibrationSample)o;
                        if (this.getPeriod() != that.getPeriod()) {
            return false;
        }
                if (this.getPeriodStdev() != that.getPeriodStdev()) {
            return false;
        }
                if (this.getPhase() != that.getPhase()) {
            return false;
        }
                if (this.getElapsedMS() != that.getElapsedMS()) {
            return false;
        }
                if (this.getCount() != that.getCount()) {
            return false;
        }
                {
            // Err may be null on either side: two nulls count as equal, but one null against a
            // string does not.
            String _this = this.getErr();
            String _that = that.getErr();
            if (_this == null) {
                if (_that != null) return false;
            } else if (!_this.equals(_that)) {
                return false;
            }
        }
        return true;
    }
    public int hashCode() { 
        // Boxes the six values in equals order for Arrays.hashCode; because the values live on the
        // Go side, the hash changes after any setter call, so don't mutate a sample held in a
        // hash-based collection.
        return Arrays.hashCode(new Object[] { getPeriod(), getPeriodStdev(), getPhase(), getElapsedMS(), getCount(), getErr() });
    }
    public String toString()  {
        StringBuilder b = new StringBuilder();
        b.append("CalibrationSample").append("{");
                b.append("Period:").append(getPeriod()).append(",");
                b.append("PeriodStdev:").append(getPeriodStdev()).append(",");
                b.append("Phase:").append(getPhase()).append(",");
                b.append("ElapsedMS:").append(getElapsedMS()).append(",");
                b.append("Count:").append(getCount()).append(",");
                b.append("Err:").append(getErr()).append(",");
                return b.append("}").toString();
    }

            private static native int __New();
                    public final native double getPeriod();
                public final native void setPeriod(double v);
                public final native double getPeriodStdev();
                public final native void setPeriodStdev(double v);
                public final native double getPhase();
                public final native void setPhase(double v);
                public final native double getElapsedMS();
                public final native void setElapsedMS(double v);
                public final native long getCount();
                public final native void setCount(long v);
                public final native String getErr();
                public final native void setErr(String v);
                            }
