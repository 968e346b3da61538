/*
 * Forwards each millisecond value downstream, cut down to whole minutes.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class MinuteRoundingCollector(
    private val downstream: FlowCollector<Long>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Integer division truncates toward zero, so 125000 becomes 120000.
        val minutes = (value / 60000L) * 60000L
        downstream.emit(minutes)
    }
}
