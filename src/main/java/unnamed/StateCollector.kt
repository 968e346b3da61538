/*
 * Stores new settings and takes showUnavailable from homeEditEnabled; when that flag flips,
 * pending row states are applied and rows recomputed, otherwise state is only republished.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class StateCollector(private val vm: HomeViewModel) : FlowCollector<LiveTvSettings> {
    override suspend fun emit(value: LiveTvSettings) {
        val wasUnavailable = vm.showUnavailable
        vm.playbackSettings = value
        vm.showUnavailable = value.homeEditEnabled
        if (vm.showUnavailable != wasUnavailable) {
            vm.rowStates = vm.pendingRowStates
            vm.recomputeRowsFor()
        } else {
            vm.publishStateFor()
        }
    }
}
