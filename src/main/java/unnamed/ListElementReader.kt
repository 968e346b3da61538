package unnamed

class ListElementReader(
    private val list: List<*>,
) : (Any?) -> Any? {

    // Reads the item at the index (bounds-checked) and yields no value.
    fun nullAt(i: Int): Any? {
        list[i]
        return null
    }

    override fun invoke(value: Any?): Any? {
        // value must be a Number; 2.9 reads index 2, and a non-number throws ClassCastException.
        return nullAt((value as Number).toInt())
    }
}
