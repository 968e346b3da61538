package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CandidateProvider(
    val database: ChannelSource,
    val orderStore: ChannelOrderStore,
    val monitor: LiveTvPlayback,
    val session: PlaylistSession,
) : ViewModel() {

    val settingsState: StateFlow<LiveTvSettings>
    val groupsState: StateFlow<ChannelList>
    val channelsState: StateFlow<List<GroupItem>>
    val uiState: StateFlow<UiState>
    val groupChannelCache: MutableStateFlow<Map<String, List<GroupItem>>>

    /**
     * Volatile so a flag set on one thread is seen by flushPending on another.
     */
    @Volatile
    var dirty: Boolean = false

    @Volatile
    var zapCache: ZapWindow? = null

    /**
     * Loads the part of [groupId] around [anchorId]: [before] items ahead of the anchor,
     * the anchor itself and [after] items behind it.
     */
    suspend fun loadPageAround(groupId: String, anchorId: String?, before: Int, after: Int): Any? {
        // Groups that aren't blocked skip paging and load whole from the database.
        if (!isBlocked(groupId, groupsState.value, settingsState.value)) {
            return loadFromDatabase(groupId)
        }
        val position: Int? = when {
            anchorId == null -> 0
            groupId == "__all__" -> database.positionInAll(anchorId)
            else -> database.positionInGroup(groupId, anchorId)
        }
        // Clamped at the list start, so the window shifts rather than shrinks: position 3 with
        // before 5 gives start 0. An anchor that isn't found is treated as position 0.
        val start = ((position ?: 0) - before).coerceAtLeast(0)
        return fetchRange(groupId, start, before + after + 1)
    }

    fun applyOrderUpdate(update: OrderUpdate) {
        viewModelScope.launch {
            orderStore.applyUpdate(update)
        }
    }

    fun isInGroup(groupId: String, item: GroupItem): Boolean {
        val list = groupsState.value
        // Excluded items are never members, whatever their group.
        if (isExcludedTrack(item, list, settingsState.value)) {
            return false
        }
        return isTrackInList(item, groupId, list)
    }

    fun channelsOf(groupId: String): List<GroupItem> {
        // A cached group avoids the database, and the fallback query runs on the calling thread.
        return groupChannelCache.value[groupId] ?: database.channelsForGroup(groupId)
    }

    fun allVisibleChannels(): List<GroupItem> {
        // Clearing hiddenIds keeps hidden channels in the result.
        val list = groupsState.value.copy(hiddenIds = emptySet())
        // The session's group takes priority over the UI's current group.
        val groupId = session.currentGroup.value ?: uiState.value.currentGroupId
        return buildItem(channelsState.value, list, settingsState.value, groupId, "", true).channels
    }

    /** Loads the last [pageSize] items of [groupId]. */
    suspend fun loadLastPage(groupId: String, pageSize: Int): Any? {
        if (!isBlocked(groupId, groupsState.value, settingsState.value)) {
            return loadFromDatabase(groupId)
        }
        val total = if (groupId == "__all__") {
            database.countAll()
        } else {
            database.countInGroup(groupId)
        }
        // A group shorter than the page starts at 0: total 10, pageSize 25 gives start 0.
        val start = (total - pageSize).coerceAtLeast(0)
        return fetchRange(groupId, start, pageSize)
    }

    suspend fun resolveChannels(ids: List<String>): List<GroupItem> {
        // Skips the database query for an empty id list.
        if (ids.isEmpty()) {
            return emptyList()
        }
        // Both filters use one snapshot of the list and settings.
        val list = groupsState.value
        val settings = settingsState.value
        val channels = database.channelsByIds(ids)
        return filterByCatalog(channels, list, settings).filter { !isExcludedTrack(it, list, settings) }
    }

    fun isGroupLocked(groupId: String): Boolean {
        return GroupRules.isLocked(groupId, settingsState.value)
    }

    suspend fun loadAll(groupId: String): Any? {
        if (!isBlocked(groupId, groupsState.value, settingsState.value)) {
            return loadFromDatabase(groupId)
        }
        return fetchRange(groupId, 0, Int.MAX_VALUE)
    }

    fun commitLatest(item: GroupItem): Boolean {
        // Without an EPG item nothing is committed and false is returned.
        val epg = findEpgItem(item.streamId) ?: return false
        return commitItem(item, epg, 0L)
    }

    fun resetOrder() {
        viewModelScope.launch {
            orderStore.resetOrder()
        }
    }

    fun requestFocusRestore() {
        session.focusRestorePending = true
    }

    suspend fun loadFromDatabase(groupId: String): Any? {
        return withContext(Dispatchers.IO) {
            database.channelsForGroup(groupId)
        }
    }

    // Clears the dirty flag and flushes pending writes at most once.
    fun flushPending() {
        if (!dirty) return
        // Cleared before flushing, so a write marked dirty during the flush triggers another flush
        // later.
        dirty = false
        database.flush()
    }

    fun moveChannel(item: GroupItem, offset: Int): Job {
        return viewModelScope.launch {
            orderStore.moveChannel(item.streamId, offset)
        }
    }

    /**
     * Returns the channel [offset] positions away from [currentId], wrapping around the list.
     * A cached window is used first when it was built from the same state and settings.
     */
    fun adjacentChannel(currentId: String, offset: Int): GroupItem? {
        val state = uiState.value
        val settings = settingsState.value
        // An empty filtered list falls back to all channels, so zapping still works.
        val isAll = settings.groupFilter == GroupFilter.ALL || state.channels.isEmpty()
        // With zapReversed on, a positive offset moves backwards.
        val step = if (settings.zapReversed) -offset else offset
        val cache = zapCache
        // The window is reused only for the same UiState and settings objects, so any newly
        // emitted state or settings invalidates it. Its lookup never wraps: a target outside the
        // window falls through to the full list below.
        if (cache != null && cache.state === state && cache.settings === settings && cache.isAll == isAll) {
            val index = cache.channels.indexOfFirst { it.streamId == currentId }
            if (index >= 0) {
                val target = index + step
                if (target >= 0 && target < cache.channels.size) {
                    return cache.channels[target]
                }
            }
        }
        val list = if (isAll) state.allChannels else state.channels
        if (list.isEmpty()) {
            return null
        }
        val index = list.indexOfFirst { it.streamId == currentId }
        // Wraps at both ends, e.g. index 0, step -1, size 5 gives 4. An id not in the list yields
        // the first channel.
        return list[if (index >= 0) Math.floorMod(index + step, list.size) else 0]
    }

    fun consumeScrollReset(): Boolean {
        // Read-and-clear, so a request reports true only once.
        val pending = session.scrollResetPending
        session.scrollResetPending = false
        return pending
    }

    fun moveGroup(groupId: String, offset: Int) {
        viewModelScope.launch {
            orderStore.moveGroup(groupId, offset, visibleState.value.groupOrder)
        }
    }

    fun consumeFocusRestore(): Boolean {
        // Read-and-clear, so a restore request reports true only once.
        val pending = session.focusRestorePending
        session.focusRestorePending = false
        return pending
    }

    fun moveChannelInGroup(groupId: String, item: GroupItem, offset: Int): Job {
        return viewModelScope.launch {
            orderStore.moveChannelInGroup(groupId, item.streamId, offset)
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
    fun groupsToAddTo(item: GroupItem): List<ChannelGroup> {
        return uiState.value.groups.filter { group ->
            if (group.isReadOnly || group.id == item.categoryId) {
                return@filter false
            }
            if (!group.id.startsWith("custom:")) {
                // A group with no member entry counts as empty.
                val members = groupsState.value.groupMembers[group.id] ?: emptyList()
                if (members.contains(item.streamId)) {
                    return@filter false
                }
            }
            true
        }
    }

    fun releaseResources() {
        monitor.resumeAfterSurfaceAttach()
    }

    fun addToGroup(groupId: String, item: GroupItem): Job {
        return viewModelScope.launch {
            orderStore.addToGroup(groupId, item.streamId)
        }
    }

    fun resetState() {
        monitor.pausePlayback()
    }

    data class ZapWindow(
        val channels: List<GroupItem>,
        val state: UiState,
        val settings: LiveTvSettings,
        val isAll: Boolean,
    )
}
