/*
 * Saves changed positions and reloads the "continue" row; a value equal to the stored positions
 * changes nothing.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class MapContinueCollector(private val vm: HomeViewModel) : FlowCollector<Map<String, Any?>> {
    override suspend fun emit(value: Map<String, Any?>) {
        val unchanged = value == vm.positions
        if (unchanged) return
        vm.positions = value
        vm.loadRow("continue")
    }
}
