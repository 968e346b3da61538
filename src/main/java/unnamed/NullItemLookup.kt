package unnamed

internal class NullItemLookup(
    private val items: List<Any?>,
) : (Any?) -> Any? {
    // Every item has a null content type; the index is still checked against the list.
    fun contentType(index: Int): Any? {
        items[index]
        return null
    }

    /**
     * The index arrives untyped, so any Number is accepted and truncated to an Int.
     */
    override fun invoke(p1: Any?): Any? = contentType((p1 as Number).toInt())
}
