/*
 * Click handler that records this channel's id in selectedGroup, then sets the picker mode state
 * to Channels through storeScrollState.
 */
package unnamed

import androidx.compose.runtime.MutableState

internal class ChannelGroupAction(
    private val channel: Channel,
    private val selectedGroup: MutableState<String?>,
    private val selectedChannel: MutableState<PickerMode>,
) : () -> Unit {
    override fun invoke() {
        setKeyValue(selectedGroup, channel.id)
        storeScrollState(selectedChannel, PickerMode.Channels)
    }
}
