package unnamed

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores [name] as the current value, keeps the value it replaces and moves [name]
 * to the front of the recent values, keeping at most 30 of them.
 */
class CoroutineFilter(private val name: String, private val owner: ChannelOverrides) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        val keys = ChannelOverrides.Keys
        val previous = prefs[keys.currentValueKey()]
        if (previous != null && previous != name) {
            prefs[keys.previousValueKey()] = previous
        }
        prefs[keys.currentValueKey()] = name
        prefs[ChannelOverrides.Keys.recentValuesKey()] =
            owner.formatStringList(
                (
                    listOf(name) +
                        owner.parseStringList(prefs[keys.recentValuesKey()]).filter { it != name }
                    ).take(30)
            )
    }
}
