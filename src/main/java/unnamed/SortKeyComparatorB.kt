/*
 * Orders EpgItem values ascending by sortKey, the same comparison as SortKeyComparatorA.
 */
package unnamed

import java.util.Comparator

class SortKeyComparatorB : Comparator<EpgItem> {
    override fun compare(o1: EpgItem, o2: EpgItem): Int {
        return compareValues(o1.sortKey, o2.sortKey)
    }
}
