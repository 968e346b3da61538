package unnamed

class ListGetFunction(
    private val items: List<Any?>,
) : (Any?) -> Any? {
    // Reads the item at the index but always yields null.
    fun itemAt(index: Int): Any? {
        items[index]
        return null
    }

    /**
     * The argument must be a Number, and an index outside the list throws.
     */
    override fun invoke(value: Any?): Any? = itemAt(((value as Number).toInt()))
}
