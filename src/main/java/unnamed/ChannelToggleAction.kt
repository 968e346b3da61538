/*
 * Zero-argument action that passes its stored channel to the supplied callback.
 */
package unnamed

internal class ChannelToggleAction(
    private val callback: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        callback.invoke(channel)
    }
}
