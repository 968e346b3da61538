/*
 * Turns an index into content(index, items[index]), exposing the lookup as a function.
 */
package unnamed

class IndexedContentAdapter(
    private val content: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {

    fun valueAt(index: Int): Any = content(index, items[index])

    override fun invoke(index: Int): Any? = valueAt(index)
}
