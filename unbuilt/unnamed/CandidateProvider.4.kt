package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CandidateProvider : ViewModel() {
    private var lastUiState: UiState? = null
    @Volatile
    private var zapInProgress = false
    @Volatile
    private var zapWindow: ZapWindow? = null
    private var zapJob: Job? = null
    private val database: ChannelSource;
    private val repository: ChannelOverrides;
    private val analytics: AddonStreamResolver;
    internal val monitor: LiveTvPlayback;
    private val preferences: ChannelLoader;
    private val clock: LiveTvChannelStore;
    private val accountState: PlaylistRowSync
    val durationFlow: StateFlow<Map<String, Long>>;
    val availableFlow: StateFlow<List<GroupItem>>;
    val queueFlow: StateFlow<List<String>>;
    val customListFlow: StateFlow<List<String>>;
    val groupsFlow: StateFlow<List<String>>;
    val settingsFlow: StateFlow<LiveTvSettings>;
    val filterFlow: StateFlow<ChannelList>;
    val favouritesFlow: StateFlow<Set<String>>;
    val countProvider: Flow<Int>;
    val epgFlow: StateFlow<Map<String, List<EpgItem>>>;
    val playbackInfo = MutableStateFlow<CatchupSession?>(null);
    val cachedStreamsFlow: StateFlow<Map<String, String>>;
    val idsFlow: StateFlow<Set<String>>;
    val loadingFlow: StateFlow<UiState>;
    val addonsFlow: StateFlow<List<Any>>;
    val pendingFlow: StateFlow<UiState>;
    val pathMap = MutableStateFlow<Map<String, String>>(emptyMap());
    val bindingMap = MutableStateFlow<Map<String, Any?>>(emptyMap());
    val searchQueryFlow: StateFlow<String>;
    val selectedGroupFlow: StateFlow<String?>

    private fun applySettings(list: List<GroupItem>, settings: LiveTvSettings): List<GroupItem> {
        return when (settings.channelSort) {
            // PLAYLIST keeps the incoming order unchanged.
            ChannelSort.PLAYLIST -> list
            ChannelSort.NAME -> list.sortedWith(CaseInsensitiveNameComparator())
            ChannelSort.NUMBER -> list.sortedWith(ItemOrderComparator())
        }
    }

    /**
     * A channel is excluded by id, by whole group, or by the matcher's rules.
     */
    private fun isExcludedTrack(item: GroupItem, catalog: ChannelList, settings: LiveTvSettings): Boolean {
        return item.channelId() in catalog.m() ||
            item.groupName() in catalog.n() ||
            ChannelMatcher.isExcluded(item.groupName(), item.tagText(), settings, catalog.q())
    }

    /**
     * Special keys select by membership lists. Any other key matches the channel's own group or
     * channels added to that group in c().
     */
    private fun isTrackInList(item: GroupItem, selectionKey: String, catalog: ChannelList): Boolean {
        return when {
            selectionKey == "__all__" -> true
            selectionKey == "__fav__" -> item.channelId() in catalog.j()
            selectionKey == "__recent__" -> item.channelId() in catalog.s()
            // Custom lists are looked up by their id and hold channel ids
            selectionKey.startsWith("custom:") ->
                catalog.h().firstOrNull { it.id() == selectionKey }?.channelIds()?.contains(item.channelId()) == true
            else -> item.groupName() == selectionKey || item.channelId() in catalog.c()[selectionKey].orEmpty()
        }
    }

    fun saveTrackAsync(p: GroupItem): Job {
        return viewModelScope.launch { repository.saveTrack(p.channelId(), true) }
    }

    /**
     * A group is empty only when it has no entries in f() or c() and the sort is PLAYLIST. Special
     * keys and custom lists never count as empty, and c() is ignored for "__all__".
     */
    fun isEmptyGroup(name: String, catalog: ChannelList, settings: LiveTvSettings): Boolean {
        if (name == "__search__" || name == "__fav__" || name == "__recent__") {
            return false
        }
        if (name.startsWith("custom:")) {
            return false
        }
        if (!catalog.f()[name].isNullOrEmpty()) {
            return false
        }
        if (name != "__all__" && !catalog.c()[name].isNullOrEmpty()) {
            return false
        }
        if (settings.channelSort == ChannelSort.PLAYLIST) {
            return true
        }
        return false
    }

    fun deletePlaylist(name: String): Job {
        return viewModelScope.launch {
            this@CandidateProvider.repository.deletePlaylistChannels(name, true)
            // If the deleted group was selected, selection moves to the pending state's title.
            if (this@CandidateProvider.preferences.selectedGroup().value == name) {
                this@CandidateProvider.setCurrentTitle(this@CandidateProvider.pendingFlow.value.title())
            }
        }
    }

    fun removeTrack(channel: GroupItem) {
        // Clears the catchup session before tuning, so catchupPositionMs returns null for the live
        // channel.
        playbackInfo.value = null
        monitor.tuneChannel(channel)
        resetTrack(channel)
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
            this@CandidateProvider.accountState.refreshRecommendations()
        }
    }

    fun isExpired(item: GroupItem): Boolean {
        val epgItem = this@CandidateProvider.catchupStateFor(item.channelId())
        // Channels with no catchup state never expire.
        if (epgItem == null) {
            return false
        }
        return ExpiryPolicy.isStale(item.timestamp(), epgItem.startTime(), System.currentTimeMillis())
    }

    /**
     * True only for a channel from another group that was added to this one; a channel in its own
     * group returns false.
     */
    fun isAddedToGroup(group: String, item: GroupItem): Boolean {
        if (item.groupName() != group) {
            val added = filterFlow.value.c()[group]
            if (added.orEmpty().contains(item.channelId())) {
                return true
            }
        }
        return false
    }

    fun markTrackAsync(item: GroupItem): Job {
        return viewModelScope.launch { repository.markTrack(item.channelId()) }
    }

    // Start of the catchup session plus the player's current position
    fun catchupPositionMs(): Long? {
        val session = playbackInfo.value ?: return null
        val player = monitor.player()
        // A missing player counts as position 0 and negative positions are clamped. For example, a
        // start of 1000 with a position of -5 gives 1000.
        val positionMs = player?.currentPosition() ?: 0L
        return session.startTimeMs() + positionMs.coerceAtLeast(0L)
    }

    fun isInFilterList(name: String): Boolean {
        return filterFlow.value.q().contains(name)
    }

    fun toggleHiddenGroup(group: String) {
        val value = preferences.hiddenGroups().value
        preferences.hiddenGroups().value = if (value.contains(group)) value - group else value + group
    }

    /**
     * Falls back to the currently tuned channel, so it resolves even when that channel is absent
     * from availableFlow.
     */
    fun findChannel(channelId: String?): GroupItem? {
        if (channelId == null) {
            return null
        }
        val found = availableFlow.value.firstOrNull { it.channelId() == channelId }
        if (found != null) {
            return found
        }
        val current = monitor.currentChannel()
        if (current != null && current.channelId() == channelId) {
            return current
        }
        return null
    }

    fun saveChannels(channels: List<GroupItem>) {
        database.saveChannels(channels)
    }

    // Removes the reminder for this programme if one exists, otherwise adds it
    fun toggleReminder(channel: GroupItem, program: EpgItem): Job {
        return viewModelScope.launch {
            val reminders = this@CandidateProvider.filterFlow.value.t()
            // A reminder is identified by channel id plus programme start time.
            val exists = reminders.any { it.channelId() == channel.channelId() && it.startTime() == program.startTime() }
            if (exists) {
                this@CandidateProvider.repository.removeReminder(channel.channelId(), program.startTime())
            } else {
                this@CandidateProvider.repository.addReminder(
                    Reminder(channel.channelId(), channel.name(), program.title(), program.startTime())
                )
            }
        }
    }

    /**
     * Channel numbers resolve in two ways. With sequentialNumbers the number is a position in the
     * loaded lists: visible items are checked first, then all items. Otherwise it is looked up
     * through catalog.e() and then the database.
     */
    suspend fun findTrackByKey(number: Int): GroupItem? {
        val catalog = filterFlow.value
        val settings = settingsFlow.value
        if (settings.sequentialNumbers) {
            val visible = loadingFlow.value.visibleItems().find { it.number() == number }
            if (visible == null) {
                return loadingFlow.value.allItems().find { it.number() == number }
            } else {
                return visible
            }
        } else {
            // Values in catalog.e() are number strings, parsed with toInt(), and compared against
            // the requested key.
            val channelIds = catalog.e().filter { it.component2().toInt() == number }.keys
            if (channelIds.isNotEmpty()) {
                val loaded = this.database.loadChannels(channelIds.toList())
                val candidates = this.filterByCatalog(loaded, catalog, settings).filterNot { this.isExcludedTrack(it, catalog, settings) }
                if (candidates.isNotEmpty()) {
                    // When several channels share the number, one matching the current query wins;
                    // otherwise the first candidate is used.
                    val match = candidates.find { this.tryAdd(this.loadingFlow.value.currentQuery(), it) }
                    return if (match != null) match else candidates.first()
                }
            }
            val byNumber = this.database.findChannelByNumber(number)
            if (byNumber == null) return null
            val filtered = this.filterByCatalog(listOf(byNumber), catalog, settings)
            val first = filtered.firstOrNull() ?: return null
            // filterByCatalog can hand back an item carrying a different number, so only an exact,
            // non-excluded match is returned.
            if (first.number() == number) {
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
    suspend fun loadGroup(group: String, offset: Int, limit: Int): Any? {
        if (!isEmptyGroup(group, filterFlow.value, settingsFlow.value)) {
            return loadCover(group)
        }
        return loadItems(group, offset, limit)
    }

    fun matchesQuery(entry: CatalogEntry, query: String): Boolean {
        return ChannelMatcher.matchesQuery(entry.name(), query, settingsFlow.value)
    }
}
