package unnamed

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the stored map with its values parsed as numbers; entries that don't parse are left out. */
class MapEmitter(private val downstream: FlowCollector<Any?>, private val owner: ChannelOverrides) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The value must be Preferences; a missing stored string reaches parseStringMap as null.
        downstream.emit(owner.parseStringMap((value as Preferences)[ChannelOverrides.Keys.numbersKey()]).mapNotNull {
            (it.value as String).toDoubleOrNull()
                ?.let { number -> (it.key as String) to number.toLong() }
        }.toMap())
    }
}
