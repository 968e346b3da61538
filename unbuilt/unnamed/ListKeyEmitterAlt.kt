package unnamed

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes the value stored under the alternate list key into a list and emits it downstream.
 */
private class ListKeyEmitterAlt(private val downstream: FlowCollector<List<String>>, private val owner: ChannelOverrides) : FlowCollector<Preferences> {
    /**
     * Reads listKeyAlt and decodes with decodeAltList; an absent key passes null through.
     */
    override suspend fun emit(value: Preferences) = downstream.emit(owner.decodeAltList(value[ChannelOverrides.Keys.listKeyAlt()]))
}
