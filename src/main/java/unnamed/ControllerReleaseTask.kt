package unnamed

/**
 * Runnable that calls releaseAll on the given player pool.
 */
internal class ControllerReleaseTask(private val pool: PlayerPool) : Runnable {
    override fun run() {
        pool.releaseAll()
    }
}
