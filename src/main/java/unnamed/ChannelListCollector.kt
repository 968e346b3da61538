/*
 * Keeps the view model's search selections in step with a list of playlist sources, mapping each
 * source id to its logo and republishing state only when that map differs.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class ChannelListCollector(private val vm: HomeViewModel) : FlowCollector<List<PlaylistSource>> {
    override suspend fun emit(value: List<PlaylistSource>) {
        // Sources without a logo are left out of the map
        val updated = value.mapNotNull { source ->
            val logo = source.logoSource ?: return@mapNotNull null
            val host = source.id to logo
            host
        }.toMap()
        val changed = updated != vm.searchSelections
        if (changed) {
            vm.searchSelections = updated
            vm.publishStateFor()
        }
    }
}
