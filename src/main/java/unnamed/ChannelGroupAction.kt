package unnamed

import androidx.compose.runtime.MutableState

internal class ChannelGroupAction(
    private val channel: Channel,
    private val selectedGroup: MutableState<Any?>,
    private val selectedChannel: MutableState<Any?>,
) : Action {
    override fun invoke() {
        // Unlike the click action, this only updates picker state and never calls the callback.
        setLabel(selectedGroup, channel.id)
        storeScrollState(selectedChannel, PickerMode.Channels)
    }
}
