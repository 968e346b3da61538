package unnamed

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action that removes [first] from the primary set and then adds [second].
 */
private class UnionSetAction(private val first: Set<String>, private val second: Set<String>) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // Removal happens first, so strings in both sets stay: {a,b}-{b}+{b,c}={a,b,c}.
        p1[ChannelOverrides.Keys.primarySetKey()] = ((p1[ChannelOverrides.Keys.primarySetKey()] ?: emptySet()) - first) + second
    }
}
