package unnamed

import java.util.Comparator
import java.util.Locale

/**
 * Orders channels by name. Lowercasing with Locale.ROOT makes the order case-insensitive and the
 * same on every device locale.
 */
class CaseInsensitiveNameComparator : Comparator<Channel> {
    override fun compare(o1: Channel, o2: Channel): Int {
        return compareValues(o1.name.lowercase(Locale.ROOT), o2.name.lowercase(Locale.ROOT))
    }
}
