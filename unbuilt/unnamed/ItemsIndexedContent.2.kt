/*
 * Item content for a lazy list of channels. Each index becomes a Channel shown in a LiveFocusRow
 * with a focus requester looked up by channel id. The click passes the channel to onSelect, the
 * other action records it through ChannelGroupAction, and ChannelTitleContent draws the row's
 * inside.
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

internal class ItemsIndexedContent(
    private val items: List<Any?>,
    private val onSelect: Callback1,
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
        // The cast throws if the item at this index is not a Channel.
        val channel =
            items.get(index) as Channel
        val modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .focusRequester(lookupChannelMap(titles, channel.id))
        // The action is rebuilt only when onSelect or the channel changes; otherwise
        // recompositions reuse the same instance.
        val onClick =
            remember(onSelect, channel) { ChannelToggleAction(onSelect, channel) }
        // This action is keyed on the channel alone, so the state holders it captures are the ones
        // from its first creation.
        val groupAction =
            remember(channel) { ChannelGroupAction(channel, selectedGroup, selectedChannel) }
        // false is passed where the group row passes isSelected, so channel rows are never shown
        // as selected.
        LiveTvComponents.LiveFocusRow(modifier, false, onClick, null, groupAction, ChannelTitleContent(channel), composer, 196608, 10)
    }
}
