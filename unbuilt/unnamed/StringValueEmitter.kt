package unnamed

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes the [GroupItem] stored under the string key and emits it downstream.
 */
private class StringValueEmitter(private val downstream: FlowCollector<GroupItem>, private val owner: ChannelOverrides) : FlowCollector<Preferences> {
    /**
     * An absent string key passes null to decodeGroupItem; each snapshot emits one item.
     */
    override suspend fun emit(value: Preferences) = downstream.emit(owner.decodeGroupItem(value[ChannelOverrides.Keys.stringKey()]))
}
