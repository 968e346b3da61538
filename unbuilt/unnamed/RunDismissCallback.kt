package unnamed

/**
 * On dispose, passes null to the timer action, if there is one.
 */
class RunDismissCallback(
    private val state: StateReader,
) : Action2 {
    override fun dispose() {
        getTimerAction(state)?.invoke(null)
    }
}
