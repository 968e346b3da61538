package unnamed

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes the value stored under the alternate list key into a list and emits it downstream.
 */
internal class ListKeyEmitterAlt(private val downstream: FlowCollector<List<String>>, private val owner: ChannelOverrides) : FlowCollector<Preferences> {
    /**
     * Reads listKeyAlt and decodes with parseStringList; an absent key passes null through.
     */
    override suspend fun emit(value: Preferences) = downstream.emit(owner.parseStringList(value[ChannelOverrides.Keys.listKeyAlt()]))
}
