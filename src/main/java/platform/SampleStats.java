/*
 * Java handle for a Go-side pair of doubles, RMS and Max, as returned by Platform's addSamples
 * methods or made with the public constructor via __New. The accessors are native, so equals,
 * hashCode and toString read the current Go values through the refnum.
 */
package platform;

import go.Seq;

import java.util.Arrays;

public final class SampleStats implements Seq.Proxy {
    static { Platform.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
     /**
      * Adopts the refnum of an existing Go object and registers this proxy with Seq.
      */
     SampleStats(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public SampleStats() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
                                  
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof SampleStats)) {
            return false;
        }
        SampleStats that = (SampleStats)o;
                        // Two handles are equal when both values match, even if they refer to
                        // different Go objects.
                        if (this.getRMS() != that.getRMS()) {
            return false;
        }
                if (this.getMax() != that.getMax()) {
            return false;
        }
        return true;
    }
    public int hashCode() { 
        return Arrays.hashCode(new Object[] { getRMS(), getMax() });
    }
    public String toString()  {
        StringBuilder b = new StringBuilder();
        b.append("SampleStats").append("{");
                b.append("RMS:").append(getRMS()).append(",");
                b.append("Max:").append(getMax()).append(",");
                // With RMS 0.5 and Max 1.0 this yields SampleStats{RMS:0.5,Max:1.0,}, trailing
                // comma included.
                return b.append("}").toString();
    }

            private static native int __New();
                    public final native double getRMS();
                public final native void setRMS(double v);
                public final native double getMax();
                public final native void setMax(double v);
                            }
