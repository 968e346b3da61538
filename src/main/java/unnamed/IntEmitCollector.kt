package unnamed

import kotlinx.coroutines.flow.FlowCollector

// Every emitted value triggers a full refresh; the value itself is not used.
internal class RefreshCollector(private val provider: CandidateProvider) : FlowCollector<Int> {
    /**
     * Repeated or identical values each cause another refresh; nothing deduplicates them here.
     */
    override suspend fun emit(value: Int) {
        provider.refreshAll()
    }
}
