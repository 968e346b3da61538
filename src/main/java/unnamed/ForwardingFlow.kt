/*
 * Turns a flow of preferences into a flow of string lists by collecting the upstream through a
 * ListKeyEmitterAlt that wraps each caller's collector.
 */
package unnamed

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ForwardingFlow(private val upstream: Flow<Preferences>, private val owner: ChannelOverrides) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(ListKeyEmitterAlt(collector, owner))
    }
}
