package unnamed

internal class ControllerReleaseTask(private val pool: PlayerPool) : Action2 {
    override fun run() {
        // Releases the whole pool at once, not a single slot.
        pool.releaseAll()
    }
}
