package unnamed

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Removes the entry stored under the optional text key.
 */
private class ClearAllAction : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // Removes the optional text key entirely instead of storing an empty string.
        p1.remove(ChannelOverrides.Keys.optionalTextKey())
    }
}
