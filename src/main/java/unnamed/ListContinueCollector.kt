/*
 * Reloads the "continue" row on every emission, whatever the list holds.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class ListContinueCollector(private val vm: HomeViewModel) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        vm.loadRow("continue")
    }
}
