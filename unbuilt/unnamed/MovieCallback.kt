package unnamed

class MovieCallback(
    private val onItemClick: Callback1,
    private val item: MovieItem,
) : Callback0 {

    fun runStep() {
        // The movie is fixed at construction, so every call reports that same item.
        onItemClick.invoke(item)
    }

    override fun invoke() {
        runStep()
    }
}
