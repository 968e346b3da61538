package unnamed

import java.util.Comparator

/** Orders channels by number; equal numbers return 0, so a stable sort keeps their order. */
class ItemOrderComparator : Comparator<Channel> {
    override fun compare(o1: Channel, o2: Channel): Int {
        return compareValues(o1.number, o2.number)
    }
}
