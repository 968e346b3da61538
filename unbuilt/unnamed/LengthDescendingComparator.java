package unnamed;

import java.util.Comparator;

public  final class LengthDescendingComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // b's length goes first, so longer strings sort ahead: "abc" before "ab".
        return bc0.d(((String)b).length(), ((String)a).length());
    }
}
