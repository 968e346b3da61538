/*
 * Maps a numeric argument to content's result for that index and its list item.
 */
package unnamed

internal class IndexedItemMapper(
    private val content: Function2<Int, Any?, Any?>,
    private val items: List<Any?>,
) : Callback1 {
    fun mapItem(i: Int) = content.invoke(i, items[i])

    override fun invoke(p1: Any?): Any? = mapItem((p1 as Number).toInt())
}
