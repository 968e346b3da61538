package unnamed

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Resets the secondary set in the preference store to an empty set.
 */
private class ResetFlagAction : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // Writes an empty set, leaving the key present rather than removed.
        p1[ChannelOverrides.Keys.secondarySetKey()] = emptySet()
    }
}
