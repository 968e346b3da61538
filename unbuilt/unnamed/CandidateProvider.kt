package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale

/**
 * ViewModel that exposes channel state flows to the UI.
 */
class CandidateProvider : ViewModel() {

    private var settings: LiveTvSettings? = null

    private var currentTitle: String? = null

    private var lastQuery: String? = null

    private var isFiltered: Boolean = false

    private var listState: ChannelListState? = null

    @Volatile
    private var lastChannelChanged: Boolean = false

    @Volatile
    private var cachedResult: CachedResult? = null

    private var job: Job? = null

    private var refreshJob: Job? = null

    private val channelSource: ChannelSource

    private val repository: LiveTvRepository

    val monitor: LiveTvPlayback

    private val channelLoader: ChannelLoader

    private val channelStore: LiveTvChannelStore

    private val watchNextUpdater: WatchNextUpdater

    private val favoritesRowSync: FavoritesRowSync

    private val playlistRowSync: PlaylistRowSync

    private val streamResolver: AddonStreamResolver

    val cachedStreamsFlow: StateFlow<Any?>

    val settingsFlow: StateFlow<LiveTvSettings>

    val addonsFlow: StateFlow<Any?>

    val overridesFlow: StateFlow<Any?>

    val countProvider: StateFlow<Any?>

    val catchupFlow: StateFlow<Any?>

    private val cacheStore: SharedFlow<Any?>

    private val currentTime: MutableStateFlow<Long>

    val epgFlow: StateFlow<Any?>

    private val itemsByKey: MutableStateFlow<Any?>

    val queueFlow: StateFlow<Any?>

    val customListFlow: StateFlow<Any?>

    val errorFlow3: StateFlow<Any?>

    val errorFlow2: StateFlow<Any?>

    private val idsFlow: MutableStateFlow<Any?>

    val mergeWithFallback: StateFlow<Any?>

    private val nameMap: MutableStateFlow<Any?>

    val durationFlow: StateFlow<Any?>

    val groupsFlow: StateFlow<Any?>

    val favoritesFlow: StateFlow<Any?>

    val historyFlow: StateFlow<Any?>

    val searchResultsFlow: StateFlow<Any?>

    val statusFlow: StateFlow<Any?>

    /**
     * Channels with an explicit order for [group] come first; the remaining
     * channels follow, sorted by the current settings.
     */
    private fun orderedGroupItems(
        overrides: ChannelOverrides,
        settings: LiveTvSettings,
        group: String,
        channels: List<GroupItem>,
    ): List<GroupItem> {
        // Without an explicit order for this group, every channel is sorted by the settings alone.
        val order = overrides.groupOrder[group] ?: return sortChannels(channels, settings)
        val byId = channels.associateBy { it.id }
        // Ids in the saved order that match no current channel are dropped. For example, order [b,
        // x, a] with channels [a, b, c] gives [b, a].
        val ordered = order.mapNotNull { byId[it] }
        val orderedIds = ordered.mapTo(HashSet()) { it.id }
        // Channels already placed by the explicit order are excluded here so none appears twice;
        // with the example above, rest is [c].
        val rest = channels.filter { it.id !in orderedIds }
        return ordered + sortChannels(rest, settings)
    }

    fun refreshChannels() {
        channelLoader.refresh(true)
    }

    /**
     * Stores [item] as the last played channel.
     */
    fun startFetchItem(item: GroupItem): Job {
        return viewModelScope.launch {
            repository.saveLastChannel(item.id, null)
            // Set only after the save has returned, so the flag never precedes the stored id.
            lastChannelChanged = true
        }
    }

    suspend fun findItemByKey(): GroupItem? {
        val state = repository.getSettings()
        // Both settings must be enabled; otherwise no channel is restored.
        if (!state.rememberLastChannel || !state.autoPlayLastChannel) {
            return null
        }
        val overridesSource = repository.overrides
        val currentOverrides = overridesSource.first()
        val lastChannelId = currentOverrides.lastChannelId
        if (lastChannelId == null) return null
        // Prefer a direct lookup and fall back to the live channel list.
        val direct = repository.getChannel(lastChannelId)
        if (direct != null) {
            // Accepted only when the returned channel carries the requested id.
            val directFiltered = direct.takeIf { it.id == lastChannelId }
            if (directFiltered != null) return directFiltered
        }

        // Waits up to 15 seconds for a channel list containing the id. On timeout the block yields
        // null, which becomes an empty list, so the result is null.
        val streams = withTimeoutOrNull(15000L) {
            observeChannels().first { channels -> channels.any { it.id == lastChannelId } }
        }.orEmpty().asSequence().filter { it.id == lastChannelId }.firstOrNull()

        return streams
    }

    /**
     * Saves a manual channel order, switching the sort mode to "custom" first
     * when another mode is active.
     */
    fun saveCustomOrder(ids: List<String>) {
        // The sort-mode switch runs in its own coroutine and happens even when ids is empty.
        if (settingsFlow.value.sortMode != "custom") {
            viewModelScope.launch {
                repository.updateSettings { it.copy(sortMode = "custom") }
            }
        }
        // An empty list stores no order.
        if (ids.isEmpty()) {
            return
        }
        viewModelScope.launch {
            repository.saveChannelOrder(ids.first(), 0, ids)
        }
    }

    fun startSearch(id: String, items: List<Any?>): Job {
        return viewModelScope.launch {
            repository.search(id, items)
        }
    }

    fun startCleanup(ks: List<Any?>, channels: Set<Any?>): Job {
        return viewModelScope.launch {
            repository.cleanup(ks, channels)
        }
    }

    fun startWarmup(channel: List<Any?>, index: Set<Any?>): Job {
        return viewModelScope.launch {
            repository.warmup(channel, index)
        }
    }

    companion object {

        /**
         * Channels of [group] plus the channels added to it by the overrides,
         * without duplicates.
         */
        private fun groupItemsWithAdditions(
            channels: List<GroupItem>,
            overrides: ChannelOverrides,
            channelsById: Map<String, GroupItem>,
            group: String,
        ): List<GroupItem> {
            // Additions are appended after the group's own channels. Ids already in the group or
            // unknown in channelsById are skipped.
            val inGroup = channels.filter { it.groupName == group }
            val inGroupIds = inGroup.mapTo(HashSet()) { it.id }
            val additions = overrides.groupAdditions[group] ?: emptyList()
            val added = additions.mapNotNull { channelsById[it] }
            return inGroup + added.filter { it.id !in inGroupIds }
        }

        private fun categoryOrderIndex(order: Map<String, Int>, entry: IndexedValue<Category>): Comparable<*> {
            // Categories missing from the order map sort after every ordered one.
            return order[entry.value.id] ?: Int.MAX_VALUE
        }

        private fun trimmed(value: String): String {
            return value.trim()
        }

        private fun lowercaseName(category: Category): Comparable<*> {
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
            category: Category,
        ): Comparable<*> {
            // Categories without a source rank -1, ahead of every sourced one. Sources missing
            // from a custom order rank last with Int.MAX_VALUE.
            val sourceId = category.sourceId ?: return -1
            if (settings.customCategoryOrder) {
                return order[sourceId] ?: Int.MAX_VALUE
            }
            return 0
        }

        private fun indexOf(entry: IndexedValue<Category>): Comparable<*> {
            return entry.index
        }
    }
}
