package unnamed

internal class ChannelToggleAction(
    private val callback: Callback1,
    private val channel: Channel,
) : Action {
    override fun invoke() {
        // Passes the whole channel to the callback, not its id.
        callback.invoke(channel)
    }
}
