/*
 * Orders String elements longest first by comparing b's length to a's; equal lengths compare as 0.
 */
package unnamed;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public  final class LengthDescendingComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return Intrinsics.compare(((String)b).length(), ((String)a).length());
    }
}
