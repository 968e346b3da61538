package unnamed

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action that removes [first] from the secondary set and then adds [second].
 */
private class MergeSetAction(private val first: Set<String>, private val second: Set<String>) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // Removal runs first, so strings in both sets remain; an absent set counts as empty.
        p1[ChannelOverrides.Keys.secondarySetKey()] = ((p1[ChannelOverrides.Keys.secondarySetKey()] ?: emptySet()) - first) + second
    }
}
