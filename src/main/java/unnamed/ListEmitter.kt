package unnamed

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ListEmitter(private val downstream: FlowCollector<Any?>, private val owner: ChannelOverrides) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The value must be Preferences; a missing list entry reaches parseStringList as null.
        downstream.emit(owner.parseStringList((value as Preferences)[ChannelOverrides.Keys.listKey()]))
    }
}
