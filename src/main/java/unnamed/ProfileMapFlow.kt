/*
 * Exposes a channel-list flow as a flow of its names maps, collecting the source through
 * ProfileMapCollector.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileMapFlow(
    private val source: Flow<ChannelList>
) : Flow<Map<String, Any?>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Any?>>) {
        source.collect(ProfileMapCollector(collector))
    }
}
