/*
 * Declares lookups between times and indexed entries, and the entry count.
 */
package unnamed;

import java.util.List;

public interface SeekIndex {
    int indexOfTime(long time);

    List entriesAt(long time);

    int size();

    long timeAt(int index);
}
