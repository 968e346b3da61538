/*
 * Always stores the latest row states as pending, but applies them and recomputes rows only while
 * showUnavailable is false.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class MapCollector(private val vm: HomeViewModel) : FlowCollector<Map<String, Any?>> {
    override suspend fun emit(value: Map<String, Any?>) {
        vm.pendingRowStates = value
        if (!vm.showUnavailable) {
            vm.rowStates = value
            vm.recomputeRowsFor()
        }
    }
}
