package unnamed

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Removes the entry stored under the list key.
 */
private class ClearFlagAction : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // Afterwards ListKeyEmitter passes null to parseStringList for this key.
        p1.remove(ChannelOverrides.Keys.listKey())
    }
}
