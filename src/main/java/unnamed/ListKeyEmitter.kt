package unnamed

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes the value stored under the list key into a list and emits it downstream.
 */
internal class ListKeyEmitter(private val downstream: FlowCollector<List<String>>, private val owner: ChannelOverrides) : FlowCollector<Preferences> {
    /**
     * An absent key passes null to parseStringList; every preferences snapshot emits one list.
     */
    override suspend fun emit(value: Preferences) = downstream.emit(owner.parseStringList(value[ChannelOverrides.Keys.listKey()]))
}
