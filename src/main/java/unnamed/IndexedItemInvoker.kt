/*
 * Turns an index argument into a call of action with both the index and the item at it.
 */
package unnamed

internal class IndexedItemInvoker(
    private val action: Function2<Int, Any?, Any?>,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return action((index as Number).toInt(), items[index.toInt()])
    }
}
