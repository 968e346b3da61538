/*
 * Replaces the catalog items with dedupeFor's result for each emitted list, then recomputes the
 * rows.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class ListCollector(private val vm: HomeViewModel) : FlowCollector<List<ChannelItem>> {
    override suspend fun emit(value: List<ChannelItem>) {
        vm.catalogItems = vm.dedupeFor(value)
        vm.recomputeRowsFor()
    }
}
