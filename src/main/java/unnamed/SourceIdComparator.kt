/*
 * Orders channels by sourceId ignoring case, lowercasing both keys with Locale.ROOT first.
 */
package unnamed

import java.util.Comparator
import java.util.Locale

class SourceIdComparator : Comparator<Channel> {
    override fun compare(o1: Channel, o2: Channel): Int {
        val key1 = o1.sourceId.lowercase(Locale.ROOT)
        val key2 = o2.sourceId.lowercase(Locale.ROOT)
        return compareValues(key1, key2)
    }
}
