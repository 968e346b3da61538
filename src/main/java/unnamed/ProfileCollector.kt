/*
 * Replaces the filters with each emitted channel list, reloading "favorites" if favorites changed
 * and "recent" if recent or hidden changed.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class ProfileCollector(private val vm: HomeViewModel) : FlowCollector<ChannelList> {
    override suspend fun emit(value: ChannelList) {
        val favoritesChanged = value.favorites == vm.filters.favorites
        val matchAny = value.recent == vm.filters.recent && value.hidden == vm.filters.hidden
        vm.filters = value
        if (!favoritesChanged) vm.loadRow("favorites")
        if (!matchAny) vm.loadRow("recent")
    }
}
