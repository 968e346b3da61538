/*
 * Collects the provider's channelsUpdated flow and shows a toast for each emission while the flow
 * runs.
 */
package unnamed

import android.content.Context

internal suspend fun channelUpdateToastCoroutine(
    provider: CandidateProvider,
    context: Context,
) {
    provider.channelsUpdated.collect(ChannelUpdatedToastCollector(context))
}
