/*
 * Converts a numeric argument to an Int index and returns mapper applied to that element of items.
 */
package unnamed

class MappedListFunction(
    private val mapper: Callback1,
    private val items: List<Any?>,

) : Callback1 {
    fun itemAt(index: Int): Any? = mapper.invoke(items[index])

    override fun invoke(value: Any?): Any? = itemAt(((value as Number).toInt()))
}
