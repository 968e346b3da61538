/*
 * Stores a changed integer in the holder and reloads the "favorites" and "recent" rows; an equal
 * value does nothing.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class IntCollector(
    private val holder: IntHolder,
    private val vm: HomeViewModel
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val unchanged = value == holder.value
        if (unchanged) return
        holder.value = value
        vm.loadRow("favorites")
        vm.loadRow("recent")
    }
}
