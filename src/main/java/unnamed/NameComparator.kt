/*
 * Orders playlist sources by sourceName ignoring case, lowercasing both with Locale.ROOT before
 * comparing.
 */
package unnamed

import java.util.Comparator
import java.util.Locale

class NameComparator : Comparator<PlaylistSource> {
    override fun compare(o1: PlaylistSource, o2: PlaylistSource): Int {
        val key1 = o1.sourceName.lowercase(Locale.ROOT)
        val key2 = o2.sourceName.lowercase(Locale.ROOT)
        return compareValues(key1, key2)
    }
}
