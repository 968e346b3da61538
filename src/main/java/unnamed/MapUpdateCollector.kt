/*
 * Sets genreSelections to the emitted map and publishes state whenever that map differs from
 * rowData.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class MapUpdateCollector(private val vm: HomeViewModel) : FlowCollector<Map<String, Any?>> {
    override suspend fun emit(value: Map<String, Any?>) {
        val sameSelections = value == vm.rowData
        if (!sameSelections) {
            vm.genreSelections = value
            vm.publishStateFor()
        }
    }
}
