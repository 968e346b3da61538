/*
 * Binds one movie item, so calling this with no arguments passes it to onItemClick.
 */
package unnamed

class MovieCallback(
    private val onItemClick: (MovieItem) -> Unit,
    private val item: MovieItem,
) : () -> Unit {

    fun runStep() {
        onItemClick.invoke(item)
    }

    override fun invoke() {
        runStep()
    }
}
