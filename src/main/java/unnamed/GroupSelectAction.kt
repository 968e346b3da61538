/*
 * Click handler that stores the group's id in selectedGroup and sets the mode state to Groups.
 * When autoEnabled is false, it also passes the id to controller.setCurrentTitle.
 */
package unnamed

import androidx.compose.runtime.MutableState

internal class GroupSelectAction(
    private val group: ChannelGroup,
    private val autoEnabled: Boolean,
    private val controller: CandidateProvider,
    private val selectedGroup: MutableState<String?>,
    private val selectedMode: MutableState<PickerMode>,
) : () -> Unit {
    override fun invoke() {
        setKeyValue(selectedGroup, group.id)
        storeScrollState(selectedMode, PickerMode.Groups)
        if (!autoEnabled) {
            controller.setCurrentTitle(group.id)
        }
    }
}
