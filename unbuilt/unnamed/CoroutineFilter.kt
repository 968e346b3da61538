package unnamed

/**
 * Stores [name] as the current value, keeps the value it replaces and moves [name]
 * to the front of the recent values, keeping at most 30 of them.
 */
class CoroutineFilter(private val name: String, private val owner: ChannelOverrides) {
    suspend operator fun invoke(prefs: sq4) {
        val keys = ChannelOverrides.Keys
        val previous = prefs.b(keys.currentValueKey()) as String?
        if (previous != null && previous != name) {
            prefs.i(keys.previousValueKey(), previous)
        }
        prefs.i(keys.currentValueKey(), name)
        prefs.i(
            ChannelOverrides.Keys.recentValuesKey(),
            owner.formatStringList(
                CollectionConversions.limit(
                    CollectionConversions.concat(
                        ListFactory.singleton(name),
                        owner.parseStringList(prefs.b(keys.recentValuesKey()) as String?).filter { it as String != name }),
                    30
                )
            )
        )
    }
}
