/*
 * Converts a numeric argument to an Int index and returns mapper applied to that element of items.
 */
package unnamed

class MappedIndexFunction(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,

) : (Any?) -> Any? {
    fun itemAt(index: Int): Any? = mapper.invoke(items[index])

    override fun invoke(value: Any?): Any? = itemAt(((value as Number).toInt()))
}
