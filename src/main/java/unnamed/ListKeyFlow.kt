package unnamed

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a source flow of preference data into a flow of the [List]s decoded from the list key.
 */
private class ListKeyFlow(private val source: Flow<Preferences>, private val owner: ChannelOverrides) : Flow<List<String>> {
    /**
     * Each collect call wraps the collector in a fresh ListKeyEmitter; nothing runs until
     * collected.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) = source.collect(ListKeyEmitter(collector, owner))
}
