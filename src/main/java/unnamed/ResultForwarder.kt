package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Stores the row key in label and the index in indexState, then hands only the event to callback,
 * without routing it by type.
 */
class ResultForwarder(
    private val row: HomeRow,
    private val callback: Function1<ChannelEvent, Unit>,
    private val label: MutableState<String>,
    private val indexState: MutableIntState,
) : Function2<Int, ChannelEvent, Unit> {

    override fun invoke(p1: Int, p2: ChannelEvent) {
        forward(p1, p2)
    }

    fun forward(index: Int, event: ChannelEvent) {
        // The state is written first, so callback already sees the updated label and index.
        label.value = row.key
        indexState.intValue = index
        callback.invoke(event)
    }
}
