/*
 * Maps a list index to the shape of the row at that index.
 */
package unnamed

class IndexedKeyMapper(
    private val rows: List<HomeRow>,
) : Function1<Int, Any?> {

    override fun invoke(p1: Int): Any? {
        return keyAt(p1)
    }

    fun keyAt(i: Int): Any? {
        // An index outside rows throws rather than returning null.
        val result = rows[i].shape
        return result
    }
}
