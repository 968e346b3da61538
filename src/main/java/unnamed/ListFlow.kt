/*
 * Each collection runs the upstream through a ListEmitter, so each preferences value reaches the
 * collector as its parsed list.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ListFlow(private val upstream: Flow<Any?>, private val owner: ChannelOverrides) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(ListEmitter(collector, owner))
    }
}
