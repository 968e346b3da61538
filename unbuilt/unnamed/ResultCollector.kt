package unnamed

import kotlinx.coroutines.flow.FlowCollector

public class ResultCollector(
    private val candidate: CandidateProvider,
) : FlowCollector<TvPlaybackUtils.OpenRequest?> {
    public suspend fun collectResult(request: TvPlaybackUtils.OpenRequest?) {
        // A null request is ignored; a non-null one only serves as the trigger.
        if (request != null) {
            // Selection and the refresh mark change only when the holder yields a request.
            val req = TvPlaybackUtils.PendingRequestHolder.take()
            if (req != null) {
                candidate.updateSelection(req.channelKey, req.programStartMs)
                RefreshState.markDirty()
            }
        }
    }

    override suspend fun emit(value: TvPlaybackUtils.OpenRequest?) {
        collectResult(value)
    }
}
