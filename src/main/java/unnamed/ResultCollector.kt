/*
 * Collects open requests, using each non-null emission only as a trigger. On each one it takes the
 * pending request from the holder. If there is one, it selects that channel and program start
 * time, then marks the shared refresh state dirty. Null emissions do nothing.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class ResultCollector(
    private val candidate: CandidateProvider,
) : FlowCollector<TvPlaybackUtils.OpenRequest?> {
    public suspend fun collectResult(request: TvPlaybackUtils.OpenRequest?) {
        if (request != null) {
            val req = TvPlaybackUtils.PendingRequestHolder.take()
            if (req != null) {
                candidate.selectProgram(req.channelKey, req.programStartMs)
                RefreshState.INSTANCE.markDirty()
            }
        }
    }

    override suspend fun emit(value: TvPlaybackUtils.OpenRequest?) {
        collectResult(value)
    }
}
