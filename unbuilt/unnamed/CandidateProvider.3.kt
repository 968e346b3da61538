package unnamed

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * ViewModel for the live TV feature.
 *
 * Combines channel data, user preferences, and custom lists to produce a [UiState]
 * that drives the live TV screen.
 */
class CandidateProvider(
    private val channelSource: ChannelSource,
    private val repository: ChannelOverrides,
    private val monitor: LiveTvPlayback,
    private val preferences: ChannelLoader,
    private val fileStore: WatchNextUpdater,
    private val accountState: PlaylistRowSync,
    private val analytics: AddonStreamResolver,
    private val settingsFlow: StateFlow<LiveTvSettings>,
    private val filterFlow: StateFlow<ChannelList>,
    private val favouritesFlow: StateFlow<Any?>,
    private val countProvider: StateFlow<Any?>,
    private val groupsFlow: StateFlow<Any?>,
    private val epgFlow: StateFlow<Any?>,
    private val overridesFlow: StateFlow<Any?>,
    private val cachedStreamsFlow: StateFlow<List<GroupItem>>,
    private val loadingFlow: StateFlow<UiState>,
    private val playbackInfo: MutableStateFlow<UiState?>,
    private val playbackFlow: StateFlow<Any?>,
    private val errorFlow2: StateFlow<Any?>,
    private val catchupFlow: StateFlow<Any?>,
    private val mergeWithFallback: StateFlow<Any?>,
    private val availableFlow: StateFlow<Map<String, String>>,
    private val customListFlow: StateFlow<List<CustomList>>,
    private val bindingMap: MutableStateFlow<Map<String, Any?>>
) : ViewModel() {
    private var channelFilter: ChannelList? = null
    private var channels: List<GroupItem>? = null
    private var includeHidden: Boolean = false
    private var job: Job? = null
    private var lastQuery: String? = null
    private var currentTitle: String? = null
    private var settings: LiveTvSettings? = null
    private var uiState: UiState? = null

    /** Clears [playbackInfo], hands [channel] to the monitor and clears catch-up state in the background. */
    fun stopChannel(channel: GroupItem) {
        // Playback info is cleared before the monitor is handed the new channel.
        playbackInfo.value = null
        monitor.tuneChannelWithDefaults(channel)
        viewModelScope.launch {
            fileStore.clearCatchUp()
        }
    }

    /** The channel list state flow. */
    fun channelListState(): StateFlow<ChannelList> = filterFlow

    /** Imports the playlist [playlistName] through the repository. */
    fun loadPlaylist(playlistName: String, refresh: Boolean) = viewModelScope.launch {
        repository.importPlaylist(playlistName, refresh)
    }

    /**
     * Derives [UiState] from the live-TV inputs.
     * Returns the cached state if the inputs match the previous call.
     */
    fun buildItem(
        channels: List<GroupItem>,
        channelList: ChannelList,
        settings: LiveTvSettings,
        groupId: String?,
        searchText: String,
        includeHidden: Boolean
    ): UiState {
        // Cache hit only when channels is the same list instance (reference check) and every other
        // input is equal. Before the first call uiState is null, so takeIf yields null and the
        // state is built.
        return uiState.takeIf { this.channels === channels && this.channelFilter == channelList && this.settings == settings && this.currentTitle == groupId && this.lastQuery == searchText && this.includeHidden == includeHidden } ?: try {
            // ── 1. Exclude individually-hidden channels and excluded groups ────────
            val visible = channels.filter { item ->
                item.id !in channelList.excludedIds && item.groupId !in channelList.excludedGroups
            }

            // ── 2. Build the active-filter set ─────────────────────────────────────
            // One channel per group is checked against the matcher.
            val groupRepresentatives = visible.distinctBy { it.groupId }
            // Channels of matched groups are dropped from unassigned, and selecting a matched
            // group shows no channels (see below).
            val groupIds = groupRepresentatives.filter { item ->
                ChannelMatcher.matches(item.groupId, item.groupName, settings, channelList.nowMillis)
            }.map { it.groupId }
                .toSet()
                .toMutableSet()
            // Also check user-defined custom lists
            channelList.customLists.forEach {
                if (ChannelMatcher.matches(
                        it.id,
                        it.name,
                        settings,
                        channelList.nowMillis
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
            val favouriteItems = channelList.favouriteIds.distinct().mapNotNull { byId[it] }
            // distinct keeps the first position of each id. Ids not among unassigned channels are
            // dropped.
            val recentItems = channelList.recentIds.distinct().mapNotNull { byId[it] }

            val groups = mutableListOf<ItemScope>()
            // Search is always the first row, with a count of 0.
            groups.add(ItemScope("__search__", "Search", 0, isSpecial = true))
            if (settings.showFavoritesGroup) groups.add(
                ItemScope(
                    "__fav__",
                    "Favorites",
                    favouriteItems.size,
                    isSpecial = true
                )
            )
            if (settings.showRecentGroup) groups.add(
                ItemScope(
                    "__recent__",
                    "Recently watched",
                    recentItems.size,
                    isSpecial = true
                )
            )
            if (settings.showAllChannelsGroup) groups.add(
                ItemScope(
                    "__all__",
                    "All channels",
                    unassigned.size,
                    isSpecial = true
                )
            )
            val groupItems = mutableListOf<ItemScope>()

            // Lists named in excludedGroups get no row. Member counts only include channels
            // present in byId, and null members count as 0.
            val activeById = channelList.customLists.filter { it.id !in channelList.excludedGroups }
                .map {
                    ItemScope(
                        id = it.id,
                        title = it.name,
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
                    (existing?.first ?: item.groupName) to ((existing?.second ?: 0) + 1)
                // The search title key is the tag of the group's first visible channel.
                groupTitleKey.putIfAbsent(item.groupId, item.tag)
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
                ItemScope(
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
            val playlistIndex = channelList.channelNames.withIndex().associate { it.value to it.index }
            // tagOrder: unique tags in order of first appearance among the visible channels
            val tagOrder =
                visible.fold(mutableMapOf<String, Int>()) { m, ch -> m.putIfAbsent(ch.tag, m.size); m }
            // "playlist" keeps insertion order: custom lists first, then real groups in
            // first-appearance order among visible channels.
            val sortedGroups = when (settings.groupSort) {
                "name" -> groupItems.sortedWith(compareBy<ItemScope> { rankKey(settings, tagOrder, it) }.thenBy { sortKeyLowerCase(it) })
                "playlist" -> groupItems
                else -> groupItems.withIndex()
                    .sortedWith(compareBy({ compareByRank(playlistIndex, it) }, { sortKey(it) }))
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
                    filterForGroup(
                        channelList,
                        this,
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
                            it.title.contains(query, ignoreCase = true) ||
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
                        filterForGroup(
                            channelList,
                            this,
                            settings,
                            selectedGroup,
                            this.channelsForGroup(
                                channels = unassigned,
                                channelList = channelList,
                                byId = byId,
                                groupId = selectedGroup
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
            Log.e("LiveTvViewModel", "Error building LiveTvUiState", t)
            UiState()
        }.also {
            // The inputs are stored after both success and failure, so inputs that once threw keep
            // returning the empty UiState until one of them changes.
            this.channels = channels
            this.channelFilter = channelList
            this.settings = settings
            this.currentTitle = groupId
            this.lastQuery = searchText
            this.includeHidden = includeHidden
            this.uiState = it
        }
    }

    /**
     * Picks the group for [channel]: the stored target group if it is listed and accepts the channel,
     * otherwise null or the state's key for the channel.
     */
    suspend fun findPlayableChannel(channel: GroupItem): String? {
        // When awaitStreams gives null, the current loading state is used instead.
        val state = awaitStreams() ?: loadingFlow.value
        // Suspends until the repository's flow emits.
        val pos = repository.channelListFlow().first()
        val currentTarget = pos.targetId

        // Stored target group, if it is one of the listed groups
        if (currentTarget != null && state.groups.any { it.id == currentTarget }) {
            // The stored target wins only if it is listed and accepts the channel. Otherwise the
            // later checks decide.
            if (isTrackInList(channel, currentTarget, pos)) return currentTarget
        }

        // When tryAdd succeeds for the selected group, no group is returned.
        if (tryAdd(
                state.selectedGroup,
                channel
            )
        ) return null
        return state.keyOf(channel)
    }

    /** Forwards [volume] to the monitor's sleep timer. */
    fun setVolume(volume: Int?) = monitor.setSleepTimer(volume)

    /** Group rows for the reorder screen; special and custom groups are left out. */
    fun getVisibleChannels(): List<ItemScope> {
        // Built with an empty exclusion set and hidden entries included
        val st = buildItem(
            channels = cachedStreamsFlow.value,
            channelList = filterFlow.value.copy(excludedIds = emptySet()),
            settings = settingsFlow.value,
            groupId = loadingFlow.value.selectedGroup,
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
        val allOverrides = availableFlow.value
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
}
