/*
 * Maps an index to null after reading that list element, which bounds-checks it.
 */
package unnamed

class NullContentTypeAccessor(
    private val items: List<Any?>,
) : (Int) -> Any? {

    fun valueAt(index: Int): Any? {
        items[index]
        return null
    }

    override fun invoke(index: Int): Any? = valueAt(index)
}
