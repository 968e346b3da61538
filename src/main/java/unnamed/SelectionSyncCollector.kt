/*
 * Mirrors each emitted index into selectedState as the id of the channel at that index; an index
 * outside the list is ignored, and the state is written only when the id differs from its current
 * value.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

class SelectionSyncCollector(
    private val channelsState: State<List<Channel>>,
    private val selectedState: MutableState<Any?>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        syncSelection(value)
    }

    suspend fun syncSelection(index: Int) {
        val channel = channelsState.value.getOrNull(index)
        if (channel != null) {
            if (channel.id != selectedState.value) {
                selectedState.value = channel.id
            }
        }
    }
}
