package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CandidateProvider(
    private val preferences: Player,
    private val accountState: DataStore,
    private val repository: PlaylistRepository,
    private val clock: PreferenceStore,
    private val fileStore: PlaylistUpdater,
    private val monitor: ChannelLoader,
    private val cacheStore: LiveTvChannelStore,
    private val database: Loader,
    private val analytics: LiveEpgEngine,
) : ViewModel() {

    data class ZapWindow(
        val state: UiState,
        val settings: LiveTvSettings,
        val all: Boolean,
        val channels: List<Channel>,
    )

    val playback: PlayerController

    fun enablePlayback() {
        accountState.setPlaybackEnabled(true)
    }

    val liveTvState: LiveTvState

    @Volatile
    private var activeLoad: ZapWindow? = null

    private var refreshJob: Job? = null

    /** Cancels any pending refresh and, after a short delay, refreshes the dependent rows. */
    fun scheduleRefresh() {
        // Cancelling the pending job debounces refreshes: calls made less than 300 ms apart
        // collapse into one run, started by the last call.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            delay(300)
            // This runs only after the delay, so a call that is superseded during the wait leaves
            // the current EPG job alone.
            currentEpgJob?.cancel()
            fileStore.refreshWatchNext()
            favoritesRowSync.refresh()
            clock.refreshRecommendations()
        }
    }

    data class HomeRowEntry(val channel: Channel, val now: EpgItem?, val next: EpgItem?)

    val cachedNowNext: StateFlow<*>
    val cachedHomeRow: StateFlow<*>
    val cachedAllList: StateFlow<*>
    val cachedGroupList: StateFlow<*>
    val cachedFiltered: StateFlow<*>
    val cachedChannels: StateFlow<*>

    /** Loads the zap window for the given state, or clears it when there is no playlist
     *  or the category has nothing to show. */
    suspend fun updateZapWindow(forState: UiState, playlistId: String?) {
        val s = settings.value
        /**
         * An empty channel list for the state falls back to zapping across every channel, the same
         * as ZapMode.ALL.
         */
        val isAll = s.zapMode == ZapMode.ALL || forState.channels().isEmpty()
        val dron = if (isAll) "__all__" else forState.groupKey()
        val pId = playlistId
        /**
         * Clearing the window here means a failed lookup never leaves the window of an earlier
         * state in place.
         */
        if (pId == null || !hasChannels(dron, channelFilter.value, s)) {
            activeLoad = null
            return
        }
        val initial = fetchImage(dron, pId, 60, 60).items
        activeLoad = ZapWindow(forState, s, isAll, initial)
    }

    suspend fun refreshAll() {
        val pid = preferences.playerStateFlow.value.playlistId ?: return
        val current = preferences.currentChannelValue ?: return
        val fresh = withContext(Dispatchers.IO) {
            accountState.channelList()
                .value.firstOrNull { it.id == pid }

        } ?: return
        // The stored channel is replaced first, and a failing refresh is swallowed, so the update
        // stands even when refreshChannel throws.
        if (current != fresh) {
            preferences.updateCurrentChannel(fresh)
            runCatching { repository.refreshChannel(fresh) }
        }
    }

    fun saveChannelKey(playlistId: String, channel: Channel): Job = viewModelScope.launch {
        repository.saveChannelKey(playlistId, channel.id)
    }

    fun removeChannel(playlistId: String, channel: Channel): Job = viewModelScope.launch {
        repository.removeChannelKey(playlistId, channel.id)
    }

    /** Saves a blank name or the channel's current name as null. */
    fun updateChannelName(channel: Channel, newName: String?): Job = viewModelScope.launch {
        val existingOverride = accountState.channelList().value.firstOrNull { it.id == channel.id }?.name
        val nameToSave = newName?.takeIf { it.isNotBlank() && it != existingOverride }
        repository.setChannelName(channel.id, nameToSave)
    }

    fun deleteChannel(playlistId: String, channelId: String?): Job = viewModelScope.launch {
        // Recommendations are refreshed only after the delete has finished, since both run in
        // order in one coroutine.
        repository.deleteChannelRows(playlistId, channelId)
        clock.refreshRecommendations()
    }

    data class CatchupSession(val channel: Channel, val program: EpgItem, val baseOffsetMs: Long)

}
