package unnamed

class ResetFlagCallback(
    private val flag: Boolean,
) : InputHandler {

    override fun reset() {
        // Only a true flag resets the shared refresh state; otherwise nothing happens.
        if (flag) {
            RefreshState.stateFlow.value = false
        }
    }
}
