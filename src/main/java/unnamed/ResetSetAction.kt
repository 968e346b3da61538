package unnamed

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Edit action that resets the primary set to an empty set.
 */
private class ResetSetAction : suspend (MutablePreferences) -> Unit {
    /**
     * Stores an empty set; the key stays present, not removed.
     */
    override suspend fun invoke(p1: MutablePreferences) {
        p1[ChannelOverrides.Keys.primarySetKey()] = emptySet()
    }
}
