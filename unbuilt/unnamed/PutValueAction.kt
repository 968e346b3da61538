package unnamed

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the encoded value under the string key, or removes the entry when the value is null.
 */
private class PutValueAction(private val value: GroupItem?, private val owner: ChannelOverrides) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // Null removes the key instead of encoding it, so readers later find the key absent.
        if (value == null) p1.remove(ChannelOverrides.Keys.stringKey())
        else p1[ChannelOverrides.Keys.stringKey()] = owner.encodeGroupItem(value)
    }
}
