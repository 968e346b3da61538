/*
 * Routes an item's ChannelEvent to the handler that fits its type and the row. Before routing, it
 * stores the row key in label and the item's index in indexState, so anything reading that shared
 * Compose state sees which row and item were last used. Select sends its key to onSelect. Refresh
 * goes to onContinueRefresh for CONTINUE rows and to onRefresh for all others. Item and Filter
 * both call itemOpener.open: Item passes zero progress, nulls and both flags off, while Filter
 * passes its own progress, extra and tag with both flags on.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class ResultDispatcher(
    private val row: HomeRow,
    private val onSelect: Function1<String, Unit>,
    private val onContinueRefresh: Function1<ChannelEvent, Unit>,
    private val onRefresh: Function1<VodItem, Unit>,
    private val itemOpener: ItemOpener,
    private val label: MutableState<String>,
    private val indexState: MutableIntState,
) : Function2<Int, ChannelEvent, Unit> {

    override fun invoke(p1: Int, p2: ChannelEvent) {
        dispatch(p1, p2)
    }

    fun dispatch(index: Int, event: ChannelEvent) {
        // Both state writes happen before the when, so they stay recorded even if a handler
        // throws.
        label.value = row.key
        indexState.intValue = index
        when (event) {
            is ChannelEvent.Select -> onSelect.invoke(event.key)
            is ChannelEvent.Refresh -> {
                // For example, a Refresh on a CONTINUE row passes the whole event, while any other
                // shape passes only event.request.
                if (row.shape == RowShape.CONTINUE) {
                    onContinueRefresh.invoke(event)
                } else {
                    onRefresh.invoke(event.request)
                }
            }

            is ChannelEvent.Item -> itemOpener.open(
                event.rowKey,
                event.itemId,
                0L,
                null,
                null,
                showProgress = false,
                autoPlay = false
            )

            is ChannelEvent.Filter -> itemOpener.open(
                event.rowKey,
                event.itemId,
                event.progress,
                event.extra,
                event.tag,
                true,
                true
            )
        }
    }
}
