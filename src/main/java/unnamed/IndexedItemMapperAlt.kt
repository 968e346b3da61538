/*
 * Turns a numeric argument into an index and passes it, with the list item at that index, to
 * content.
 */
package unnamed

internal class IndexedItemMapperAlt(
    private val content: Function2<Int, Any?, Any?>,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    fun mapItem(i: Int) = content.invoke(i, items[i])

    override fun invoke(p1: Any?): Any? = mapItem((p1 as Number).toInt())
}
