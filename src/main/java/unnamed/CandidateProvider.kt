package unnamed

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * ViewModel for the live TV feature.
 *
 * Combines channel data, user preferences, and custom lists to produce a [UiState]
 * that drives the live TV screen.
 */
@HiltViewModel
class CandidateProvider @Inject constructor(
    private val channelSource: ChannelSource,
    internal val repository: ChannelOverrides,
    private val channelStore: LiveTvChannelStore,
    val monitor: LiveTvPlayback,
    private val streamResolver: AddonStreamResolver,
    private val catchupResumeStore: CatchupResumeStore,
    private val watchNextUpdater: WatchNextUpdater,
    private val favoritesRowSync: FavoritesRowSync,
    private val playlistRowSync: PlaylistRowSync,
) : ViewModel() {

    /** The guide's session state, which lives as long as this view model. */
    private val channelLoader = ChannelLoader()
    @Volatile
    private var activeLoad: ZapWindow? = null

    private var job: Job? = null
    private var refreshJob: Job? = null

    val settingsFlow: StateFlow<LiveTvSettings> =
        repository.liveTvSettingsFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, LiveTvSettings())

    val filterFlow: StateFlow<ChannelList> =
        repository.observeChannelList()
            .stateIn(viewModelScope, SharingStarted.Eagerly, ChannelList())

    private val _currentTime = MutableStateFlow(System.currentTimeMillis())
    val currentTime: StateFlow<Long> = _currentTime

    private val searchQuery = MutableStateFlow("")

    /** The group the guide shows; null until the stored one is read. */
    val selectedGroup = MutableStateFlow<String?>(null)

    /** Guide programmes by channel id. */
    val channelPrograms: StateFlow<Map<String, List<EpgItem>>> = channelSource.programs

    val allChannels = channelStore.channels

    /**
     * One Unit per playlist sync that finishes without error after the guide opened; the sync
     * state at subscription is the last one before it and is skipped.
     */
    val channelsUpdated: Flow<Unit> = channelSource.statusFlow
        .drop(1)
        .filterNotNull()
        .filter { !it.running && it.error == null }
        .distinctUntilChangedBy { it.finishedAt }
        .map { }

    /** Where a catch-up programme was left, so playing it again resumes there. */
    private val catchupResume = catchupResumeStore.resumeFlow.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The catch-up programme that plays, or null while the channel plays live. */
    val catchupState = MutableStateFlow<CatchupState?>(null)

    val uiState: StateFlow<UiState> =
        combine(
            combine(allChannels, filterFlow, settingsFlow) { channels, filter, currentSettings ->
                Triple(channels, filter, currentSettings)
            },
            selectedGroup,
            searchQuery,
        ) { (channels, filter, currentSettings), category, query ->
            buildUiState(channels, filter, currentSettings, category, query, false)
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.Eagerly, UiState())

    init {
        viewModelScope.launch {
            // Keeps the programme guide built around now for the channels as they stand. The
            // channel list's first emission below builds it at start, so the loop waits first.
            while (true) {
                // The loop lives as long as viewModelScope, so the clock and the programme window
                // move forward every 30 seconds until the view model is cleared.
                delay(30000L)
                _currentTime.value = System.currentTimeMillis()
                programsCoroutine(channelSource, settingsFlow.value, allChannels.value)
            }
        }

        viewModelScope.launch {
            // The guide that the app loads at start may come after the first channel list.
            channelSource.completable().await()
            programsCoroutine(channelSource, settingsFlow.value, allChannels.value)
        }

        viewModelScope.launch {
            // Each channel list also rebuilds the guide, so a sync shows its programmes without
            // waiting for the next 30-second tick.
            allChannels.collect {
                _currentTime.value = System.currentTimeMillis()
                programsCoroutine(channelSource, settingsFlow.value, it)
            }
        }

        viewModelScope.launch {
            // Only a change of the playing channel passes the filter, and collectLatest cancels
            // an unfinished updateZapWindow when a newer one arrives.
            // Nothing plays before the first tune, and no window is loaded for it.
            combine(uiState, monitor.currentChannel.filterNotNull(), combineStateWithKey)
                .distinctUntilChanged { old, new -> old.second == new.second }
                .collectLatest { handleStatePair(this@CandidateProvider, it) }
        }

        viewModelScope.launch {
            // A home-screen card's open request tunes its channel or plays its programme. It waits
            // for the channels, which an app started from a card has not loaded yet.
            allChannels.first { it.isNotEmpty() }
            TvPlaybackUtils.PendingRequestHolder.pendingRequestFlow.collect(ResultCollector(this@CandidateProvider))
        }

        viewModelScope.launch {
            // Each new revision of the shared refresh state brings the playing channel up to date.
            RefreshState.revisionFlow.collect(RefreshCollector(this@CandidateProvider))
        }

        viewModelScope.launch {
            val filter = repository.observeChannelList().first()
            // The group is seeded only when nothing is selected yet, and only after the stored
            // filter has emitted once.
            if (selectedGroup.value == null) {
                val currentSettings = repository.liveTvSettingsFlow.first()
                selectedGroup.value =
                    if (currentSettings.rememberLastGroup) filter.lastGroup else null
            }
        }
    }


    @Volatile
    private var lastChannelChanged: Boolean = false

































    /**
     * Channels with an explicit order for [group] come first; the remaining
     * channels follow, sorted by the current settings.
     */
    private fun orderedGroupItems(
        overrides: ChannelList,
        settings: LiveTvSettings,
        group: String,
        channels: List<Channel>,
    ): List<Channel> {
        // Without an explicit order for this group, every channel is sorted by the settings alone.
        val order = overrides.groupOrder[group] ?: return applySettings(channels, settings)
        val byId = channels.associateBy { it.id }
        // Ids in the saved order that match no current channel are dropped. For example, order [b,
        // x, a] with channels [a, b, c] gives [b, a].
        val ordered = order.mapNotNull { byId[it] }
        val orderedIds = ordered.mapTo(HashSet()) { it.id }
        // Channels already placed by the explicit order are excluded here so none appears twice;
        // with the example above, rest is [c].
        val rest = channels.filter { it.id !in orderedIds }
        return ordered + applySettings(rest, settings)
    }

    fun refreshChannels() {
        channelSource.refreshAll()
    }

    /**
     * Stores [item] as the last played channel.
     */
    fun startFetchItem(item: Channel): Job {
        return viewModelScope.launch {
            repository.saveLastChannel(item.id)
            // Set only after the save has returned, so the flag never precedes the stored id.
            lastChannelChanged = true
        }
    }

    suspend fun findItemByKey(): Channel? {
        val state = repository.liveTvSettingsFlow.first()
        // Both settings must be enabled; otherwise no channel is restored. The store keeps no
        // remember-last-channel setting, so it stands at its default, on.
        if (!state.autoPlayLastChannel) {
            return null
        }
        val overridesSource = repository.observeChannelList()
        val currentOverrides = overridesSource.first()
        val lastChannelId = currentOverrides.lastChannelId
        if (lastChannelId == null) return null
        // Prefer a direct lookup and fall back to the live channel list.
        val direct = allChannels.value.firstOrNull { it.id == lastChannelId }
        if (direct != null) {
            // Accepted only when the returned channel carries the requested id.
            val directFiltered = direct.takeIf { it.id == lastChannelId }
            if (directFiltered != null) return directFiltered
        }

        // Waits up to 15 seconds for a channel list containing the id. On timeout the block yields
        // null, which becomes an empty list, so the result is null.
        val streams = withTimeoutOrNull(15000L) {
            allChannels.first { channels -> channels.any { it.id == lastChannelId } }
        }.orEmpty().asSequence().filter { it.id == lastChannelId }.firstOrNull()

        return streams
    }

    /**
     * Saves a manual channel order, switching the sort mode to "custom" first
     * when another mode is active.
     */
    fun saveCustomOrder(ids: List<String>) {
        // The sort-mode switch runs in its own coroutine and happens even when ids is empty.
        if (settingsFlow.value.channelSort != ChannelSort.CUSTOM) {
            viewModelScope.launch {
                repository.applyUpdate { it.copy(channelSort = ChannelSort.CUSTOM) }
            }
        }
        // An empty list stores no order.
        if (ids.isEmpty()) {
            return
        }
        viewModelScope.launch {
            repository.updateList(uiState.value.selectedGroup, ids)
        }
    }

    /** Commits the order the user gave the channels of group [id] in reorder mode. */
    fun commitOrder(id: String, items: List<String>): Job {
        return viewModelScope.launch {
            updateListByKey(id, this@CandidateProvider, items)
        }
    }

    /** Commits the favourites edit: of [ks], the channels in [channels] are the favourites. */
    fun commitFavourites(ks: List<Channel>, channels: Set<String>): Job {
        return viewModelScope.launch {
            repository.setFavorites(ks.map { it.id }, channels)
        }
    }

    companion object {

        /**
         * Channels of [group] plus the channels added to it by the overrides,
         * without duplicates.
         */
        private fun groupItemsWithAdditions(
            channels: List<Channel>,
            overrides: ChannelList,
            channelsById: Map<String, Channel>,
            group: String,
        ): List<Channel> {
            // Additions are appended after the group's own channels. Ids already in the group or
            // unknown in channelsById are skipped.
            val inGroup = channels.filter { it.groupId == group }
            val inGroupIds = inGroup.mapTo(HashSet()) { it.id }
            val additions = overrides.groupMembers[group] ?: emptyList()
            val added = additions.mapNotNull { channelsById[it] }
            return inGroup + added.filter { it.id !in inGroupIds }
        }

        private fun categoryOrderIndex(order: Map<String, Int>, entry: IndexedValue<ChannelGroup>): Comparable<*> {
            // Categories missing from the order map sort after every ordered one.
            return order[entry.value.id] ?: Int.MAX_VALUE
        }

        private fun trimmed(value: String): String {
            return value.trim()
        }

        private fun lowercaseName(category: ChannelGroup): Comparable<*> {
            // Locale.ROOT keeps the comparison independent of the device locale, such as Turkish
            // dotted and dotless i.
            return category.name.lowercase(Locale.ROOT)
        }

        /**
         * Categories without a source sort first; with a custom order the
         * source's position decides, otherwise all others rank equally.
         */
        private fun sourceOrderIndex(
            settings: LiveTvSettings,
            order: HashMap<String, Int>,
            category: ChannelGroup,
        ): Comparable<*> {
            // Categories without a source rank -1, ahead of every sourced one. Sources missing
            // from a custom order rank last with Int.MAX_VALUE.
            category.searchGroupTitle ?: return -1
            // No custom source order is kept, so every sourced group ranks the same.
            return 0
        }

        private fun indexOf(entry: IndexedValue<ChannelGroup>): Comparable<*> {
            return entry.index
        }
    }


    /**
     * Seek to the given position (in milliseconds).
     * Seeks in place on the player when the target lies within its loaded duration;
     * otherwise restarts playback of the item at the target position.
     */
    fun seekTo(position: Long) {
        val info = catchupState.value ?: return
        val now = System.currentTimeMillis()
        // Clamp: can't seek before the program start, past its end or closer than 15 s to now
        val targetMillis = position.coerceIn(
            0L,
            (Math.min(info.program.endMs, now - 15000L) - info.program.startMs).coerceAtLeast(0L)
        )

        val mediaPlayer = monitor.player
        // Player positions are offset from the program start, e.g. target 600000 with startOffset
        // 120000 seeks the player to 480000.
        val targetPlayerMs = targetMillis - info.offsetMs
        if (mediaPlayer != null
                && mediaPlayer.duration != C.TIME_UNSET
                && targetPlayerMs >= 0L && targetPlayerMs <= mediaPlayer.duration) {
            mediaPlayer.seekTo(targetPlayerMs)
            return
        }
        playFromArchive(info.channel, info.program, targetMillis)
    }

    fun buildTitle(info: StreamInfo): String {
        // Label from the first description line tagged with the label emoji
        val tag = info.description
            ?.lineSequence()
            ?.map { trimmed(it) }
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
        channelLoader.currentTitle.value = title
    }

    suspend fun findStreams(query: String, limit: Int): List<Channel> {
        val trimmed = query.trim()
        if (trimmed.length < 2 || limit <= 0) return emptyList()
        val catalog = filterFlow.value
        val currentSettings = settingsFlow.value
        // A later write with the same id replaces the item but keeps its first position.
        val resultMap = LinkedHashMap<String, Channel>() // id -> item, preserves order
        // Search the channel source directly
        channelSource.search(trimmed, limit * 2)
            .forEach { resultMap[it.id] = it }

        // Find matching channel ids by name
        val matchingNameIds = catalog.names
            .filterValues { name -> name.contains(trimmed, ignoreCase = true) }
            .keys.take(limit * 2)

        // Find matching numbers (only parsed)
        val matchingNumberIds = trimmed.toIntOrNull()
            ?.let { num -> catalog.numbers.filterValues { number -> number == num }.keys.take(limit * 2) }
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

    fun filterByCatalog(list: List<Channel>, catalog: ChannelList, settings: LiveTvSettings): List<Channel> {
        return ChannelOverrideApplier.apply(list, channelSource.observeChannels().value, catalog, settings)
    }

    fun saveHistory(id: String, selectedStream: Channel): Job {
        return viewModelScope.launch { repository.saveHistory(id, selectedStream.id) }
    }

    suspend fun resolveSelected(): Channel? {
        // Only attempted once
        if (channelLoader.restoreAttempted) return null
        // Set before any check, so even a null result is never retried.
        channelLoader.restoreAttempted = true
        val currentSettings = repository.loadSettings()
        if (!currentSettings.autoPlayLastChannel) return null
        val videoId = repository.observeChannelList().first().lastChannelId ?: return null
        val lastChannel = allChannels.value.firstOrNull { it.id == videoId }
        if (lastChannel != null && lastChannel.id == videoId) return lastChannel
        // Waits up to 15 s for the first non-empty channel list and gives null on timeout.
        val channels = withTimeoutOrNull(15000L) {
            channelSource.observeChannels().first { it.isNotEmpty() }
        } ?: return null
        val channel = channels.firstOrNull { it.id == videoId } ?: return null
        // Prefer the cached copy of the channel when there is one.
        return allChannels.value.firstOrNull { it.id == channel.id } ?: channel
    }

    suspend fun awaitStreams(): UiState? {
        // Gives the state once it lists channels, and null on timeout.
        return withTimeoutOrNull(10000L) {
            uiState.first { it.allChannels.isNotEmpty() }
        }
    }

    /** Renumbers [item] to [progress]; null, or the channel's own number, drops the renumbering. */
    fun updateProgress(item: Channel, progress: Int?): Job {
        return viewModelScope.launch {
            val currProgress = channelSource.observeChannels().value.find { it.id == item.id }?.number
            // Sends null, which drops the override, when the number equals the channel's own.
            repository.setChannelNumber(item.id, progress?.takeIf { it != currProgress })
        }
    }

    fun selectStream(item: Channel, index: Int) {
        val list = nameMap.value[item.id].orEmpty()
        // Valid indices are 0..list.size: 0 is the channel's own stream and i selects list[i - 1].
        // Negative values become 0.
        val clampedIndex = index.coerceIn(0, list.size)
        // Remember the chosen stream index per channel
        channelLoader.streamIndices.value =
            channelLoader.streamIndices.value + (item.id to clampedIndex)
        if (clampedIndex == 0) {
            // Index 0 is the channel's own stream
            if (item.url.startsWith("openstrm-addon://")) {
                resolveAddonStream(item)
            } else {
                playLive(item)
            }
        } else {
            val selected = list[clampedIndex - 1]
            playLive(
                item.copy(
                    url = selected.url,
                    headers = selected.headers,
                    drm = selected.drm ?: item.drm
                )
            )
        }
    }


    private var channelFilter: ChannelList? = null
    private var channels: List<Channel>? = null
    private var includeHidden: Boolean = false
    private var lastQuery: String? = null
    private var lastGroupId: String? = null
    private var settings: LiveTvSettings? = null
    private var cachedUiState: UiState? = null

    /** The user's key overrides, by "scope:kind". */
    private val valueOverrides: StateFlow<Map<String, String>> =
        repository.observeOverrides().stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Clears [catchupState], hands [channel] to the monitor and clears catch-up state in the background. */
    fun stopChannel(channel: Channel) {
        // Playback info is cleared before the monitor is handed the new channel.
        catchupState.value = null
        monitor.tuneChannel(channel)
        viewModelScope.launch {
            watchNextUpdater.clearCatchUp()
        }
    }

    /** The channel list state flow. */
    fun channelListState(): StateFlow<ChannelList> = filterFlow

    /** Imports the playlist [playlistName] again: downloaded anew on [refresh], else read from the store. */
    fun loadPlaylist(playlistName: String, refresh: Boolean) = viewModelScope.launch {
        if (refresh) channelSource.refreshSource(playlistName) else channelSource.reload()
    }

    /**
     * Derives [UiState] from the live-TV inputs.
     * Returns the cached state if the inputs match the previous call.
     */
    @Synchronized
    fun buildUiState(
        channels: List<Channel>,
        channelList: ChannelList,
        settings: LiveTvSettings,
        groupId: String?,
        searchText: String,
        includeHidden: Boolean
    ): UiState {
        // Cache hit only when channels is the same list instance (reference check) and every other
        // input is equal. Before the first call cachedUiState is null, so takeIf yields null and the
        // state is built.
        return cachedUiState.takeIf { this.channels === channels && this.channelFilter == channelList && this.settings == settings && this.lastGroupId == groupId && this.lastQuery == searchText && this.includeHidden == includeHidden } ?: try {
            // ── 1. Exclude individually-hidden channels and excluded groups ────────
            val visible = channels.filter { item ->
                item.id !in channelList.hidden && item.groupId !in channelList.hiddenGroups
            }

            // ── 2. Build the active-filter set ─────────────────────────────────────
            // One channel per group is checked against the matcher.
            val groupRepresentatives = visible.distinctBy { it.groupId }
            // Channels of matched groups are dropped from unassigned, and selecting a matched
            // group shows no channels (see below).
            val groupIds = groupRepresentatives.filter { item ->
                ChannelMatcher.matches(item.groupId, item.groupTitle, settings)
            }.map { it.groupId }
                .toSet()
                .toMutableSet()
            // Also check user-defined custom lists
            channelList.customLists.forEach {
                if (ChannelMatcher.matches(
                        it.id,
                        it.name,
                        settings
                    )
                ) {
                    groupIds.add(it.id)
                }
            }

            // ── 4. Channels not covered by any active filter ────────────────────────
            val unassigned = visible.filter { it.groupId !in groupIds }

            // ── 5. Fast lookup by id ────────────────────────────────────────────────
            val byId = unassigned.associateBy { it.id }

            // ── 6. Named special rows ───────────────────────────────────────────────
            val favouriteItems = channelList.favorites.distinct().mapNotNull { byId[it] }
            // distinct keeps the first position of each id. Ids not among unassigned channels are
            // dropped.
            val recentItems = channelList.recent.distinct().mapNotNull { byId[it] }

            val groups = mutableListOf<ChannelGroup>()
            // Search is always the first row, with a count of 0.
            groups.add(ChannelGroup("__search__", "Search", 0, isSpecial = true))
            if (settings.showFavoritesGroup) groups.add(
                ChannelGroup(
                    "__fav__",
                    "Favorites",
                    favouriteItems.size,
                    isSpecial = true
                )
            )
            if (settings.showRecentGroup) groups.add(
                ChannelGroup(
                    "__recent__",
                    "Recently watched",
                    recentItems.size,
                    isSpecial = true
                )
            )
            if (settings.showAllChannelsGroup) groups.add(
                ChannelGroup(
                    "__all__",
                    "All channels",
                    unassigned.size,
                    isSpecial = true
                )
            )
            val groupItems = mutableListOf<ChannelGroup>()

            // Lists named in hiddenGroups get no row. Member counts only include channels
            // present in byId, and null members count as 0.
            val activeById = channelList.customLists.filter { it.id !in channelList.hiddenGroups }
                .map {
                    ChannelGroup(
                        id = it.id,
                        name = it.name,
                        count = it.members?.count { memberId -> memberId in byId }
                            ?: 0, // Use byId for count
                        isSelected = it.id in groupIds
                    )
                }
            groupItems += activeById

            // ── 8. Provider-real groups ──────────────────────────────────────────────
            // Single-pass groupBy; track group name and channel count, plus the first tag per group.
            val groupMap = mutableMapOf<String, Pair<String, Int>>()
            val groupTitleKey = mutableMapOf<String, String>()
            for (item in visible) {
                val existing = groupMap[item.groupId]
                // Counts visible channels, including those in matcher-caught groups. The name
                // comes from the group's first channel.
                groupMap[item.groupId] =
                    (existing?.first ?: item.groupTitle) to ((existing?.second ?: 0) + 1)
                // The search title key is the tag of the group's first visible channel.
                groupTitleKey.putIfAbsent(item.groupId, item.sourceName)
            }
            val groupMembers = channelList.groupMembers
            val realGroups = groupMap.map { (gid, entry) ->
                val (name, count) = entry
                val cids = groupMembers[gid] ?: emptyList()
                // Adds ids listed under gid in groupMembers whose unassigned channel belongs to
                // another group. Example: 4 visible channels in "a" plus 2 listed ids from group
                // "b" gives a count of 6.
                val catchupCount =
                    cids.count { cid -> byId[cid]?.let { it.groupId != gid } == true }
                val totalCount = count + catchupCount
                ChannelGroup(
                    gid,
                    name,
                    totalCount,
                    isSpecial = false,
                    searchGroupTitle = groupTitleKey[gid],
                    isSelected = gid in groupIds
                )
            }
            groupItems += realGroups

            // ── Sort dynamic tab groups according to settings ───────────────────────
            val playlistIndex = channelList.groupRowOrder.withIndex().associate { it.value to it.index }
            // tagOrder: unique tags in order of first appearance among the visible channels
            val tagOrder =
                visible.fold(HashMap<String, Int>()) { m, ch -> m.putIfAbsent(ch.sourceName, m.size); m }
            // "playlist" keeps insertion order: custom lists first, then real groups in
            // first-appearance order among visible channels.
            val sortedGroups = when (settings.groupSort) {
                "name" -> groupItems.sortedWith(compareBy<ChannelGroup> { sourceOrderIndex(settings, tagOrder, it) }.thenBy { lowercaseName(it) })
                "playlist" -> groupItems
                else -> groupItems.withIndex()
                    .sortedWith(compareBy({ categoryOrderIndex(playlistIndex, it) }, { indexOf(it) }))
                    .map { it.value }
            }
            groups += sortedGroups

            // ── 9. Clamped selected group ────────────────────────────────────────────
            val firstGroupId = when {
                settings.showAllChannelsGroup -> "__all__"
                sortedGroups.isNotEmpty() -> sortedGroups.first().id
                settings.showFavoritesGroup -> "__fav__"
                else -> "__all__"
            }
            // A groupId that matches no row falls back to firstGroupId. "__search__" is always a
            // row, so it is always accepted.
            val selectedGroup = if (groupId != null && groups.any { it.id == groupId })
                groupId else firstGroupId

            // ── 10. activeChannels ───────────────────────────────────────────────────
            var activeChans = when {
                // A "__all__" selection with the row hidden falls through to the later branches.
                selectedGroup == "__all__" && settings.showAllChannelsGroup ->
                    orderedGroupItems(
                        channelList,
                        settings,
                        "__all__",
                        unassigned
                    )
                selectedGroup == "__fav__" -> applySettings(favouriteItems, settings)
                // Recent channels keep their stored order and skip applySettings, unlike
                // favourites.
                selectedGroup == "__recent__" -> recentItems
                selectedGroup == "__search__" -> {
                    // A blank query shows nothing. Otherwise a channel matches by title, ignoring
                    // case, or when its number's text equals the whole query.
                    val query = searchText.trim()
                    if (query.isEmpty()) emptyList() else {
                        unassigned.filter {
                            it.name.contains(query, ignoreCase = true) ||
                                    it.number.toString() == query
                        }.let { applySettings(it, settings) }
                    }
                }

                selectedGroup in groupIds -> emptyList() // Groups caught by the matcher show no channels
                else -> {
                    // Custom list members missing from byId are dropped, which includes hidden,
                    // excluded or matcher-caught channels.
                    val baseChannels = if (selectedGroup.startsWith("custom:")) {
                        val cl = channelList.customLists.find { it.id == selectedGroup }
                        applySettings(
                            cl?.members?.mapNotNull { byId[it] } ?: emptyList(),
                            settings
                        )
                    } else {
                        orderedGroupItems(
                            channelList,
                            settings,
                            selectedGroup,
                            groupItemsWithAdditions(
                                channels = unassigned,
                                overrides = channelList,
                                channelsById = byId,
                                group = selectedGroup
                            )
                        )
                    }.distinctBy { it.id }
                    baseChannels
                }
            }

            // Final safety deduplication + optional sequential renumbering
            activeChans = activeChans.distinctBy { it.id }
            // Numbers become 1..n in display order. Example: 101, 205, 7 become 1, 2, 3. Search
            // results keep their own numbers.
            if (settings.sequentialNumbers && selectedGroup != "__search__") {
                activeChans = activeChans.mapIndexed { i, ch -> ch.copy(number = i + 1) }
            }

            // allChannels: unassigned channels filtered by settings
            val allChans = applySettings(unassigned, settings)

            UiState(
                groups = groups,
                selectedGroup = selectedGroup,
                activeChannels = activeChans,
                allChannels = allChans,
                includeHidden = includeHidden,
                searchText = searchText,
                groupOrder = sortedGroups.map {
                    it.id
                },
                realProviderGroups = activeById,
                firstGroupId = firstGroupId
            )
        } catch (t: Throwable) {
            Log.e("LiveTvViewModel", "Error building UiState", t)
            UiState()
        }.also {
            // The inputs are stored after both success and failure, so inputs that once threw keep
            // returning the empty UiState until one of them changes.
            this.channels = channels
            this.channelFilter = channelList
            this.settings = settings
            this.lastGroupId = groupId
            this.lastQuery = searchText
            this.includeHidden = includeHidden
            this.cachedUiState = it
        }
    }

    /**
     * Picks the group for [channel]: the stored target group if it is listed and accepts the channel,
     * otherwise null or the state's key for the channel.
     */
    suspend fun findTargetGroup(channel: Channel): String? {
        // When awaitStreams gives null, the current loading state is used instead.
        val state = awaitStreams() ?: uiState.value
        // Suspends until the repository's flow emits.
        val pos = repository.observeChannelList().first()
        val currentTarget = pos.lastGroup

        // Stored target group, if it is one of the listed groups
        if (currentTarget != null && state.groups.any { it.id == currentTarget }) {
            // The stored target wins only if it is listed and accepts the channel. Otherwise the
            // later checks decide.
            if (isTrackInList(channel, currentTarget, pos)) return currentTarget
        }

        // When the selected group already holds the channel, no group is returned.
        if (isInGroup(
                state.selectedGroup,
                channel
            )
        ) return null
        return state.keyOf(channel)
    }

    /** Forwards [volume] to the monitor's sleep timer. */
    fun setVolume(volume: Int?) = monitor.setSleepTimer(volume)

    /** Group rows for the reorder screen; special and custom groups are left out. */
    fun getVisibleChannels(): List<ChannelGroup> {
        // Built with an empty exclusion set and hidden entries included
        val st = buildUiState(
            channels = allChannels.value,
            channelList = filterFlow.value.copy(hidden = emptySet()),
            settings = settingsFlow.value,
            groupId = uiState.value.selectedGroup,
            searchText = "",
            includeHidden = true
        )
        // Only provider groups remain. Special rows and "custom:" lists are removed.
        return st.groups.filter { !it.isSpecial && !it.id.startsWith("custom:") }
    }

    /**
     * Resolve an override for a given scope and kind.
     * The scope-specific entry wins; otherwise the global entry for [kind] is used.
     */
    fun resolveOverride(scope: OverrideScope, kind: OverrideKind): ValueOverride {
        val allOverrides = valueOverrides.value
        // 1. Try specific scope
        val specificKey = "${scope.key}:${kind.key}"
        // 2. Fallback to Global
        val globalKey = "${OverrideScope.GLOBAL.key}:${kind.key}"
        // The key is "scope:kind". The global key for the same kind is used only when no
        // scope-specific entry exists.
        val value = allOverrides[specificKey] ?: allOverrides[globalKey]
        // Missing or unrecognised values resolve to NONE.
        return ValueOverride.fromKey(value) ?: ValueOverride.NONE
    }

    private var lastUiState: UiState? = null
    @Volatile
    private var zapInProgress = false
    @Volatile
    private var zapWindow: ZapWindow? = null
    private var zapJob: Job? = null
    val pathMap = MutableStateFlow<Map<String, String>>(emptyMap());
    val bindingMap = MutableStateFlow<Map<String, Any?>>(emptyMap());

    private fun applySettings(list: List<Channel>, settings: LiveTvSettings): List<Channel> {
        return when (settings.channelSort) {
            // PLAYLIST keeps the incoming order unchanged, and so does CUSTOM: orderedGroupItems
            // has already put the user's order first.
            ChannelSort.PLAYLIST, ChannelSort.CUSTOM -> list
            ChannelSort.NAME -> list.sortedWith(CaseInsensitiveNameComparator())
            ChannelSort.NUMBER -> list.sortedWith(ItemOrderComparator())
        }
    }

    /**
     * A channel is excluded by id, by whole group, or by the matcher's rules.
     */
    private fun isExcludedTrack(item: Channel, catalog: ChannelList, settings: LiveTvSettings): Boolean {
        return item.id in catalog.hidden ||
            item.groupId in catalog.hiddenGroups ||
            ChannelMatcher.isExcluded(item.groupId, item.groupTitle, settings, catalog.tagFilter)
    }

    /**
     * Special keys select by membership lists. Any other key matches the channel's own group or
     * channels added to that group in groupMembers.
     */
    private fun isTrackInList(item: Channel, selectionKey: String, catalog: ChannelList): Boolean {
        return when {
            selectionKey == "__all__" -> true
            selectionKey == "__fav__" -> item.id in catalog.favorites
            selectionKey == "__recent__" -> item.id in catalog.recent
            // Custom lists are looked up by their id and hold channel ids
            selectionKey.startsWith("custom:") ->
                catalog.customLists.firstOrNull { it.id == selectionKey }?.members?.contains(item.id) == true
            else -> item.groupId == selectionKey || item.id in catalog.groupMembers[selectionKey].orEmpty()
        }
    }

    fun saveTrackAsync(p: Channel): Job {
        return viewModelScope.launch { repository.setFavorite(p.id, true) }
    }

    /**
     * A group is empty only when it has no entries in groupOrder or groupMembers and the sort is
     * PLAYLIST. Special keys and custom lists never count as empty, and groupMembers is ignored for
     * "__all__".
     */
    fun isEmptyGroup(name: String, catalog: ChannelList, settings: LiveTvSettings): Boolean {
        if (name == "__search__" || name == "__fav__" || name == "__recent__") {
            return false
        }
        if (name.startsWith("custom:")) {
            return false
        }
        if (!catalog.groupOrder[name].isNullOrEmpty()) {
            return false
        }
        if (name != "__all__" && !catalog.groupMembers[name].isNullOrEmpty()) {
            return false
        }
        if (settings.channelSort == ChannelSort.PLAYLIST) {
            return true
        }
        return false
    }

    fun hideGroup(name: String): Job {
        return viewModelScope.launch {
            this@CandidateProvider.repository.setGroupHidden(name, true)
            // If the hidden group was selected, selection moves to the state's first group.
            if (this@CandidateProvider.selectedGroup.value == name) {
                this@CandidateProvider.selectGroup(this@CandidateProvider.uiState.value.firstGroupId)
            }
        }
    }

    fun playLive(channel: Channel) {
        // Clears the catchup session before tuning, so catchupPositionMs returns null for the live
        // channel.
        catchupState.value = null
        monitor.tuneChannel(channel)
        setCurrentChannel(channel)
    }

    /**
     * Only "__search__" and "__recent__" are not regular; favourites and custom lists count as
     * regular.
     */
    fun isRegularPlaylist(name: String): Boolean {
        if (name == "__search__") {
            return false
        }
        if (name == "__recent__") {
            return false
        }
        return true
    }

    fun reloadLibrary(): Job {
        return viewModelScope.launch {
            this@CandidateProvider.playlistRowSync.refreshRecommendations()
        }
    }

    /**
     * True only for a channel from another group that was added to this one; a channel in its own
     * group returns false.
     */
    fun isAddedToGroup(group: String, item: Channel): Boolean {
        if (item.groupId != group) {
            val added = filterFlow.value.groupMembers[group]
            if (added.orEmpty().contains(item.id)) {
                return true
            }
        }
        return false
    }

    fun markTrackAsync(item: Channel): Job {
        return viewModelScope.launch { repository.saveLastChannel(item.id) }
    }

    // Start of the catchup session plus the player's current position
    fun catchupPositionMs(): Long? {
        val session = catchupState.value ?: return null
        val player = monitor.player
        // A missing player counts as position 0 and negative positions are clamped. For example, a
        // start of 1000 with a position of -5 gives 1000.
        val positionMs = player?.currentPosition ?: 0L
        // The session starts offsetMs into its programme, so this is where it stands within it.
        return session.offsetMs + positionMs.coerceAtLeast(0L)
    }

    fun isInFilterList(name: String): Boolean {
        return filterFlow.value.tagFilter.contains(name)
    }

    fun toggleHiddenGroup(group: String) {
        val value = filterFlow.value.hiddenGroups
        viewModelScope.launch { repository.setGroupHidden(group, !value.contains(group)) }
    }

    /**
     * Falls back to the currently tuned channel, so it resolves even when that channel is absent
     * from allChannels.
     */
    fun findChannel(channelId: String?): Channel? {
        if (channelId == null) {
            return null
        }
        val found = allChannels.value.firstOrNull { it.id == channelId }
        if (found != null) {
            return found
        }
        val current = monitor.currentChannel.value
        if (current != null && current.id == channelId) {
            return current
        }
        return null
    }

    fun saveChannels(channels: List<Channel>) {
        channelSource.saveChannels(channels)
    }

    // Removes the reminder for this programme if one exists, otherwise adds it
    fun toggleReminder(channel: Channel, program: EpgItem): Job {
        return viewModelScope.launch {
            val reminders = this@CandidateProvider.filterFlow.value.reminders
            // A reminder is identified by channel id plus programme start time.
            val exists = reminders.any { it.channelId == channel.id && it.startMs == program.startMs }
            if (exists) {
                this@CandidateProvider.repository.removeReminder(channel.id, program.startMs)
            } else {
                this@CandidateProvider.repository.addReminder(
                    Reminder(channel.id, channel.name, program.title, program.startMs)
                )
            }
        }
    }

    /**
     * Channel numbers resolve in two ways. With sequentialNumbers the number is a position in the
     * loaded lists: visible items are checked first, then all items. Otherwise it is looked up
     * through catalog.numbers and then the channelSource.
     */
    suspend fun findTrackByKey(number: Int): Channel? {
        val catalog = filterFlow.value
        val settings = settingsFlow.value
        if (settings.sequentialNumbers) {
            val visible = uiState.value.activeChannels.find { it.number == number }
            if (visible == null) {
                return uiState.value.allChannels.find { it.number == number }
            } else {
                return visible
            }
        } else {
            // Values in catalog.numbers are the user's numbers, compared against the requested key.
            val channelIds = catalog.numbers.filter { it.component2().toInt() == number }.keys
            if (channelIds.isNotEmpty()) {
                val loaded = this.channelSource.channelsByIds(channelIds.toList())
                val candidates = this.filterByCatalog(loaded, catalog, settings).filterNot { this.isExcludedTrack(it, catalog, settings) }
                if (candidates.isNotEmpty()) {
                    // When several channels share the number, one in the selected group wins;
                    // otherwise the first candidate is used.
                    val match = candidates.find { this.isInGroup(this.uiState.value.selectedGroup, it) }
                    return if (match != null) match else candidates.first()
                }
            }
            val byNumber = this.channelSource.findChannelByNumber(number)
            if (byNumber == null) return null
            val filtered = this.filterByCatalog(listOf(byNumber), catalog, settings)
            val first = filtered.firstOrNull() ?: return null
            // filterByCatalog can hand back an item carrying a different number, so only an exact,
            // non-excluded match is returned.
            if (first.number == number) {
                if (!this.isExcludedTrack(first, catalog, settings)) {
                    return first
                } else {
                    return null
                }
            } else {
                return null
            }
        }
    }

    /**
     * Non-empty groups load their cover; only empty ones fall through to paged item loading.
     */
    suspend fun loadGroup(group: String, offset: Int, limit: Int): List<Channel> {
        if (!isEmptyGroup(group, filterFlow.value, settingsFlow.value)) {
            return loadFromDatabase(group)
        }
        return fetchRange(group, offset, limit)
    }

    fun matchesQuery(entry: Channel, query: String): Boolean {
        return ChannelMatcher.matchesQuery(entry.name, query, settingsFlow.value)
    }



    /**
     * Volatile so a flag set on one thread is seen by flushPending on another.
     */
    @Volatile
    var dirty: Boolean = false

    /** Channels by group, read before the database; nothing fills it yet. */
    val groupChannelCache = ChannelCache.groups

    /**
     * Loads the part of [groupId] around [anchorId]: [before] items ahead of the anchor,
     * the anchor itself and [after] items behind it.
     */
    suspend fun loadPageAround(groupId: String, anchorId: String?, before: Int, after: Int): List<Channel> {
        // Groups that aren't blocked skip paging and load whole from the channelSource.
        if (!isEmptyGroup(groupId, filterFlow.value, settingsFlow.value)) {
            return loadFromDatabase(groupId)
        }
        val position: Int? = when {
            anchorId == null -> 0
            groupId == "__all__" -> channelSource.positionInAll(anchorId)
            else -> channelSource.positionInGroup(groupId, anchorId)
        }
        // Clamped at the list start, so the window shifts rather than shrinks: position 3 with
        // before 5 gives start 0. An anchor that isn't found is treated as position 0.
        val start = ((position ?: 0) - before).coerceAtLeast(0)
        return fetchRange(groupId, start, before + after + 1)
    }

    fun applyOrderUpdate(update: (LiveTvSettings) -> LiveTvSettings) {
        viewModelScope.launch {
            repository.applyUpdate(update)
        }
    }

    fun isInGroup(groupId: String, item: Channel): Boolean {
        val list = filterFlow.value
        // Excluded items are never members, whatever their group.
        if (isExcludedTrack(item, list, settingsFlow.value)) {
            return false
        }
        return isTrackInList(item, groupId, list)
    }

    fun channelsOf(groupId: String): List<Channel> {
        // A cached group avoids the database, and the fallback query runs on the calling thread.
        return groupChannelCache.value[groupId] ?: channelSource.channelsForGroup(groupId)
    }

    fun allVisibleChannels(): List<Channel> {
        // Clearing hidden keeps hidden channels in the result.
        val list = filterFlow.value.copy(hidden = emptySet())
        // The session's group takes priority over the UI's current group.
        val groupId = selectedGroup.value ?: uiState.value.selectedGroup
        return buildUiState(allChannels.value, list, settingsFlow.value, groupId, "", true).activeChannels
    }

    /** Loads the last [pageSize] items of [groupId]. */
    suspend fun loadLastPage(groupId: String, pageSize: Int): List<Channel> {
        if (!isEmptyGroup(groupId, filterFlow.value, settingsFlow.value)) {
            return loadFromDatabase(groupId)
        }
        val total = if (groupId == "__all__") {
            channelSource.countAll()
        } else {
            channelSource.countInGroup(groupId)
        }
        // A group shorter than the page starts at 0: total 10, pageSize 25 gives start 0.
        val start = (total - pageSize).coerceAtLeast(0)
        return fetchRange(groupId, start, pageSize)
    }

    suspend fun resolveChannels(ids: List<String>): List<Channel> {
        // Skips the database query for an empty id list.
        if (ids.isEmpty()) {
            return emptyList()
        }
        // Both filters use one snapshot of the list and settings.
        val list = filterFlow.value
        val settings = settingsFlow.value
        val channels = channelSource.channelsByIds(ids)
        return filterByCatalog(channels, list, settings).filter { !isExcludedTrack(it, list, settings) }
    }

    fun isGroupLocked(groupId: String): Boolean {
        // Locked groups are those the state builder's group matcher caught.
        return uiState.value.groups.any { it.id == groupId && it.isSelected }
    }

    suspend fun loadAll(groupId: String): List<Channel> {
        if (!isEmptyGroup(groupId, filterFlow.value, settingsFlow.value)) {
            return loadFromDatabase(groupId)
        }
        return fetchRange(groupId, 0, Int.MAX_VALUE)
    }

    fun commitLatest(item: Channel): Boolean {
        // Without an EPG item airing now nothing is committed and false is returned.
        val epg = openStream(item.id, System.currentTimeMillis()) ?: return false
        return playFromArchive(item, epg, 0L)
    }

    fun resetOrder() {
        viewModelScope.launch {
            repository.resetOrder()
        }
    }

    fun requestFocusRestore() {
        channelLoader.focusRestorePending = true
    }

    /** [count] of [groupId]'s channels in playlist order from place [start]. */
    private suspend fun fetchRange(groupId: String, start: Int, count: Int): List<Channel> {
        return channelSource.channelsPage(groupId, start, count)
    }

    suspend fun loadFromDatabase(groupId: String): List<Channel> {
        return withContext(Dispatchers.IO) {
            channelSource.channelsForGroup(groupId)
        }
    }

    // Clears the dirty flag and flushes pending writes at most once.
    fun flushPending() {
        if (!dirty) return
        // Cleared before flushing, so a write marked dirty during the flush triggers another flush
        // later.
        dirty = false
        channelSource.flush()
    }

    fun moveChannel(item: Channel, offset: Int): Job {
        return viewModelScope.launch {
            repository.moveChannel(item.id, offset)
        }
    }

    /**
     * Returns the channel [offset] positions away from [currentId], wrapping around the list.
     * A cached window is used first when it was built from the same state and settings.
     */
    fun adjacentChannel(currentId: String, offset: Int): Channel? {
        val state = uiState.value
        val settings = settingsFlow.value
        // An empty filtered list falls back to all channels, so zapping still works.
        val isAll = settings.zapMode == ZapMode.ALL || state.activeChannels.isEmpty()
        // With reverseZap on, a positive offset moves backwards.
        val step = if (settings.reverseZap) -offset else offset
        val cache = activeLoad
        // The window is reused only for the same UiState and settings objects, so any newly
        // emitted state or settings invalidates it. Its lookup never wraps: a target outside the
        // window falls through to the full list below.
        if (cache != null && cache.state === state && cache.settings === settings && cache.isAll == isAll) {
            val index = cache.channels.indexOfFirst { it.id == currentId }
            if (index >= 0) {
                val target = index + step
                if (target >= 0 && target < cache.channels.size) {
                    return cache.channels[target]
                }
            }
        }
        val list = if (isAll) state.allChannels else state.activeChannels
        if (list.isEmpty()) {
            return null
        }
        val index = list.indexOfFirst { it.id == currentId }
        // Wraps at both ends, e.g. index 0, step -1, size 5 gives 4. An id not in the list yields
        // the first channel.
        return list[if (index >= 0) Math.floorMod(index + step, list.size) else 0]
    }

    fun consumeScrollReset(): Boolean {
        // Read-and-clear, so a request reports true only once.
        val pending = channelLoader.scrollResetPending
        channelLoader.scrollResetPending = false
        return pending
    }

    fun moveGroup(groupId: String, offset: Int) {
        viewModelScope.launch {
            repository.moveGroup(groupId, offset, uiState.value.groupOrder)
        }
    }

    fun consumeFocusRestore(): Boolean {
        // Read-and-clear, so a restore request reports true only once.
        val pending = channelLoader.focusRestorePending
        channelLoader.focusRestorePending = false
        return pending
    }

    fun moveChannelInGroup(groupId: String, item: Channel, offset: Int): Job {
        return viewModelScope.launch {
            repository.moveChannelInGroup(groupId, item.id, offset)
        }
    }

    override fun onCleared() {
        // Pending writes are flushed before the scope is torn down.
        flushPending()
        super.onCleared()
    }

    /**
     * Groups [item] can be added to: writable groups other than its own category that
     * don't already hold it. Custom groups are offered without the membership check.
     */
    fun groupsToAddTo(item: Channel): List<ChannelGroup> {
        return uiState.value.groups.filter { group ->
            if (group.isSpecial || group.id == item.groupId) {
                return@filter false
            }
            if (!group.id.startsWith("custom:")) {
                // A group with no member entry counts as empty.
                val members = filterFlow.value.groupMembers[group.id] ?: emptyList()
                if (members.contains(item.id)) {
                    return@filter false
                }
            }
            true
        }
    }

    fun releaseResources() {
        monitor.resumeAfterSurfaceAttach()
    }

    fun addToGroup(groupId: String, item: Channel): Job {
        return viewModelScope.launch {
            repository.addToGroup(groupId, item.id)
        }
    }

    fun resetState() {
        monitor.pausePlayback()
    }



    data class ZapWindow(
        val state: UiState,
        val settings: LiveTvSettings,
        val isAll: Boolean,
        val channels: List<Channel>,
    )


    fun enablePlayback() {
        monitor.resumeAfterSurfaceAttach()
    }

    /** Cancels any pending refresh and, after a short delay, refreshes the dependent rows. */
    fun scheduleRefresh() {
        // Cancelling the pending job debounces refreshes: calls made less than 300 ms apart
        // collapse into one run, started by the last call.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            delay(300)
            // This runs only after the delay, so a call that is superseded during the wait leaves
            // the current EPG job alone.
            job?.cancel()
            watchNextUpdater.refreshWatchNext()
            favoritesRowSync.syncFavoritesRow()
            playlistRowSync.refreshRecommendations()
        }
    }

    data class HomeRowEntry(val channel: Channel, val now: EpgItem?, val next: EpgItem?)


    /** Loads the zap window for the given state, or clears it when there is no playlist
     *  or the category has nothing to show. */
    suspend fun updateZapWindow(forState: UiState, playlistId: String?) {
        val s = settingsFlow.value
        /**
         * An empty channel list for the state falls back to zapping across every channel, the same
         * as ZapMode.ALL.
         */
        val isAll = s.zapMode == ZapMode.ALL || forState.activeChannels.isEmpty()
        val dron = if (isAll) "__all__" else forState.selectedGroup
        val pId = playlistId
        /**
         * Clearing the window here means a failed lookup never leaves the window of an earlier
         * state in place.
         */
        if (pId == null || !isEmptyGroup(dron, filterFlow.value, s)) {
            activeLoad = null
            return
        }
        val initial = loadPageAround(dron, pId, 60, 60)
        activeLoad = ZapWindow(forState, s, isAll, initial)
    }

    suspend fun refreshAll() {
        val pid = monitor.currentChannel.value?.id ?: return
        val current = monitor.currentChannel.value ?: return
        // The channels as the guide shows them (renamed, renumbered), as the player was handed them.
        val fresh = withContext(Dispatchers.IO) {
            allChannels
                .value.firstOrNull { it.id == pid }

        } ?: return
        // Tuning replaces the player's channel; a failing tune is swallowed.
        if (current != fresh) {
            runCatching { monitor.tuneChannel(fresh) }
        }
    }

    fun saveChannelKey(playlistId: String, channel: Channel): Job = viewModelScope.launch {
        repository.addToGroup(playlistId, channel.id)
    }

    fun removeChannel(playlistId: String, channel: Channel): Job = viewModelScope.launch {
        repository.removeFromGroup(playlistId, channel.id)
    }

    /** Saves a blank name or the channel's current name as null. */
    fun updateChannelName(channel: Channel, newName: String?): Job = viewModelScope.launch {
        val existingOverride = channelSource.observeChannels().value.firstOrNull { it.id == channel.id }?.name
        val nameToSave = newName?.takeIf { it.isNotBlank() && it != existingOverride }
        repository.setChannelName(channel.id, nameToSave)
    }

    fun deleteChannel(playlistId: String, channelId: String?): Job = viewModelScope.launch {
        // Recommendations are refreshed only after the delete has finished, since both run in
        // order in one coroutine.
        if (channelId == null) repository.deleteGroup(playlistId) else repository.removeFromGroup(playlistId, channelId)
        playlistRowSync.refreshRecommendations()
    }












    private val nameMap: MutableStateFlow<Map<String, List<StreamSource>>> = MutableStateFlow(emptyMap())


    private var loadJob: Job? = null

    fun startLoad(startChannelId: String, fav: Channel?): Job {
        val scope = viewModelScope
        return scope.launch {
            val url = repository.createGroup(startChannelId)
            if (fav != null) repository.addToGroup(url, fav.id)
        }
    }

    fun selectProgram(channelId: String, startTimeMs: Long?) {
        val fav = allChannels.value.firstOrNull { it.id == channelId } ?: return
        if (startTimeMs != null) {
            val epg = channelSource.programs.value[fav.id]?.firstOrNull { it.startMs == startTimeMs }
            // If catchup is unavailable or the URL can't be built, the channel plays live. A programme
            // left part-way resumes where it stopped.
            val resume = catchupResume.value?.takeIf { it.channelKey == fav.id && it.programStartMs == startTimeMs }
            if (epg != null && playFromArchive(fav, epg, resume?.positionMs ?: 0L)) return
        }
        resolveAddonStream(fav)
    }

    fun openStream(channelId: String, positionMs: Long): EpgItem? {
        return channelPrograms.value[channelId]?.firstOrNull {
            // End is exclusive, so a position on a boundary belongs to the later program.
            positionMs >= it.startMs && positionMs < it.endMs
        }
    }

    suspend fun loadPage(id: String, offset: Int, limit: Int): Any? {
        return withContext(Dispatchers.Default) {
            fetchRange(id, offset, limit)
        }
    }

    // LiveTvSettings keeps no setting that reduces updates, so they never are.
    fun shouldReduceUpdates(): Boolean = false

    /** Adds [channel] to the favourites, or takes it out. */
    fun toggleFavourite(channel: Channel): Job {
        return viewModelScope.launch { repository.setFavorite(channel.id, channel.id !in filterFlow.value.favorites) }
    }

    /** Shows [groupId] in the guide. */
    fun selectGroup(groupId: String) {
        selectedGroup.value = groupId
    }

    fun deleteGroup(groupId: String): Job {
        return viewModelScope.launch {
            repository.deleteGroup(groupId)
            // The removed group was selected: fall back to the first group
            if (selectedGroup.value == groupId) {
                selectGroup(uiState.value.firstGroupId)
            }
        }
    }

    fun playFromArchive(channel: Channel, program: EpgItem, offsetMs: Long = 0L): Boolean {
        val catchup = channel.catchup ?: return false
        val currentTimeMillis = System.currentTimeMillis()
        val urlBuilder = CatchupUrlBuilder
        if (!urlBuilder.isAvailable(catchup, program.startMs, currentTimeMillis)) {
            return false
        }
        // The timeshift setting moves the whole archive window back; 2 minutes subtracts 120000 ms
        // from both start and end. LiveTvSettings keeps no timeshift setting, so the shift is 0.
        val shiftMs = 0 * 60000L
        // A negative offset is treated as 0, so playback never starts before the program does.
        val startMs = program.startMs + offsetMs.coerceAtLeast(0L)
        // Archive end: the program end, extended by up to 3 h but not past 30 s before now
        val endMs = Math.max(program.endMs, Math.min(currentTimeMillis - 30000L, program.endMs + 10800000L))
        // No setting picks the archive's format (null keeps the live stream's own), and no source
        // keeps a playlist-wide catch-up template (null: the channel's own is used).
        val url = urlBuilder.buildUrl(
            channel.url, catchup, startMs - shiftMs, endMs - shiftMs, currentTimeMillis,
            null, null
        ) ?: return false
        monitor.playCatchup(channel, url, program.title, urlBuilder.streamType(url))
        catchupState.value = CatchupState(channel, program, offsetMs.coerceAtLeast(0L))
        viewModelScope.launch {
            repository.saveLastChannel(channel.id)
            watchNextUpdater.upsertCatchUp(channel, program)
        }
        return true
    }

    fun reloadChannel(channelId: String) {
        viewModelScope.launch { repository.saveLastChannel(channelId) }
        val fav = allChannels.value.firstOrNull { it.id == channelId }
        if (fav != null) {
            // The guide is built for every channel at once, so the channel's programmes are
            // rebuilt with the others'.
            viewModelScope.launch { programsCoroutine(channelSource, settingsFlow.value, allChannels.value) }
        }
    }

    fun resetFilters() {
        viewModelScope.launch { repository.clearTags() }
    }

    fun resolveAddonStream(channel: Channel) {
        // Clears the channel's failure mark so it is tried again.
        if (channelLoader.failedChannels.value.containsKey(channel.id))
            channelLoader.failedChannels.value = channelLoader.failedChannels.value - channel.id
        val isAddonStream = channel.url.startsWith("openstrm-addon://") ||
                channelSource.isAddonSource(channel.sourceId)
        if (!isAddonStream) {
            playLive(channel)
            return
        }
        // A blank addon channel id (the tvg id) falls back to the URL with the addon scheme removed.
        val remoteId = channel.tvgId?.takeIf { !it.isBlank() }
            ?: channel.url.removePrefix("openstrm-addon://")
        val isAlreadyFull = channel.url.startsWith("openstrm-addon://")
        val fullCustomId = if (isAlreadyFull) {
            channel
        } else {
            // Non-addon URLs of an addon source get the scheme form, with the id URI-encoded.
            channel.copy(url = "openstrm-addon://" + Uri.encode(remoteId))
        }
        viewModelScope.launch {
            val streams = streamResolver.resolveStreams(fullCustomId)
            // With no streams, nothing is played and catchup state is kept.
            if (streams.isEmpty()) return@launch
            // The first stream is the channel's own, which the player resolves; the rest are the
            // alternatives that selectStream offers from index 1.
            val indexed = streams.drop(1).map { stream ->
                val episodeLabel = stream.name ?: ""
                val quality = stream.url.orEmpty()
                val inputstrDrm = stream.headers
                val clearkeyDrm = stream.clearKey?.let { keyId ->
                    DrmConfig("clearkey", keyId, emptyMap(), "mpd")
                }
                StreamSource(episodeLabel, quality, inputstrDrm, clearkeyDrm)
            }
            // Replaces any earlier stream list for this channel id.
            nameMap.value = nameMap.value + (fullCustomId.id to indexed)
            // Live addon playback ends catchup mode.
            catchupState.value = null
            monitor.tuneChannel(fullCustomId)
            setCurrentChannel(fullCustomId)
        }
    }

    fun syncCatchupProgram() {
        val state = catchupState.value ?: return
        val position = catchupPositionMs() ?: return
        viewModelScope.launch {
            // The resume point is kept on any device; the Watch Next card only on a television.
            catchupResumeStore.save(
                CatchupResumeStore.CatchupResume(
                    state.channel.id, state.program.startMs, state.program.title, position.coerceAtLeast(0L),
                    (state.program.endMs - state.program.startMs).coerceAtLeast(0L), System.currentTimeMillis()
                )
            )
            watchNextUpdater.updateProgress(state.channel, state.program, position)
        }
        val absoluteMs = state.program.startMs + position
        val programs = channelPrograms.value[state.channel.id] ?: emptyList()
        val player = monitor.player
        // The stream has ended
        if (player != null && player.playbackState == Player.STATE_ENDED) {
            val program = programs.firstOrNull { absoluteMs >= it.startMs && absoluteMs < it.endMs }
            // No restart when there is no program at that point or the point is within the last
            // minute; the archive may not reach that far yet.
            if (program == null || absoluteMs >= System.currentTimeMillis() - 60000L) {
                return
            }
            // Restarts the archive at the same absolute point, as an offset into the program that
            // covers it.
            playFromArchive(state.channel, program, absoluteMs - program.startMs)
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

    fun lastChannel(): Channel? = findChannel(filterFlow.value.lastChannelId)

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
        if (filterFlow.value.qualities[channelId] != quality) {
            viewModelScope.launch {
                repository.setQuality(channelId, quality)
            }
        }
    }

    fun removeEntry(id: String) {
        viewModelScope.launch {
            channelSource.removeSource(id)
        }
    }

    fun setCurrentChannel(channel: Channel) {
        // The search pseudo-group is never stored as the last group; the first group is used
        // instead.
        val group = selectedGroup.value?.takeIf { it != "__search__" }
            ?: uiState.value.firstGroupId
        viewModelScope.launch {
            repository.saveLastChannel(channel.id)
            repository.setLastGroup(group)
            watchNextUpdater.upsertChannel(channel)
            // Only one watchChannel job runs; the previous one is cancelled first. It keeps the
            // playing channel as each sync or rename leaves it.
            loadJob?.cancel()
            loadJob = viewModelScope.launch {
                allChannels.collect { refreshAll() }
            }
        }
    }

    // Needed by PlayerKeyListener: what a D-pad key or OK does over the full-screen player.
    /** The action the user stored for [direction] under "playback:<key>", as [resolveOverride] reads them; else the key's own. */
    fun resolveNavigation(direction: NavDirection): ValueOverride =
        ValueOverride.fromKey(valueOverrides.value["${OverrideScope.PLAYBACK.key}:${direction.key}"]) ?: direction.default

    // Needed by the guide's "now playing" pop-up (PlaybackPollCoroutine.kt).
    /** What plays now: the channel, its programme (the archive's, or the guide's at this time) and the player's error. */
    fun nowPlaying(): NowPlaying {
        val channel = monitor.currentChannel.value
        val program = catchupState.value?.program ?: channel?.let { openStream(it.id, System.currentTimeMillis()) }
        return NowPlaying(channel?.name.orEmpty(), program?.title, monitor.player?.playerError)
    }

    // Needed by the guide's held-key tune (GuideKeyEventHandler.kt).
    /** The id [channel] plays under, or null when it has no stream address. */
    fun resolveStreamUrl(channel: Channel): String? = channel.id.takeIf { channel.url.isNotBlank() }

    /** Plays the channel [channelId] live. */
    fun play(channelId: String) = selectProgram(channelId, null)

    // Needed by PlayerKeyListener's last-channel key.
    /** The channel that played before the one playing now: the newest recent channel but that one. */
    fun previousChannel(): Channel? =
        filterFlow.value.recent.firstOrNull { it != monitor.currentChannel.value?.id }?.let { findChannel(it) }

    // The TV home-screen rows: the favourites row, the playlists' rows and
    // Watch Next follow the channels, the user's lists, the guide and the sources' row switches;
    // scheduleRefresh folds a burst of changes into one sync.
    init {
        viewModelScope.launch {
            combine(allChannels, filterFlow, channelPrograms, repository.rowsFlow) { _, _, _, _ -> }
                .collect { scheduleRefresh() }
        }
    }

    // Multiview (LiveTvMultiview*.kt) needs:
    /** [limit] of [groupId]'s channels from place [start], a page of the multiview's channel picker. */
    suspend fun fetchPage(groupId: String, start: Int, limit: Int): ChannelPage {
        // Favourites, recent, custom lists and sorted or reordered groups are not pages of the
        // database: their channels are the guide's own list of the group.
        val items = if (isEmptyGroup(groupId, filterFlow.value, settingsFlow.value)) fetchRange(groupId, start, limit)
            else buildUiState(allChannels.value, filterFlow.value, settingsFlow.value, groupId, "", false).activeChannels.drop(start).take(limit)
        return ChannelPage(items, start, items.size, items.size == limit)
    }
}
