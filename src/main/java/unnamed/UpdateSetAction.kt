/*
 * Edits the primary set in one preferences edit: a true flag adds text and a false flag removes
 * it.
 */
package unnamed

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action used to update the set content.
 */
internal class UpdateSetAction(private val flag: Boolean, private val text: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // An absent key reads as an empty set, so a removal still writes an empty set.
        p1[ChannelOverrides.Keys.primarySetKey()] = ((if (flag) (p1[ChannelOverrides.Keys.primarySetKey()] ?: emptySet()) + text else (p1[ChannelOverrides.Keys.primarySetKey()] ?: emptySet()) - text))
    }
}
