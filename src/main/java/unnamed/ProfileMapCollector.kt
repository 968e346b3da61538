/*
 * Adapts a map collector to channel lists by forwarding each list's names map.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class ProfileMapCollector(
    private val collector: FlowCollector<Map<String, Any?>>
) : FlowCollector<ChannelList> {
    override suspend fun emit(value: ChannelList) {
        collector.emit(value.names)
    }
}
