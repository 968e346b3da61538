package unnamed

import kotlinx.coroutines.flow.FlowCollector

class ProfileCollector(private val vm: HomeViewModel) : FlowCollector<ChannelList> {
    override suspend fun emit(value: ChannelList) {
        // Favorites row hides when its filter differs; recent needs filter and sort both equal.
        val favoritesChanged = value.favoritesFilter() == vm.filters.favoritesFilter()
        val matchAny = value.recentFilter() == vm.filters.recentFilter() && value.recentSort() == vm.filters.recentSort()
        vm.filters = value
        if (!favoritesChanged) vm.hideRowFor("favorites")
        if (!matchAny) vm.hideRowFor("recent")
    }
}
