package unnamed

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

class ScrollPositionCollector(
    private val stateReader: State<() -> Unit>,
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(value: Pair<Int, Int>) {
        collectPosition(value)
    }

    /**
     * Pair is (index, count); with count 20, each emission at index 12 or later fires.
     */
    suspend fun collectPosition(pos: Pair<Int, Int>) {
        val index = pos.first
        val count = pos.second
        if (index < 0) return
        if (count <= 0) return
        // Within eight items of the end: trigger the callback held in the state.
        if (index >= count - 8) stateReader.value.invoke()
    }
}
