/*
 * Item content for a lazy list of channel groups. Each row compares its group's id with the
 * current selection and passes the result to LiveFocusRow. The click calls setCurrentTitle only
 * for a group that is not selected. The other action stores the group, switches the mode to
 * Groups, and follows the same setCurrentTitle rule, because isSelected fills the autoEnabled slot
 * of both actions.
 */
package unnamed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

internal class ItemsIndexedRowContent(
    private val items: List<Any?>,
    private val controller: PlayerController,
    private val selected: IntState,
    private val titles: Map<Any?, Any?>,
    private val selectedGroup: MutableState<Any?>,
    private val selectedChannel: MutableState<Any?>,
) : Function4<ItemHost, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        itemScope: ItemHost,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // The cast throws if the item at this index is not a ChannelGroup.
        val group =
            items.get(index) as ChannelGroup
        // This is recomputed on each composition, so it follows changes in the selected value.
        val isSelected = group.id == toStateFlow(selected).getValue()
        val modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .focusRequester(lookupGroupMap(titles, group.id))
        // isSelected is a key, so the action is rebuilt when the row gains or loses selection;
        // without it, the action would keep a stale flag.
        val onClick =
            remember(isSelected, controller, group) { ToggleSelectAction(isSelected, controller, group) }
        // Same keys as the click action, so both actions always see the same isSelected value.
        val groupAction =
            remember(group, isSelected, controller) {
                GroupSelectAction(
                    group,
                    isSelected,
                    controller,
                    selectedGroup,
                    selectedChannel,
                )
            }
        // ChannelCountContent draws the group name and count inside the row, and isSelected drives
        // the row's selected look.
        LiveTvComponents.LiveFocusRow(modifier, isSelected, onClick, null, groupAction, ChannelCountContent(group), composer, 196608, 8)
    }
}
