/*
 * Sets a named system trace counter and does nothing below API level 29, where Trace.setCounter
 * became available.
 */
package unnamed;

import android.os.Build;
import android.os.Trace;

public abstract class TraceCounters {
    public static final void setTraceCounter(String name, long value) {
        if (Build.VERSION.SDK_INT >= 29) {
            Trace.setCounter(name, value);
        }
    }
}
