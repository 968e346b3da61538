package unnamed

import androidx.compose.runtime.MutableState

internal class GroupSelectAction(
    private val group: ChannelGroup,
    private val autoEnabled: Boolean,
    private val controller: PlayerController,
    private val selectedGroup: MutableState<Any?>,
    private val selectedMode: MutableState<Any?>,
) : Action {
    /**
     * The selection and picker mode always update. The title changes only when the flag is false.
     */
    override fun invoke() {
        setLabelText(selectedGroup, group.id)
        storeScrollState(selectedMode, PickerMode.Groups)
        if (!autoEnabled) {
            controller.setCurrentTitle(group.id)
        }
    }
}
