package unnamed

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CandidateProvider : ViewModel() {
    private var currentText: String
    private var currentJob: Job?
    private val channelSource: ChannelSource
    private val cstForSep: ChannelOverrides
    private val playback: LiveTvPlayback
    private val preferencesDataStore: ChannelLoader
    private val channelStore: LiveTvChannelStore
    private val jDb: WatchNextUpdater
    private val settingsFlow: StateFlow<LiveTvSettings>
    private val channelListFlow: StateFlow<ChannelList>
    val channelItems: StateFlow<List<GroupItem?>?>
    private val currentIndex: StateFlow<Int>
    private val categoryNames: StateFlow<List<String>>
    private val cacheStore: CacheStore
    private val epgCache: MutableStateFlow<Map<String, Int>>
    private val currentProgram: StateFlow<EpgItem?>
    private val positionIndex: MutableStateFlow<Map<String, Int>>
    private val loadError: StateFlow<Throwable?>
    private val cachedStreams: StateFlow<List<GroupItem>>
    val cachedListings: StateFlow<Boolean>
    val groupedLiveTv: StateFlow<List<GroupItem?>>
    private val itemsById: MutableStateFlow<Map<String, GroupItem?>>
    val dataStore: StateFlow<List<String>>
    val localChannels: StateFlow<String?>
    private val sleepTimerState: MutableStateFlow<PlaybackInfo?>
    private val liveStreamDetails: StateFlow<Int?>
    private val androidId: StateFlow<Long>
    private val selectedIds: StateFlow<Set<String?>?>

    /**
     * Seek to the given position (in milliseconds).
     * Seeks in place on the player when the target lies within its loaded duration;
     * otherwise restarts playback of the item at the target position.
     */
    fun seekTo(position: Long) {
        val info = sleepTimerState.value ?: return
        val now = System.currentTimeMillis()
        // Clamp: can't seek before the program start, past its end or closer than 15 s to now
        val targetMillis = position.coerceIn(
            0L,
            (Math.min(info.program.end, now - 15000L) - info.program.start).coerceAtLeast(0L)
        )

        val mediaPlayer = playback.currentPlayer
        // Player positions are offset from the program start, e.g. target 600000 with startOffset
        // 120000 seeks the player to 480000.
        val targetPlayerMs = targetMillis - info.startOffset
        // -9223372036854775807L marks an unknown duration
        if (mediaPlayer != null && mediaPlayer.isPlaying
                && mediaPlayer.duration != -9223372036854775807L
                && targetPlayerMs >= 0L && targetPlayerMs <= mediaPlayer.duration) {
            mediaPlayer.seekTo(targetPlayerMs)
            return
        }
        commitItem(info.item, info.program, targetMillis)
    }

    fun buildTitle(info: StreamInfo): String {
        // Label from the first description line tagged with the label emoji
        val tag = info.description
            ?.lineSequence()
            ?.map { trimQuery(it) }
            ?.firstOrNull { it.startsWith("\ud83c\udff7") }
            ?.removePrefix("\ud83c\udff7\ufe0f")
            ?.removePrefix("\ud83c\udff7")
            ?.trim()
        // An unparseable URL gives a null host and falls through to "Stream".
        val host = info.url?.let { url ->
            runCatching { Uri.parse(url).host }.getOrNull()?.removePrefix("www.")
        }
        val quality = Regex("(?i)\\b(4k|2160p|1440p|1080p|720p|576p|480p|360p)\\b")
            .find(listOfNotNull(info.name, info.description).joinToString(" "))
            ?.value
        // Priority is tag, then the name unless it is "Auto", then host, then "Stream".
        val label = tag?.takeIf { !it.isBlank() }
            ?: info.name?.takeIf { !it.isBlank() && it != "Auto" }
            ?: host
            ?: "Stream"
        // distinct drops the quality when it equals the label. E.g. "example.com" with "720p"
        // gives "example.com · 720p".
        val title = listOfNotNull(label, quality).distinct().joinToString(" \u00b7 ")
        return if (!title.isBlank()) title else "Stream"
    }

    /** Update the currently playing title */
    fun setCurrentTitle(title: String) {
        preferencesDataStore.currentTitle.value = title
    }

    suspend fun findStreams(query: String, limit: Int): List<GroupItem> {
        val trimmed = query.trim()
        if (trimmed.length < 2 || limit <= 0) return emptyList()
        val catalog = channelListFlow.value
        val currentSettings = settingsFlow.value
        // A later write with the same id replaces the item but keeps its first position.
        val resultMap = LinkedHashMap<String, GroupItem>() // id -> item, preserves order
        // Search the channel source directly
        channelSource.search(trimmed, limit * 2)
            .forEach { resultMap[it.id] = it }

        // Find matching channel ids by name
        val matchingNameIds = catalog.channelNames
            .filterValues { name -> name.contains(trimmed, ignoreCase = true) }
            .keys.take(limit * 2)

        // Find matching numbers (only parsed)
        val matchingNumberIds = trimmed.toIntOrNull()
            ?.let { num -> catalog.channelNumbers.filterValues { number -> number == num }.keys.take(limit * 2) }
            ?: emptyList()

        // Load the matched items, if any
        if (matchingNameIds.isNotEmpty() || matchingNumberIds.isNotEmpty()) {
            // An id can match both by name and by number.
            channelSource.loadIds((matchingNameIds + matchingNumberIds).distinct())
                .forEach { resultMap[it.id] = it }
        }

        val allChannels = filterByCatalog(resultMap.values.toList(), catalog, currentSettings)
            .filter { !isExcludedTrack(it, catalog, currentSettings) }
        // Truncate only after filtering and settings, so up to limit results survive.
        return applySettings(allChannels, currentSettings).take(limit)
    }

    fun filterByCatalog(list: List<GroupItem>, catalog: ChannelList, settings: LiveTvSettings): List<GroupItem> {
        return ChannelFilter.filter(list, channelSource.channels().value, catalog, settings)
    }

    fun saveHistory(id: String, selectedStream: GroupItem): Job {
        return viewModelScope.launch { cstForSep.saveHistory(id, selectedStream.id) }
    }

    suspend fun resolveSelected(): GroupItem? {
        // Only attempted once
        if (preferencesDataStore.restoreAttempted) return null
        // Set before any check, so even a null result is never retried.
        preferencesDataStore.restoreAttempted = true
        val currentSettings = cstForSep.loadSettings()
        if (!currentSettings.resumeLastChannel) return null
        val videoId = cstForSep.catalogFlow().first().lastChannelId ?: return null
        val lastChannel = cstForSep.loadLastChannel()
        if (lastChannel != null && lastChannel.id == videoId) return lastChannel
        // Waits up to 15 s for the first non-empty channel list and gives null on timeout.
        val channels = withTimeoutOrNull(15000L) {
            channelSource.channels().first { it.isNotEmpty() }
        } ?: return null
        val channel = channels.firstOrNull { it.id == videoId } ?: return null
        // Prefer the cached copy of the channel when there is one.
        return cachedStreams.value.firstOrNull { it.id == channel.id } ?: channel
    }

    fun reportStream(item: GroupItem, url: String, referer: String): Job {
        return viewModelScope.launch {
            cstForSep.reportStream(item.id, StreamKey(url, referer))
            setReadyStatic(this@CandidateProvider, true)
        }
    }

    suspend fun awaitStreams(): Boolean? {
        // Gives true once listings are cached and null on timeout, never false.
        return withTimeoutOrNull(10000L) {
            cachedListings.first { it }
        }
    }

    fun updateProgress(item: GroupItem, progress: Int?): Job {
        return viewModelScope.launch {
            val currProgress = channelSource.channels().value.find { it.id == item.id }?.progress
            // Sends null when the progress equals the stored one.
            cstForSep.updateProgress(item.id, progress?.takeIf { it != currProgress })
        }
    }

    fun selectStream(item: GroupItem, index: Int) {
        val list = lookupList(item.id)
        // Valid indices are 0..list.size: 0 is the channel's own stream and i selects list[i - 1].
        // Negative values become 0.
        val clampedIndex = index.coerceIn(0, list.size)
        // Remember the chosen stream index per channel
        preferencesDataStore.streamIndices.value =
            preferencesDataStore.streamIndices.value + (item.id to clampedIndex)
        if (clampedIndex == 0) {
            // Index 0 is the channel's own stream
            if (item.stream.startsWith("openstrm-addon://")) {
                selectAddonStream(item)
            } else {
                removeTrack(item)
            }
        } else {
            val selected = list[clampedIndex - 1]
            removeTrack(
                item.copy(
                    stream = selected.stream,
                    headers = selected.headers,
                    drm = selected.drm ?: item.drm
                )
            )
        }
    }

}
