/*
 * Adapts a two-argument content lambda to a one-argument one by passing items[index] alongside the
 * index.
 */
package unnamed

class IndexedItemContent(
    private val content: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    fun itemContent(index: Int): Any? = content(index, items[index])

    override fun invoke(index: Int): Any? = itemContent(index)
}
