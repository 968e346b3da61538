/*
 * Publishes the live TV channel list as a StateFlow, recomputed whenever the source channels, the
 * override channel list or the override settings emit. Overrides are applied on the IO dispatcher.
 * If applying them throws, the error is logged and the unmodified source list is used. Sharing
 * starts eagerly on construction, and the value stays an empty list until all three flows have
 * emitted.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn

class LiveTvChannelStore(
    private val source: ChannelSource,
    private val overrides: ChannelOverrides
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val channels: StateFlow<List<Channel>> = combine(
        source.observeChannels(),
        overrides.observeChannelList(),
        overrides.observeSettings()
    ) { sourceChannels, channelList, settings ->
        runCatching {
            ChannelOverrideApplier.apply(sourceChannels, sourceChannels, channelList, settings)
        }.onFailure { e ->
            android.util.Log.e("LiveTvChannelStore", "Error applying channel display overrides", e)
        }.getOrDefault(sourceChannels)
    }.flowOn(Dispatchers.IO).stateIn(scope, SharingStarted.Eagerly, emptyList())
}
