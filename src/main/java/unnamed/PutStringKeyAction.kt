package unnamed

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Puts a [String] value to the text key.
 */
private class PutStringKeyAction(private val value: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // Overwrites any earlier text key value; the stored value is never null.
        p1[ChannelOverrides.Keys.textKey()] = value
    }
}
