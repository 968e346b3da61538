package unnamed

import kotlinx.coroutines.flow.FlowCollector

class IptvFilterCollector(
    private val holder: IntHolder,
    private val vm: HomeViewModel
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // A repeated value leaves every row untouched; changes hide all "iptv:" rows.
        val unchanged = value == holder.value
        if (unchanged) return
        holder.value = value
        // Every IPTV row is refreshed when the value changes
        vm.rowKeys.filter { it.startsWith("iptv:") }.forEach { vm.loadRow(it) }
    }
}
