package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayerController(
    private val database: ChannelDataStore,
    private val repository: PlaylistRepository,
    val monitor: PlaybackManager,
    private val preferences: ChannelLoader,
    private val clock: LiveTvChannelStore,
    private val fileStore: PlaylistUpdater,
    private val clock2: FavoritesRowSync,
    private val accountState: PreferenceStore,
    private val analytics: Analytics,
    blurSource: BlurSource
) : ViewModel() {

    private var lastChannels: List<Channel>? = null
    private var lastFilter: ChannelFilter? = null
    private var lastSettings: LiveTvSettings? = null
    private var lastCategory: String? = null
    private var lastQuery: String? = null
    private var lastEditable: Boolean = false
    private var lastState: LiveTvUiState? = null

    @Volatile
    private var isUpdating: Boolean = false

    @Volatile
    private var activeLoad: ZapWindow? = null

    private var job: Job? = null
    private var refreshJob: Job? = null

    /**
     * Where blur is unsupported, CLASSIC is used whatever the preference says.
     */
    val blurMode: StateFlow<BlurMode> =
        combine(
            blurSource.isBlurSupported,
            blurSource.preferredBlurMode
        ) { supported, mode ->
            if (supported) mode else BlurMode.CLASSIC
        }.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            BlurMode.CLASSIC
        )

    val settings: StateFlow<LiveTvSettings> =
        repository.settings
            .stateIn(viewModelScope, SharingStarted.Eagerly, LiveTvSettings())

    val selectedSource: StateFlow<ChannelFilter> =
        repository.filter
            .stateIn(viewModelScope, SharingStarted.Eagerly, ChannelFilter())

    val favouriteIds = database.favouriteIds

    val playbackStatus = monitor.playbackStatus

    val syncState = database.syncState

    val channelEvents = database.channelEvents

    private val _currentTime = MutableStateFlow(System.currentTimeMillis())
    val currentTime: StateFlow<Long> = _currentTime

    private val searchQuery = MutableStateFlow("")

    /**
     * With the guide turned off this emits an empty map, so guide rows and lookups see no
     * programmes.
     */
    val channelPrograms: StateFlow<Map<String, List<CatchupState>>> =
        combine(
            database.programs,
            settings.map { it.showGuide }.distinctUntilChanged()
        ) { programs, enabled ->
            if (enabled) programs else emptyMap()
        }.flowOn(Dispatchers.Default)
            .stateIn(
                viewModelScope,
                SharingStarted.Eagerly,
                emptyMap()
            )

    val canDeleteChannel: StateFlow<Boolean> =
        repository.preferences
            .map { it.canDeleteChannel }
            .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    val allChannels = clock.channels

    val appSettings =
        repository.appSettings
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Editing is allowed only while deletion is permitted and the network is connected. The first
     * three flows are grouped into a Triple to keep this combine at four inputs.
     */
    val uiState: StateFlow<LiveTvUiState> =
        combine(
            combine(allChannels, selectedSource, settings) { channels, filter, currentSettings ->
                Triple(channels, filter, currentSettings)
            },
            preferences.selectedCategory,
            searchQuery,
            combine(canDeleteChannel, NetworkStatus.isConnected) { allowed, connected ->
                allowed && connected
            }
        ) { (channels, filter, currentSettings), category, query, editable ->
            buildItem(channels, filter, currentSettings, category, query, editable)
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.Eagerly, LiveTvUiState())

    init {
        database.initialize()

        viewModelScope.launch {
            // A failed or null lookup skips marking the channel as read.
            val channel = runCatching { repository.lastPlayedChannel() }.getOrNull() ?: return@launch
            withContext(Dispatchers.IO) {
                markChannelRead(channel)
            }
        }

        viewModelScope.launch {
            // Keeps the programme guide loaded from three hours back to twelve hours ahead.
            while (true) {
                _currentTime.value = System.currentTimeMillis()
                database.loadPrograms(
                    _currentTime.value - 10800000L,
                    _currentTime.value + 43200000L
                )
                // The loop lives as long as viewModelScope, so the clock and the programme window
                // move forward every 30 seconds until the controller is cleared.
                delay(30000L)
            }
        }

        viewModelScope.launch {
            // Each sync-state emission also refreshes the clock, so guide rows are rebuilt against
            // fresh programmes without waiting for the next 30-second tick.
            database.syncState.collect {
                _currentTime.value = System.currentTimeMillis()
            }
        }

        viewModelScope.launch {
            // Only a change in isPlaying or channelId passes the filter, and collectLatest cancels
            // an unfinished updateZapWindow when a newer key arrives.
            combine(uiState, monitor.playbackStatus) { state, status ->
                PlaybackKey(status.isPlaying, state.query)
            }.distinctUntilChanged { old, new ->
                old.isPlaying == new.isPlaying && old.channelId == new.channelId
            }.collectLatest { key ->
                updateZapWindow(uiState.value, key.channelId)
            }
        }

        viewModelScope.launch {
            val filter = repository.filter.first()
            // The category is seeded only when nothing is selected yet, and only after the stored
            // filter has emitted once.
            if (preferences.selectedCategory.value == null) {
                val currentSettings = repository.currentSettings()
                preferences.selectedCategory.value =
                    if (currentSettings.rememberCategory) filter.lastCategory else null
            }
        }
    }

    val dynamicLists = monitor.dynamicLists

    private val pendingExternalIds = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * On a duplicate key, the pending value wins over the stored one.
     */
    val externalIds: StateFlow<Map<String, String>> =
        combine(database.externalIds, pendingExternalIds) { stored, pending ->
            stored + pending
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyMap())

    val playlistEntries = preferences.playlistEntries

    private val playbackError: MutableStateFlow<String?> =
        MutableStateFlow(null)

    val playbackState: StateFlow<String?> =
        playbackError

    val channelNames =
        repository.preferences
            .map { it.channelNames }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val remotePlaylist = database.remotePlaylist

    val guideRows: StateFlow<List<ChannelNowNext>> =
        combine(
            combine(allChannels, selectedSource, settings) { channels, filter, currentSettings ->
                Triple(channels, filter, currentSettings)
            },
            channelPrograms,
            currentTime
        ) { (channels, filter, currentSettings), schedule, now ->
            if (!currentSettings.showGuide || channels.isEmpty()) {
                return@combine emptyList<ChannelNowNext>()
            }
            // A blank guide source is treated the same as "favorites".
            val source = when (currentSettings.guideSource) {
                "", "favorites" -> "__fav__"
                "recent" -> "__recent__"
                else -> currentSettings.guideSource
            }
            // With no limit set, 100 is used. The fetch size is four times the limit, clamped to
            // 100..500, so 20 fetches 100, 100 fetches 400 and 200 fetches 500.
            val limit = if (currentSettings.guideLimit > 0) currentSettings.guideLimit else 100
            val page = if (isPagedSource(source, filter, currentSettings)) {
                fetchPage(source, 0, (limit * 4).coerceIn(100, 500))
            } else {
                loadPageFromDb(source)
            }
            var rows: List<ChannelNowNext> = page.channels.map { channel ->
                val programs = schedule[channel.id] ?: emptyList()
                // The programme on air is the first one whose half-open range [start, end)
                // contains now.
                val current = programs.firstOrNull { now >= it.start && now < it.end }
                // The next programme is the first in list order that starts at or after the
                // current one ends, or at or after now when nothing is on air.
                val next = programs.firstOrNull { it.start >= (current?.end ?: now) }
                ChannelNowNext(channel, current, next)
            }
            if (currentSettings.hideEmptyGuideRows) {
                // Rows with nothing on air or only a placeholder title are dropped before sorting
                // and before the limit is applied.
                rows = rows.filter {
                    it.current != null && !ChannelDataStore.isPlaceholderTitle(it.current.title)
                }
            }
            // Any other sort value keeps the page order. For "ending", rows with no current
            // programme have a null key and sort first.
            when (currentSettings.guideSort) {
                "number" -> rows = rows.sortedBy { it.channel.number }
                "ending" -> rows = rows.sortedBy { it.current?.end }
            }
            // The default of 100 only sizes the fetch. Rows are cut only when the user has set a
            // positive limit.
            if (currentSettings.guideLimit > 0) rows.take(currentSettings.guideLimit) else rows
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList())

    val channelHistory = database.channelHistory

    val playlistSummary =
        combine(
            database.remotePlaylist,
            database.channelHistory,
            repository.filter.map { it.lastCategory }.distinctUntilChanged()
        ) { playlist, history, category ->
            if (playlist == null || category == null) emptyMap() else history
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val channelLogos =
        repository.preferences
            .map { it.channelLogos }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val categoryOrder =
        repository.categoryOrder
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val channelNumbers =
        repository.preferences
            .map { it.channelNumbers }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val hiddenGroups =
        repository.hiddenGroups
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val pendingSelection = preferences.pendingSelection
}
