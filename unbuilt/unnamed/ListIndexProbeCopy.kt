/*
 * Looks up the element at an index, discards it, and always returns null.
 */
package unnamed

class ListIndexProbeCopy(
    private val items: List<Any?>,
) : (Int) -> Any? {
    fun probe(index: Int): Any? {
        items[index]
        return null
    }

    override fun invoke(index: Int): Any? = probe(index)
}
