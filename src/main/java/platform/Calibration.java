/*
 * Java handle for a Go-side record holding two doubles, Calib and CalibStdev, reached through a
 * refnum that Seq tracks. Each getter and setter is a native call, so equals, hashCode and
 * toString read the live Go values every time rather than a Java copy.
 */
package platform;

import go.Seq;

import java.util.Arrays;

public final class Calibration implements Seq.Proxy {
    static { Platform.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
     /**
      * Adopts the refnum of an existing Go object; the public constructor instead asks __New for a
      * fresh one.
      */
     Calibration(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public Calibration() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
                                  
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Calibration)) {
            return false;
        }
        Calibration that = (Calibration)o;
                        if (this.getCalib() != that.getCalib()) {
            return false;
        }
                if (this.getCalibStdev() != that.getCalibStdev()) {
            return false;
        }
        return true;
    }
    public int hashCode() { 
        return Arrays.hashCode(new Object[] { getCalib(), getCalibStdev() });
    }
    public String toString()  {
        StringBuilder b = new StringBuilder();
        b.append("Calibration").append("{");
                b.append("Calib:").append(getCalib()).append(",");
                b.append("CalibStdev:").append(getCalibStdev()).append(",");
                // The output keeps a trailing comma: Calib 1.5 and CalibStdev 0.2 give
                // Calibration{Calib:1.5,CalibStdev:0.2,}.
                return b.append("}").toString();
    }

            private static native int __New();
                    public final native double getCalib();
                public final native void setCalib(double v);
                public final native double getCalibStdev();
                public final native void setCalibStdev(double v);
                            }
