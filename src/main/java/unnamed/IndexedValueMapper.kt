/*
 * Adapts an index-and-value callback to a function of the index alone by passing the list entry at
 * that index.
 */
package unnamed

public class IndexedValueMapper(
    private val onMap: Function2<Int, Any?, Any?>,
    private val list: List<Any?>,
) : (Int) -> Any? {
    public fun mapIndexedValue(i: Int): Any? {
        return onMap.invoke(i, list[i])
    }

    override fun invoke(p1: Int): Any? {
        return mapIndexedValue(p1)
    }
}
