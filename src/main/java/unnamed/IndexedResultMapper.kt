/*
 * Turns a two-argument item callback into an index-only function by fetching the event at that
 * index from items.
 */
package unnamed

class IndexedResultMapper(
    private val onItem: Function2<Int, ChannelEvent, Any?>,
    private val items: List<ChannelEvent>,
) : Function1<Int, Any?> {

    override fun invoke(p1: Int): Any? {
        return mapIndex(p1)
    }

    fun mapIndex(i: Int): Any? {
        // An index outside items throws before onItem is called.
        val result = onItem.invoke(i, items[i])
        return result
    }
}
