/*
 * Reads items[index] and discards it, so an out-of-range index throws IndexOutOfBoundsException;
 * otherwise the result is always null.
 */
package unnamed

class ListIndexProbe(
    private val items: List<Any?>,
) : (Int) -> Any? {
    fun probe(index: Int): Any? {
        items[index]
        return null
    }

    override fun invoke(index: Int): Any? = probe(index)
}
