package unnamed

/**
 * Click handler that passes the group's id to controller.setCurrentTitle only when autoEnabled is
 * false.
 */
internal class ToggleSelectAction(
    private val autoEnabled: Boolean,
    private val controller: CandidateProvider,
    private val group: ChannelGroup,
) : () -> Unit {
    override fun invoke() {
        if (!autoEnabled) {
            controller.setCurrentTitle(group.id)
        }
    }
}
