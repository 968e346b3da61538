/*
 * Adds text to the extra set when flag is true and removes it when flag is false, as one
 * preferences edit.
 */
package unnamed

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action responsible for updating the set of strings.
 */
internal class UpdateSetStringAltAction(private val flag: Boolean, private val text: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // Example: the set {a} with flag false and text a stores {}.
        p1[ChannelOverrides.Keys.extraSetKey()] = ((if (flag) (p1[ChannelOverrides.Keys.extraSetKey()] ?: emptySet()) + text else (p1[ChannelOverrides.Keys.extraSetKey()] ?: emptySet()) - text))
    }
}
