package unnamed

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Puts a [String] value to the data store under the extra text key.
 */
private class PutStringDefaultAction(private val value: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // Overwrites any earlier value under the extra text key unconditionally.
        p1[ChannelOverrides.Keys.extraTextKey()] = value
    }
}
