/*
 * Exposes content as an index-only function, passing each call the list element at that index.
 */
package unnamed

class IndexedItemContentCopy(
    private val content: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    fun itemContent(index: Int): Any? = content(index, items[index])

    override fun invoke(index: Int): Any? = itemContent(index)
}
