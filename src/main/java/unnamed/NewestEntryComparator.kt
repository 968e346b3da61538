/*
 * Orders items by updatedAt descending, so newer entries come first.
 */
package unnamed

class NewestEntryComparator : Comparator<ChannelItem> {
  override fun compare(o1: ChannelItem, o2: ChannelItem): Int {
    return o2.updatedAt.compareTo(o1.updatedAt)
  }
}
