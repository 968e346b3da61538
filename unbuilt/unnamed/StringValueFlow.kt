package unnamed

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a source flow of preference data into a stored data [GroupItem] value.
 */
private class StringValueFlow(private val source: Flow<Preferences>, private val owner: ChannelOverrides) : Flow<GroupItem> {
    /**
     * Each collect call wraps the collector in a fresh StringValueEmitter and collects the source.
     */
    override suspend fun collect(collector: FlowCollector<GroupItem>) = source.collect(StringValueEmitter(collector, owner))
}
