package unnamed

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores a string under the optional text key.
 */
private class PutStringAction(private val value: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // Overwrites any previous optional text; ClearAllAction removes this same key.
        p1[ChannelOverrides.Keys.optionalTextKey()] = value
    }
}
