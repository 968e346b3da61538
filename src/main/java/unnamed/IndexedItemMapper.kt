/*
 * Turns a callback taking an index and an item into an index-only function by reading the item
 * from the list at that index.
 */
package unnamed

public class IndexedItemMapper(
    private val onMap: Function2<Int, Any?, Any?>,
    private val list: List<Any?>,
) : (Int) -> Any? {
    public fun mapIndexed(i: Int): Any? {
        return onMap.invoke(i, list[i])
    }

    override fun invoke(p1: Int): Any? {
        return mapIndexed(p1)
    }
}
