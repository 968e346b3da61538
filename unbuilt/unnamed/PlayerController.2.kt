package unnamed

import android.net.Uri
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayerController(
    private val repository: PlaylistRepository,
    private val preferences: ChannelLoader,
    private val fileStore: PlaylistUpdater,
    private val analytics: Analytics,
    val database: DataStore,
    val monitor: LiveTvPlayback,
    private val accountState: PreferenceStore,
    private val watchHistory: WatchHistoryStore
) : ms7() {
    val settingsFlow: StateFlow<LiveTvSettings>

    val playerPreferences: StateFlow<PlayerPreferences>

    val playbackFlow: StateFlow<*>

    private val programsByChannel: StateFlow<Map<String, List<Program>>>

    private val visibleChannels: StateFlow<List<Channel>>

    val channelListState: StateFlow<ChannelListState>

    val countProvider: StateFlow<*>

    private val sourceCatchupTemplates: StateFlow<Map<String, String>>

    private val valueOverrides: StateFlow<Map<String, String>>

    private val nameMap: MutableStateFlow<Map<String, List<StreamSource>>> = MutableStateFlow(emptyMap())

    private val catchupState: MutableStateFlow<CatchupState?>

    private var loadJob: Job? = null

    fun startLoad(startChannelId: String, fav: Channel?): Job {
        val scope = rs7.a(this)
        return scope.launch {
            val url = repository.createGroup(startChannelId)
            if (fav != null) repository.addToGroup(url, fav.id)
        }
    }

    fun selectProgram(channelId: String, startTimeMs: Long?) {
        val fav = database.channels.value.firstOrNull { it.id == channelId } ?: return
        if (startTimeMs != null) {
            val epg = database.programs.value[fav.id]?.firstOrNull { it.startMs == startTimeMs }
            // If catchup is unavailable or the URL can't be built, the channel plays live.
            if (epg != null && commitItem(fav, epg)) return
        }
        resolveAddonStream(fav)
    }

    fun openStream(channelId: String, positionMs: Long): Program? {
        return programsByChannel.value[channelId]?.firstOrNull {
            // End is exclusive, so a position on a boundary belongs to the later program.
            positionMs >= it.startMs && positionMs < it.endMs
        }
    }

    suspend fun loadPage(id: String, offset: Int, limit: Int): Any? {
        return withContext(nb1.a()) {
            fetchPage(id, offset, limit)
        }
    }

    fun shouldReduceUpdates(): Boolean = UpdatePolicy.shouldReduceUpdates(settingsFlow.value)

    fun refreshCurrentTitle(groupId: String): Job {
        return rs7.a(this).launch {
            repository.deleteGroup(groupId)
            // The removed group was selected: fall back to the first group
            if (preferences.selectedGroup.value == groupId) {
                selectGroup(channelListState.value.firstGroupId)
            }
        }
    }

    fun commitItem(channel: Channel, program: Program, offsetMs: Long = 0L): Boolean {
        val catchup = channel.catchup ?: return false
        val currentTimeMillis = System.currentTimeMillis()
        val urlBuilder = CatchupUrlBuilder
        if (!urlBuilder.isAvailable(catchup, program.startMs, currentTimeMillis)) {
            return false
        }
        // The timeshift setting moves the whole archive window back; 2 minutes subtracts 120000 ms
        // from both start and end.
        val shiftMs = settingsFlow.value.timeshiftMinutes * 60000L
        // A negative offset is treated as 0, so playback never starts before the program does.
        val startMs = program.startMs + offsetMs.coerceAtLeast(0L)
        // Archive end: the program end, extended by up to 3 h but not past 30 s before now
        val endMs = Math.max(program.endMs, Math.min(currentTimeMillis - 30000L, program.endMs + 10800000L))
        val url = urlBuilder.buildUrl(
            channel.url, catchup, startMs - shiftMs, endMs - shiftMs, currentTimeMillis,
            settingsFlow.value.catchupFormat, sourceCatchupTemplates.value[channel.sourceId]
        ) ?: return false
        monitor.playCatchup(channel, url, program.title, urlBuilder.streamType(url))
        catchupState.value = CatchupState(channel, program, offsetMs.coerceAtLeast(0L))
        database.addToRecent(channel.id)
        rs7.a(this).launch {
            watchHistory.startProgram(channel, program)
        }
        return true
    }

    fun reloadChannel(channelId: String) {
        database.addToRecent(channelId)
        val fav = visibleChannels.value.firstOrNull { it.id == channelId }
        if (fav != null) {
            database.requestEpg(listOf(fav))
        }
    }

    fun resetFilters() {
        database.resetFilters()
    }

    fun resolveValueOverride(nv: ValueOverride): OverrideValue? {
        val key = valueOverrides.value[nv.key()]
        val verified = OverrideValue.fromName(key)
        // An unknown or missing stored name yields the override's default.
        return verified ?: nv.defaultValue
    }

    fun updateRowProgress(rowId: Long, rowProgress: Long) {
        database.updateRowProgress(rowId, rowProgress)
    }

    fun resolveAddonStream(channel: Channel) {
        // Clears the channel's failure mark so it is tried again.
        if (preferences.failedChannels.value.containsKey(channel.id))
            preferences.failedChannels.value = preferences.failedChannels.value - channel.id
        val isAddonStream = channel.url.startsWith("openstrm-addon://") ||
                database.isAddonSource(channel.sourceId)
        if (!isAddonStream) {
            openChannel(channel)
            return
        }
        // A blank addonId falls back to the URL with the addon scheme removed.
        val remoteId = channel.addonId?.takeIf { !it.isBlank() }
            ?: channel.url.removePrefix("openstrm-addon://")
        val isAlreadyFull = channel.url.startsWith("openstrm-addon://")
        val fullCustomId = if (isAlreadyFull) {
            channel
        } else {
            // Non-addon URLs of an addon source get the scheme form, with the id URI-encoded.
            channel.copy(url = "openstrm-addon://" + Uri.encode(remoteId))
        }
        rs7.a(this).launch {
            val streams = analytics.resolveStreams(fullCustomId)
            // With no streams, nothing is played and catchup state is kept.
            if (streams.isEmpty()) return@launch
            val indexed = l90.W(streams, 1).map { stream ->
                val episodeLabel = stream.name ?: ""
                val quality = resolveStreamUrl(stream)
                val inputstrDrm = stream.headers
                val clearkeyDrm = stream.clearKey?.let { keyId ->
                    DrmConfig("clearkey", keyId, format = "mpd")
                }
                StreamSource(episodeLabel, quality, inputstrDrm, clearkeyDrm)
            }
            // Replaces any earlier stream list for this channel id.
            nameMap.value = nameMap.value + (fullCustomId.id to indexed)
            // Live addon playback ends catchup mode.
            catchupState.value = null
            monitor.play(fullCustomId)
            markRead(fullCustomId)
        }
    }

    fun syncCatchupProgram() {
        val state = catchupState.value ?: return
        val position = currentPositionMs() ?: return
        rs7.a(this).launch {
            watchHistory.updateProgress(state.channel, state.program, position)
        }
        val absoluteMs = state.program.startMs + position
        val programs = programsByChannel.value[state.channel.id] ?: emptyList()
        val player = monitor.player
        // Playback state 4: the stream has ended
        if (player != null && player.K() == 4) {
            val program = programs.firstOrNull { absoluteMs >= it.startMs && absoluteMs < it.endMs }
            // No restart when there is no program at that point or the point is within the last
            // minute; the archive may not reach that far yet.
            if (program == null || absoluteMs >= System.currentTimeMillis() - 60000L) {
                return
            }
            // Restarts the archive at the same absolute point, as an offset into the program that
            // covers it.
            commitItem(state.channel, program, absoluteMs - program.startMs)
            return
        }
        if (absoluteMs >= state.program.endMs) {
            val next = programs.firstOrNull { absoluteMs >= it.startMs && absoluteMs < it.endMs }
                ?: programs.firstOrNull { it.startMs >= state.program.endMs }
                ?: return
            // The lookup landed on the same program again, so the state stays as it is.
            if (next.startMs == state.program.startMs) {
                return
            }
            catchupState.value = CatchupState(
                state.channel, next, state.program.startMs + state.offsetMs - next.startMs
            )
            monitor.updateTitle(next.title)
        }
    }

    fun lastChannel(): Channel? = findChannel(playerPreferences.value.lastChannelId)

    fun refreshChannels() {
        database.refreshChannels()
    }

    fun onVideoHeightChanged(channelId: String, height: Int) {
        val quality = when {
            // Thresholds sit below the usual 2160, 1080 and 720 line heights. A height of 0 or
            // less records nothing.
            height >= 1800 -> "4K"
            height >= 1000 -> "FHD"
            height >= 700 -> "HD"
            height <= 0 -> return
            else -> "SD"
        }
        // Stored only when the label changes, so repeated size events don't write again.
        if (playerPreferences.value.qualityByChannel[channelId] != quality) {
            rs7.a(this).launch {
                repository.setQuality(channelId, quality)
            }
        }
    }

    fun removeEntry(id: String) {
        rs7.a(this).launch {
            repository.remove(id)
        }
    }

    fun setCurrentChannel(channel: Channel) {
        // The search pseudo-group is never stored as the last group; the active group is used
        // instead.
        val group = preferences.selectedGroup.value?.takeIf { it != "__search__" }
            ?: channelListState.value.activeGroupId
        rs7.a(this).launch {
            repository.setLastChannel(channel.id)
            repository.setLastGroup(group)
            watchHistory.startChannel(channel)
            // Only one watchChannel job runs; the previous one is cancelled first.
            loadJob?.cancel()
            loadJob = rs7.a(this@PlayerController).launch {
                watchChannel()
            }
        }
    }
}
