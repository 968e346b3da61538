/*
 * Toggles whether text is in the secondary set within one preferences edit: true adds it and false
 * removes it.
 */
package unnamed

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action that updates the set with a string value.
 */
internal class UpdateSetStringAction(private val flag: Boolean, private val text: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // Adding text that is already present, or removing text that is missing, stores the same
        // set again.
        p1[ChannelOverrides.Keys.secondarySetKey()] = ((if (flag) (p1[ChannelOverrides.Keys.secondarySetKey()] ?: emptySet()) + text else (p1[ChannelOverrides.Keys.secondarySetKey()] ?: emptySet()) - text))
    }
}
