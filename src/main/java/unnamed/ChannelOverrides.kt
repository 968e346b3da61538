/*
 * Keeps the live-TV app's settings, channel overrides, favourites, history, custom groups, channel
 * order and reminders in one Preferences DataStore, and passes playlist sources through to
 * PlaylistRepository. Reads are flows over dataStore.data, so each change to the store produces a
 * fresh value. Writes to this store happen inside dataStore.edit blocks that read, change and
 * write in one transaction, so two concurrent edits cannot lose each other's changes. Lists and
 * maps are kept as JSON text in string preferences and turned back into collections by the parse
 * helpers, which read unparsable text as empty. The nested Flow and FlowCollector classes wrap
 * dataStore.data and call back into the owner's parsers.
 */
package unnamed

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import dev.iamdeepak.openstrm.livetv.pip.PipPosition
import dev.iamdeepak.openstrm.livetv.pip.PipSize
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * dataStore holds every key in Keys; playlists owns the playlist sources, while per-source extras
 * such as provider, timeout and sort flag are kept here in JSON maps keyed by source id.
 */
public class ChannelOverrides(
    private val dataStore: DataStore<Preferences>,
    private val playlists: PlaylistRepository,
) {
    /**
     * A cold flow: each call to collect starts its own collection of upstream, so two collectors
     * read the store independently and nothing is cached between them.
     */
    public class SettingsFlow(
        private val upstream: Flow<Preferences>,
        private val owner: ChannelOverrides
    ) : Flow<AppSettings> {
        /**
         * The wrapping collector converts each Preferences snapshot and emits the result in the
         * caller's coroutine, so a slow downstream collector also slows reading upstream.
         */
        override suspend fun collect(collector: FlowCollector<AppSettings>) {
            upstream.collect(SettingsFlowCollector(collector, owner))
        }

        public class SettingsFlowCollector(
            private val collector: FlowCollector<AppSettings>,
            private val owner: ChannelOverrides
        ) : FlowCollector<Preferences> {
            /**
             * One AppSettings() is built per snapshot only to supply fallbacks. Adding a setting
             * means a key in Keys, a read here and an argument at the matching position in the
             * constructor call below.
             */
            override suspend fun emit(value: Preferences) {
                // Every stored value falls back to the default settings when absent.
                val defaults = AppSettings()
                val onDemandInStreams = value[Keys.ON_DEMAND_IN_STREAMS] ?: defaults.onDemandInStreams
                val favoritesGroup = value[Keys.FAVORITES_GROUP] ?: defaults.favoritesGroup
                val sidebar = value[Keys.SIDEBAR] ?: defaults.sidebar
                val confirmBack = value[Keys.CONFIRM_BACK] ?: defaults.confirmBack
                val backFullscreen = value[Keys.BACK_FULLSCREEN] ?: defaults.backFullscreen
                val onDemandAddonPosters = value[Keys.ON_DEMAND_ADDON_POSTERS] ?: defaults.onDemandAddonPosters
                val appLanguage = value[Keys.APP_LANGUAGE] ?: defaults.appLanguage
                val showChannelNames = value[Keys.SHOW_CHANNEL_NAMES] ?: defaults.showChannelNames
                val showChannelNumbers = value[Keys.SHOW_CHANNEL_NUMBERS] ?: defaults.showChannelNumbers
                val parentalLock = value[Keys.PARENTAL_LOCK] ?: defaults.parentalLock
                val showChannelLogos = value[Keys.SHOW_CHANNEL_LOGOS] ?: defaults.showChannelLogos
                val programDetails = value[Keys.PROGRAM_DETAILS] ?: defaults.programDetails
                // epgOffset is an Int key, so a stored value of another type under the same name
                // is not read through this key.
                val epgOffset = value[Keys.EPG_OFFSET] ?: defaults.epgOffset
                val recentGroup = value[Keys.RECENT_GROUP] ?: defaults.recentGroup
                // Unknown enum names fall back to the default.
                val zapKeyChannels = value[Keys.ZAP_KEY_CHANNELS]?.let { name ->
                    runCatching { ZapMode.valueOf(name) }.getOrNull()
                } ?: defaults.zapKeyChannels
                val autoPlayLastChannel = value[Keys.AUTO_PLAY_LAST_CHANNEL] ?: defaults.autoPlayLastChannel
                val reverseZap = value[Keys.REVERSE_ZAP] ?: defaults.reverseZap
                val rememberGroup = value[Keys.REMEMBER_GROUP] ?: defaults.rememberGroup
                val fontScalePercent = value[Keys.FONT_SCALE_PERCENT] ?: defaults.fontScalePercent
                val imageCacheSizeMb = value[Keys.IMAGE_CACHE_SIZE_MB] ?: defaults.imageCacheSizeMb
                val epgRefreshHours = value[Keys.EPG_REFRESH_HOURS] ?: defaults.epgRefreshHours
                val epgPastHours = value[Keys.EPG_PAST_HOURS] ?: defaults.epgPastHours
                val epgFutureDays = value[Keys.EPG_FUTURE_DAYS] ?: defaults.epgFutureDays
                val storeEpgDescription = value[Keys.STORE_EPG_DESCRIPTION] ?: defaults.storeEpgDescription
                val channelPreview = value[Keys.CHANNEL_PREVIEW] ?: defaults.channelPreview
                val autoReconnect = value[Keys.AUTO_RECONNECT] ?: defaults.autoReconnect
                // valueOf is exact and case-sensitive, so a stored name that matches no LogoSource
                // constant, for example "auto" against a constant AUTO, throws; runCatching turns
                // that into null and defaults.logoSource is used.
                val logoSource = value[Keys.LOGO_SOURCE]?.let { name ->
                    runCatching { LogoSource.valueOf(name) }.getOrNull()
                } ?: defaults.logoSource
                val matchFrameRate = value[Keys.MATCH_FRAME_RATE] ?: defaults.matchFrameRate
                val overlayMode = value[Keys.OVERLAY_MODE] ?: defaults.overlayMode
                val use24hClock = value[Keys.USE_24H_CLOCK] ?: defaults.use24hClock
                val qualityBadges = value[Keys.QUALITY_BADGES] ?: defaults.qualityBadges
                val epgSyncAtStartup = value[Keys.EPG_SYNC_AT_STARTUP] ?: defaults.epgSyncAtStartup
                val audioPassthroughMode = value[Keys.AUDIO_PASSTHROUGH_MODE] ?: defaults.audioPassthroughMode
                val sequentialNumbers = value[Keys.SEQUENTIAL_NUMBERS] ?: defaults.sequentialNumbers
                val developerTools = value[Keys.DEVELOPER_TOOLS] ?: defaults.developerTools
                val epgSyncWifiOnly = value[Keys.EPG_SYNC_WIFI_ONLY] ?: defaults.epgSyncWifiOnly
                val channelSort = value[Keys.CHANNEL_SORT] ?: defaults.channelSort
                val catchupPreferHls = value[Keys.CATCHUP_PREFER_HLS] ?: defaults.catchupPreferHls
                val aspectMode = value[Keys.ASPECT_MODE] ?: defaults.aspectMode
                val lockPinned = value[Keys.LOCK_PINNED] ?: defaults.lockPinned
                val smallHeader = value[Keys.SMALL_HEADER] ?: defaults.smallHeader
                val showOnDemand = value[Keys.SHOW_ON_DEMAND] ?: defaults.showOnDemand
                val expandedExtraText = value[Keys.EXPANDED_EXTRA_TEXT] ?: defaults.expandedExtraText
                val groupPlaylistHeadings = value[Keys.GROUP_PLAYLIST_HEADINGS] ?: defaults.groupPlaylistHeadings
                val openFullscreen = value[Keys.OPEN_FULLSCREEN] ?: defaults.openFullscreen
                val onDemandAddons = value[Keys.ON_DEMAND_ADDONS] ?: defaults.onDemandAddons
                val compactList = value[Keys.COMPACT_LIST] ?: defaults.compactList
                val browseByName = value[Keys.BROWSE_BY_NAME] ?: defaults.browseByName
                val infoBannerAutoHide = value[Keys.INFO_BANNER_AUTO_HIDE] ?: defaults.infoBannerAutoHide
                val lockAdult = value[Keys.LOCK_ADULT] ?: defaults.lockAdult
                val highlightCurrentPrograms = value[Keys.HIGHLIGHT_CURRENT_PROGRAMS] ?: defaults.highlightCurrentPrograms
                val showCatchupIcon = value[Keys.SHOW_CATCHUP_ICON] ?: defaults.showCatchupIcon
                val preferHls = value[Keys.PREFER_HLS] ?: defaults.preferHls
                val dimPastPrograms = value[Keys.DIM_PAST_PROGRAMS] ?: defaults.dimPastPrograms
                val retryOnError = value[Keys.RETRY_ON_ERROR] ?: defaults.retryOnError
                val startOnLive = value[Keys.START_ON_LIVE] ?: defaults.startOnLive
                val reminderLeadMinutes = value[Keys.REMINDER_LEAD_MINUTES] ?: defaults.reminderLeadMinutes
                val showNowNextLine = value[Keys.SHOW_NOW_NEXT_LINE] ?: defaults.showNowNextLine
                val autoRelease = value[Keys.AUTO_RELEASE] ?: defaults.autoRelease
                val infoShowClock = value[Keys.INFO_SHOW_CLOCK] ?: defaults.infoShowClock
                val autoRefreshPlaylist = value[Keys.AUTO_REFRESH_PLAYLIST] ?: defaults.autoRefreshPlaylist
                val vodMergeDuplicates = value[Keys.VOD_MERGE_DUPLICATES] ?: defaults.vodMergeDuplicates
                val infoShowDescription = value[Keys.INFO_SHOW_DESCRIPTION] ?: defaults.infoShowDescription
                val resumeLastPreview = value[Keys.RESUME_LAST_PREVIEW] ?: defaults.resumeLastPreview
                val showInSearch = value[Keys.SHOW_IN_SEARCH] ?: defaults.showInSearch
                val parentalPin = value[Keys.PARENTAL_PIN] ?: defaults.parentalPin
                val startPage = value[Keys.START_PAGE] ?: defaults.startPage
                val theme = value[Keys.THEME] ?: defaults.theme
                val infoBannerSeconds = value[Keys.INFO_BANNER_SECONDS] ?: defaults.infoBannerSeconds
                val showGroupCounts = value[Keys.SHOW_GROUP_COUNTS] ?: defaults.showGroupCounts
                val infoShowChips = value[Keys.INFO_SHOW_CHIPS] ?: defaults.infoShowChips
                val infoResolutionRaw = value[Keys.INFO_RESOLUTION_RAW] ?: defaults.infoResolutionRaw
                val allChannelsGroup = value[Keys.ALL_CHANNELS_GROUP] ?: defaults.allChannelsGroup
                val bufferSize = value[Keys.BUFFER_SIZE] ?: defaults.bufferSize
                val paletteType = value[Keys.PALETTE_TYPE] ?: defaults.paletteType
                val videoDecoder = value[Keys.VIDEO_DECODER] ?: defaults.videoDecoder
                val audioDecoder = value[Keys.AUDIO_DECODER] ?: defaults.audioDecoder
                val udpProxyEnabled = value[Keys.UDP_PROXY_ENABLED] ?: defaults.udpProxyEnabled
                // The port on the next line is clamped after the fallback, so the default is
                // clamped too. A stored 0 becomes 1 and 70000 becomes 65535.
                val udpProxyHost = value[Keys.UDP_PROXY_HOST] ?: defaults.udpProxyHost
                // Keep the port within the valid TCP/UDP range.
                val udpProxyPort = (value[Keys.UDP_PROXY_PORT] ?: defaults.udpProxyPort).coerceIn(1, 65535)
                val showPlaylistInInfo = value[Keys.SHOW_PLAYLIST_IN_INFO] ?: defaults.showPlaylistInInfo
                // Unlike the other settings, defaults is not consulted here. The raw stored
                // string, possibly null, goes to PipPosition.fromKey, and the key of the value it
                // returns is what the settings hold. The same holds for pipSize on the next line.
                val pipPosition = PipPosition.fromKey(value[Keys.PIP_POSITION]).key
                val pipSize = PipSize.fromKey(value[Keys.PIP_SIZE]).key
                val browseByChannelName = value[Keys.BROWSE_BY_CHANNEL_NAME] ?: defaults.browseByChannelName
                val autoPip = value[Keys.AUTO_PIP] ?: defaults.autoPip
                val pipControls = value[Keys.PIP_CONTROLS] ?: defaults.pipControls
                val epgUrl = value[Keys.EPG_URL] ?: defaults.epgUrl
                // The arguments are positional, so their order must match AppSettings's parameter
                // order exactly. Swapping two values of the same type would still compile.
                collector.emit(
                    AppSettings(
                        onDemandInStreams, favoritesGroup, sidebar, confirmBack, backFullscreen,
                        onDemandAddonPosters, appLanguage, showChannelNames, showChannelNumbers, parentalLock,
                        showChannelLogos, programDetails, epgOffset, recentGroup, zapKeyChannels,
                        autoPlayLastChannel, reverseZap, rememberGroup, fontScalePercent, imageCacheSizeMb,
                        epgRefreshHours, epgPastHours, epgFutureDays, storeEpgDescription, channelPreview,
                        autoReconnect, logoSource, matchFrameRate, overlayMode, use24hClock, qualityBadges,
                        epgSyncAtStartup, audioPassthroughMode, sequentialNumbers, developerTools,
                        epgSyncWifiOnly, channelSort, catchupPreferHls, aspectMode, lockPinned, smallHeader,
                        showOnDemand, expandedExtraText, groupPlaylistHeadings, openFullscreen, onDemandAddons,
                        compactList, browseByName, infoBannerAutoHide, lockAdult, highlightCurrentPrograms,
                        showCatchupIcon, preferHls, dimPastPrograms, retryOnError, startOnLive,
                        reminderLeadMinutes, showNowNextLine, autoRelease, infoShowClock, autoRefreshPlaylist,
                        vodMergeDuplicates, infoShowDescription, resumeLastPreview, showInSearch, parentalPin,
                        startPage, theme, infoBannerSeconds, showGroupCounts, infoShowChips, infoResolutionRaw,
                        allChannelsGroup, bufferSize, paletteType, videoDecoder, audioDecoder, udpProxyEnabled,
                        udpProxyHost, udpProxyPort, showPlaylistInInfo, pipPosition, pipSize,
                        browseByChannelName, autoPip, pipControls, epgUrl
                    )
                )
            }
        }
    }

    /**
     * Emits the CHANNEL_LOGO_SIZE JSON map once per store snapshot, with its text values turned
     * into Longs.
     */
    public class ChannelMapFlow(
        private val upstream: Flow<Preferences>,
        private val owner: ChannelOverrides
    ) : Flow<Map<String, Long>> {
        override suspend fun collect(collector: FlowCollector<Map<String, Long>>) {
            upstream.collect(ChannelMapFlowCollector(collector, owner))
        }

        public class ChannelMapFlowCollector(
            private val collector: FlowCollector<Map<String, Long>>,
            private val owner: ChannelOverrides
        ) : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // For example, stored {"a":"12","b":"big"} gives {a=12, b=0}. An absent key or
                // malformed JSON gives an empty map.
                val map = owner.parseStringMap(value[Keys.CHANNEL_LOGO_SIZE])
                // Values that are not valid numbers become 0.
                val result = map.mapValues { (_, stored) -> stored.toLongOrNull() ?: 0L }
                collector.emit(result)
            }
        }
    }

    /**
     * A function object with the shape of dataStore.edit's transform. It moves url to the front of
     * the CHANNEL_URLS list, so passing it to edit runs the whole reorder as one transaction.
     */
    public class PlaylistUpdater(
        private val url: String,
        private val owner: ChannelOverrides
    ) : suspend (MutablePreferences) -> Unit {
        /**
         * For example, stored ["B","a","C"] with url "A" becomes ["A","B","C"]. If eight other
         * URLs are already stored, the last one falls off.
         */
        override suspend fun invoke(scope: MutablePreferences) {
            val first = listOf(url)
            val others = ArrayList<String>()
            for (element in owner.parseStringList(scope[Keys.CHANNEL_URLS])) {
                if (!element.equals(url, ignoreCase = true)) {
                    others.add(element)
                }
            }
            // The given URL goes first; the list keeps at most 8 entries.
            val urls = (first + others).take(8)
            // Written back as a JSON array string, the same format parseStringList reads.
            scope[Keys.CHANNEL_URLS] = JSONArray(urls).toString()
        }
    }

    /**
     * Emits the CHANNEL_OVERRIDES JSON object as a map, once per store snapshot.
     */
    public class OverridesFlow(
        private val upstream: Flow<Preferences>,
        private val owner: ChannelOverrides
    ) : Flow<Map<String, String>> {
        override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
            upstream.collect(OverridesFlowCollector(collector, owner))
        }

        public class OverridesFlowCollector(
            private val collector: FlowCollector<Map<String, String>>,
            private val owner: ChannelOverrides
        ) : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // Values are passed through unchanged; absent or unreadable text gives an empty
                // map.
                val map = owner.parseStringMap(value[Keys.CHANNEL_OVERRIDES])
                collector.emit(map)
            }
        }
    }

    /**
     * Orders channels by the natural order of id; compareValues treats a null as smaller than any
     * value.
     */
    public class SortByKeyComparator : Comparator<Channel> {
        override fun compare(entry: Channel, otherEntry: Channel): Int {
            return compareValues(entry.id, otherEntry.id)
        }
    }

    /** The settings, read again on every change of the store. */
    fun observeSettings(): Flow<AppSettings> = SettingsFlow(dataStore.data, this)

    /**
     * first() suspends until the store delivers its current snapshot, then cancels the collection,
     * so this reads once and does not keep observing.
     */
    suspend fun loadSettings(): AppSettings = observeSettings().first()

    /**
     * Delegates to the repository; the sources are not stored in this DataStore.
     */
    suspend fun loadSources(): List<PlaylistSource> = playlists.loadPlaylists()

    /** Where each movie or episode was left, by id, for resuming. */
    fun cacheFlow(): Flow<Map<String, Long>> = dataStore.data.map { prefs ->
        parseStringMap(prefs[Keys.VOD_PROGRESS]).mapNotNull { (id, position) -> position.toLongOrNull()?.let { id to it } }.toMap()
    }

    /** Stores where [id] was left; 0 (watched to the end, or reset) forgets it. */
    suspend fun purgeStaleStreams(id: String, positionMs: Long) =
        editMap(Keys.VOD_PROGRESS, id, positionMs.takeIf { it > 0 }?.toString())

    /** The user's own changes to the channel list. */
    fun observeChannelList(): Flow<ChannelList> = dataStore.data.map { prefs ->
        ChannelList(
            names = parseStringMap(prefs[Keys.CHANNEL_OVERRIDES]),
            numbers = parseStringMap(prefs[Keys.numbersKey()]).mapNotNull { (key, number) ->
                number.toIntOrNull()?.let { key to it }
            }.toMap(),
            favorites = prefs[Keys.primarySetKey()].orEmpty(),
            hidden = prefs[Keys.secondarySetKey()].orEmpty(),
            hiddenGroups = prefs[Keys.extraSetKey()].orEmpty(),
            recent = parseStringList(prefs[Keys.recentValuesKey()]),
            lastChannelId = prefs[Keys.currentValueKey()],
            lastGroup = prefs[Keys.textKey()],
            groupOrder = parseGroupOrder(prefs[Keys.listKey()]),
            groupRowOrder = jsonStrings(parseOrder(prefs[Keys.listKey()]).optJSONArray("groups")),
            groupMembers = parseMemberLists(prefs[Keys.listKeyAlt()])
                .filter { !it.id.startsWith("custom:") }.associate { it.id to it.members },
            customLists = parseMemberLists(prefs[Keys.listKeyAlt()]).filter { it.id.startsWith("custom:") },
            reminders = parseReminders(prefs[Keys.REMINDERS]),
            tagFilter = prefs[Keys.TAG_FILTER].orEmpty(),
            qualities = parseStringMap(prefs[Keys.CHANNEL_QUALITY]),
        )
    }

    /** The live-TV settings, read again on every change of the store. */
    val liveTvSettingsFlow: Flow<LiveTvSettings> = dataStore.data.map { it.toLiveTvSettings() }

    /** Applies [update] to the stored settings in one edit, so two updates cannot interleave. */
    suspend fun applyUpdate(update: (LiveTvSettings) -> LiveTvSettings) {
        // Reading and writing inside one edit means update always receives the latest stored
        // values. If update throws, edit writes nothing.
        dataStore.edit { prefs -> prefs.putLiveTvSettings(update(prefs.toLiveTvSettings())) }
    }

    /** Puts every live-TV setting back to its default. */
    suspend fun removeDefaults() = applyUpdate { LiveTvSettings() }

    /**
     * Returned as is from the repository, so it changes only when the repository's flow emits.
     */
    fun playlistsFlow(): Flow<List<PlaylistSource>> = playlists.playlists

    /** The playlist sources that publish rows to the TV home screen. */
    val rowsFlow: Flow<List<PlaylistSource>> = playlists.playlists.map { list -> list.filter { it.recommendationsEnabled } }

    /**
     * When the home-screen rows first saw each playlist channel, by "playlist id|channel key", so
     * channels added to a known playlist can be marked new.
     */
    fun firstSeenFlow(): Flow<Map<String, Long>> = dataStore.data.map { prefs ->
        parseStringMap(prefs[Keys.FIRST_SEEN]).mapValues { (_, time) -> time.toLongOrNull() ?: 0L }
    }

    /** Replaces the whole first-seen map; an empty map forgets every playlist. */
    suspend fun saveFirstSeen(firstSeen: Map<String, Long>) {
        // The times are stored as decimal text inside a JSON object, which firstSeenFlow reads
        // back with toLongOrNull. For example {"p1|k":1700} is stored as {"p1|k":"1700"}.
        dataStore.edit { it[Keys.FIRST_SEEN] = JSONObject(firstSeen.mapValues { (_, time) -> time.toString() }).toString() }
    }

    /**
     * Disabled sources are dropped, and so are sources whose buildXmltvUrl gives null. Each
     * remaining source becomes an EpgSource with its id, name and that URL, recomputed whenever
     * the playlists change.
     */
    fun epgSourcesFlow(): Flow<List<EpgSource>> = playlists.playlists.map { list ->
        list.filter { it.enabled }.mapNotNull { source -> source.buildXmltvUrl()?.let { EpgSource(source.id, source.name, it) } }
    }

    /**
     * TAG_FILTER is a real string set rather than JSON text; an absent key gives an empty filter.
     */
    val channelFilterFlow: Flow<ChannelFilter> = dataStore.data.map { ChannelFilter(it[Keys.TAG_FILTER].orEmpty()) }

    suspend fun setTagFilter(tag: String) {
        // Adding to a set leaves it unchanged if tag is already present. Nothing here removes a
        // single tag; clearTags removes them all.
        dataStore.edit { it[Keys.TAG_FILTER] = it[Keys.TAG_FILTER].orEmpty() + tag }
    }

    /**
     * Removing the key makes channelFilterFlow emit an empty filter.
     */
    suspend fun clearTags() = remove(Keys.TAG_FILTER)

    /** A null or blank name keeps the source's own name. */
    suspend fun setSourceName(id: String, name: String?) = playlists.edit(id) { it.copy(name = name?.trim()?.ifEmpty { null } ?: it.name) }

    /**
     * The change is made through the repository's edit for that source id, not through this
     * DataStore.
     */
    suspend fun setStatus(id: String, enabled: Boolean) = playlists.edit(id) { it.copy(enabled = enabled) }

    /**
     * The two writes go to different stores in two steps, so a collector can see the new name
     * before the new provider. A blank label keeps the old name, while an empty provider is still
     * stored because editMap removes an entry only on null.
     */
    suspend fun setLabel(id: String, label: String, provider: String) {
        setSourceName(id, label)
        editMap(Keys.SOURCE_PROVIDERS, id, provider)
    }

    /**
     * Stored as decimal text under the source id in the SOURCE_TIMEOUTS JSON map.
     */
    suspend fun setTimeout(id: String, timeout: Long) = editMap(Keys.SOURCE_TIMEOUTS, id, timeout.toString())

    /**
     * Stored as the text "true" or "false" under the source id.
     */
    suspend fun setSortFlag(id: String, enabled: Boolean) = editMap(Keys.SOURCE_SORT_FLAGS, id, enabled.toString())

    /**
     * Removes the favourite set entirely, so observeChannelList reads an empty set.
     */
    suspend fun clearFavorites() = remove(Keys.primarySetKey())

    /**
     * The recent list is JSON text under RECENT_CHANNELS; removing it makes parseStringList return
     * an empty list.
     */
    suspend fun clearRecents() = remove(Keys.recentValuesKey())

    /** The channels last watched and the group they were in. */
    suspend fun clearHistory() = remove(Keys.currentValueKey(), Keys.previousValueKey(), Keys.textKey())

    /**
     * Drops every stored resume position at once; purgeStaleStreams drops a single one.
     */
    suspend fun clearWatchProgress() = remove(Keys.VOD_PROGRESS)

    /**
     * Removes every reminder; removeReminder drops the matching ones only.
     */
    suspend fun clearReminders() = remove(Keys.REMINDERS)

    /**
     * Clears the text stored under SEARCH_TEXT.
     */
    suspend fun clearSearchHistory() = remove(Keys.extraTextKey())

    /** Everything in the live-TV store: sources, settings, overrides, favourites and history. */
    suspend fun clearAll() {
        // clear() drops every key of this DataStore in one edit, including keys that no accessor
        // here reads.
        dataStore.edit { it.clear() }
    }

    private suspend fun remove(vararg keys: Preferences.Key<*>) {
        // All keys go in one transaction, so collectors never see a partial clear; removing an
        // absent key does nothing.
        dataStore.edit { prefs -> keys.forEach { prefs.remove(it) } }
    }

    /** The whole store as JSON, each value under its key with its type, for a backup. */
    suspend fun exportJson(): JSONObject {
        // Each entry has the form name → {"type": ..., "value": ...}, for example
        // "show_channel_names" → {"type":"Boolean","value":true}.
        val json = JSONObject()
        // A single snapshot of the store, so the export is consistent even if an edit happens
        // during it.
        for ((key, value) in dataStore.data.first().asMap()) {
            // A set is exported as a JSON array, which importJson reads back with optJSONArray.
            val stored = if (value is Set<*>) JSONArray(value.toList()) else value
            // The type is the value's Java class simple name. Boolean, Integer, Long and String
            // match importJson's cases, and a set's class name falls into its else branch. A Float
            // or Double entry would be exported as "Float" or "Double", land in that else branch,
            // find no array and be skipped.
            json.put(key.name, JSONObject().put("type", value.javaClass.simpleName).put("value", stored))
        }
        return json
    }

    /** Replaces the store with what [exportJson] wrote; an entry of an unknown type is skipped. */
    suspend fun importJson(json: JSONObject) {
        // The clear and every put happen in one edit. If any entry throws, for example because it
        // is not a JSON object or lacks "type", the edit is abandoned and the old store stays as
        // it was.
        dataStore.edit { prefs ->
            prefs.clear()
            // Each JSON name becomes the key name, so keys round-trip with the names they were
            // exported under.
            for (name in json.keys()) {
                val entry = json.getJSONObject(name)
                // Only the four listed type names are read as scalars; any other type is taken as
                // a string set if its value is an array.
                when (entry.getString("type")) {
                    "Boolean" -> prefs[booleanPreferencesKey(name)] = entry.getBoolean("value")
                    "Integer" -> prefs[intPreferencesKey(name)] = entry.getInt("value")
                    "Long" -> prefs[longPreferencesKey(name)] = entry.getLong("value")
                    "String" -> prefs[stringPreferencesKey(name)] = entry.getString("value")
                    else -> entry.optJSONArray("value")?.let { array ->
                        prefs[stringSetPreferencesKey(name)] = (0 until array.length()).map { array.getString(it) }.toSet()
                    }
                }
            }
        }
    }

    /** A null or blank name drops the rename. */
    suspend fun setChannelName(key: String, name: String?) = editMap(Keys.CHANNEL_OVERRIDES, key, name?.trim()?.ifEmpty { null })

    /**
     * A null number removes the entry. Numbers are stored as text, and observeChannelList drops
     * any entry whose text is not an Int.
     */
    suspend fun setChannelNumber(key: String, number: Int?) = editMap(Keys.numbersKey(), key, number?.toString())

    suspend fun setFavorite(key: String, favorite: Boolean) {
        dataStore.edit { UpdateSetAction(favorite, key).invoke(it) }
    }

    suspend fun setHidden(key: String, hidden: Boolean) {
        dataStore.edit { UpdateSetStringAction(hidden, key).invoke(it) }
    }

    suspend fun setGroupHidden(groupId: String, hidden: Boolean) {
        dataStore.edit { UpdateSetStringAltAction(hidden, groupId).invoke(it) }
    }

    /** Of the channels [ids], makes those in [favorites] the favourites; the others' stay as they are. */
    suspend fun setFavorites(ids: List<String>, favorites: Set<String>) {
        // Example: stored {a,b,x}, ids [a,b,c] and favorites {b,c,z}. Removing the ids leaves {x},
        // and adding favorites ∩ ids gives {x,b,c}. z is ignored because it is not in ids, and x
        // is untouched because it is outside ids.
        dataStore.edit { prefs ->
            prefs[Keys.primarySetKey()] = prefs[Keys.primarySetKey()].orEmpty() - ids.toSet() + favorites.intersect(ids.toSet())
        }
    }

    /** Makes [key] the current channel and the newest of the recent ones. */
    suspend fun saveLastChannel(key: String) {
        dataStore.edit { CoroutineFilter(key, this).invoke(it) }
    }

    private suspend fun editMap(mapKey: Preferences.Key<String>, key: String, value: String?) {
        // The read and the write happen in one transaction. If the stored text is absent or
        // unreadable, the map starts empty, so the result holds only this change.
        dataStore.edit { prefs ->
            val map = parseStringMap(prefs[mapKey]).toMutableMap()
            // A null value deletes key; any other value, including an empty string, is stored.
            if (value == null) map.remove(key) else map[key] = value
            // The cast selects JSONObject's Map constructor, which writes each entry as a JSON
            // string value.
            prefs[mapKey] = JSONObject(map as Map<*, *>).toString()
        }
    }

    // Lists and maps are stored as JSON text; unreadable text reads as empty.
    fun parseStringList(json: String?): List<String> = runCatching {
        // The elvis return leaves parseStringList itself, because runCatching is inline. Null
        // therefore gives an empty list without parsing, and any parse error discards the whole
        // list, so "[\"a\",\"b\"]" gives [a, b] while "oops" gives [].
        val array = JSONArray(json ?: return emptyList())
        (0 until array.length()).map { array.getString(it) }
    }.getOrDefault(emptyList())

    /**
     * The inverse of parseStringList: a list written here parses back to the same strings in the
     * same order.
     */
    fun formatStringList(list: List<String>): String = JSONArray(list).toString()

    fun parseStringMap(json: String?): Map<String, String> = runCatching {
        // A null input returns an empty map at once; invalid JSON makes the constructor throw,
        // which getOrDefault turns into an empty map.
        val obj = JSONObject(json ?: return emptyMap())
        // getString is applied to every key; if it throws on any value, the whole map reads as
        // empty, not just that entry.
        obj.keys().asSequence().associateWith { obj.getString(it) }
    }.getOrDefault(emptyMap())

    /** The keys of the live-TV settings store. */
    object Keys {
        // The string names are the on-disk keys and the names exportJson writes. Renaming one
        // leaves its stored value unread under the old name.
        val ON_DEMAND_IN_STREAMS = booleanPreferencesKey("on_demand_in_streams")
        val FAVORITES_GROUP = booleanPreferencesKey("favorites_group")
        val SIDEBAR = booleanPreferencesKey("sidebar")
        val CONFIRM_BACK = booleanPreferencesKey("confirm_back")
        val BACK_FULLSCREEN = booleanPreferencesKey("back_fullscreen")
        val ON_DEMAND_ADDON_POSTERS = booleanPreferencesKey("on_demand_addon_posters")
        val APP_LANGUAGE = stringPreferencesKey("app_language")
        val SHOW_CHANNEL_NAMES = booleanPreferencesKey("show_channel_names")
        val SHOW_CHANNEL_NUMBERS = booleanPreferencesKey("show_channel_numbers")
        val PARENTAL_LOCK = booleanPreferencesKey("parental_lock")
        val SHOW_CHANNEL_LOGOS = booleanPreferencesKey("show_channel_logos")
        val PROGRAM_DETAILS = booleanPreferencesKey("program_details")
        val EPG_OFFSET = intPreferencesKey("epg_offset")
        val RECENT_GROUP = booleanPreferencesKey("recent_group")
        // Holds the name of a ZapMode constant; SettingsFlowCollector falls back to the default
        // when the name does not match one.
        val ZAP_KEY_CHANNELS = stringPreferencesKey("zap_key_channels")
        val AUTO_PLAY_LAST_CHANNEL = booleanPreferencesKey("auto_play_last_channel")
        val REVERSE_ZAP = booleanPreferencesKey("reverse_zap")
        val REMEMBER_GROUP = booleanPreferencesKey("remember_group")
        val FONT_SCALE_PERCENT = intPreferencesKey("font_scale_percent")
        val IMAGE_CACHE_SIZE_MB = intPreferencesKey("image_cache_size_mb")
        val EPG_REFRESH_HOURS = intPreferencesKey("epg_refresh_hours")
        val EPG_PAST_HOURS = intPreferencesKey("epg_past_hours")
        val EPG_FUTURE_DAYS = intPreferencesKey("epg_future_days")
        val STORE_EPG_DESCRIPTION = booleanPreferencesKey("store_epg_description")
        val CHANNEL_PREVIEW = booleanPreferencesKey("channel_preview")
        val AUTO_RECONNECT = booleanPreferencesKey("auto_reconnect")
        // Holds the name of a LogoSource constant, read the same way as the zap mode.
        val LOGO_SOURCE = stringPreferencesKey("logo_source")
        val MATCH_FRAME_RATE = booleanPreferencesKey("match_frame_rate")
        val OVERLAY_MODE = booleanPreferencesKey("overlay_mode")
        val USE_24H_CLOCK = booleanPreferencesKey("use_24h_clock")
        val QUALITY_BADGES = booleanPreferencesKey("quality_badges")
        val EPG_SYNC_AT_STARTUP = booleanPreferencesKey("epg_sync_at_startup")
        val AUDIO_PASSTHROUGH_MODE = stringPreferencesKey("audio_passthrough_mode")
        val SEQUENTIAL_NUMBERS = booleanPreferencesKey("sequential_numbers")
        val DEVELOPER_TOOLS = booleanPreferencesKey("developer_tools")
        val EPG_SYNC_WIFI_ONLY = booleanPreferencesKey("epg_sync_wifi_only")
        val CHANNEL_SORT = stringPreferencesKey("channel_sort")
        val CATCHUP_PREFER_HLS = booleanPreferencesKey("catchup_prefer_hls")
        val ASPECT_MODE = stringPreferencesKey("aspect_mode")
        val LOCK_PINNED = booleanPreferencesKey("lock_pinned")
        val SMALL_HEADER = booleanPreferencesKey("small_header")
        val SHOW_ON_DEMAND = booleanPreferencesKey("show_on_demand")
        val EXPANDED_EXTRA_TEXT = booleanPreferencesKey("expanded_extra_text")
        val GROUP_PLAYLIST_HEADINGS = booleanPreferencesKey("group_playlist_headings")
        val OPEN_FULLSCREEN = booleanPreferencesKey("open_fullscreen")
        val ON_DEMAND_ADDONS = booleanPreferencesKey("on_demand_addons")
        val COMPACT_LIST = booleanPreferencesKey("compact_list")
        val BROWSE_BY_NAME = booleanPreferencesKey("browse_by_name")
        val INFO_BANNER_AUTO_HIDE = booleanPreferencesKey("info_banner_auto_hide")
        val LOCK_ADULT = booleanPreferencesKey("lock_adult")
        val HIGHLIGHT_CURRENT_PROGRAMS = booleanPreferencesKey("highlight_current_programs")
        val SHOW_CATCHUP_ICON = booleanPreferencesKey("show_catchup_icon")
        val PREFER_HLS = booleanPreferencesKey("prefer_hls")
        val DIM_PAST_PROGRAMS = booleanPreferencesKey("dim_past_programs")
        val RETRY_ON_ERROR = booleanPreferencesKey("retry_on_error")
        val START_ON_LIVE = booleanPreferencesKey("start_on_live")
        val REMINDER_LEAD_MINUTES = intPreferencesKey("reminder_lead_minutes")
        val SHOW_NOW_NEXT_LINE = booleanPreferencesKey("show_now_next_line")
        val AUTO_RELEASE = booleanPreferencesKey("auto_release")
        val INFO_SHOW_CLOCK = booleanPreferencesKey("info_show_clock")
        val AUTO_REFRESH_PLAYLIST = booleanPreferencesKey("auto_refresh_playlist")
        val VOD_MERGE_DUPLICATES = booleanPreferencesKey("vod_merge_duplicates")
        val INFO_SHOW_DESCRIPTION = booleanPreferencesKey("info_show_description")
        val RESUME_LAST_PREVIEW = booleanPreferencesKey("resume_last_preview")
        val SHOW_IN_SEARCH = booleanPreferencesKey("show_in_search")
        val PARENTAL_PIN = stringPreferencesKey("parental_pin")
        val START_PAGE = stringPreferencesKey("start_page")
        val THEME = stringPreferencesKey("theme")
        val INFO_BANNER_SECONDS = intPreferencesKey("info_banner_seconds")
        val SHOW_GROUP_COUNTS = booleanPreferencesKey("show_group_counts")
        val INFO_SHOW_CHIPS = booleanPreferencesKey("info_show_chips")
        val INFO_RESOLUTION_RAW = booleanPreferencesKey("info_resolution_raw")
        val ALL_CHANNELS_GROUP = booleanPreferencesKey("all_channels_group")
        val BUFFER_SIZE = stringPreferencesKey("buffer_size")
        val PALETTE_TYPE = stringPreferencesKey("palette_type")
        val VIDEO_DECODER = stringPreferencesKey("video_decoder")
        val AUDIO_DECODER = stringPreferencesKey("audio_decoder")
        val UDP_PROXY_ENABLED = booleanPreferencesKey("udp_proxy_enabled")
        val UDP_PROXY_HOST = stringPreferencesKey("udp_proxy_host")
        // Stored as written; the 1–65535 clamp is applied only when reading.
        val UDP_PROXY_PORT = intPreferencesKey("udp_proxy_port")
        val SHOW_PLAYLIST_IN_INFO = booleanPreferencesKey("show_playlist_in_info")
        // Holds the text key handed to PipPosition.fromKey on read; PIP_SIZE is read the same way
        // through PipSize.fromKey.
        val PIP_POSITION = stringPreferencesKey("pip_position")
        val PIP_SIZE = stringPreferencesKey("pip_size")
        val BROWSE_BY_CHANNEL_NAME = booleanPreferencesKey("browse_by_channel_name")
        val AUTO_PIP = booleanPreferencesKey("auto_pip")
        val PIP_CONTROLS = booleanPreferencesKey("pip_controls")
        val EPG_URL = stringPreferencesKey("epg_url")
        // A JSON object of numbers kept as text, read by ChannelMapFlow.
        val CHANNEL_LOGO_SIZE = stringPreferencesKey("channel_logo_size")
        // A JSON array of at most eight URLs, newest first, kept by PlaylistUpdater.
        val CHANNEL_URLS = stringPreferencesKey("channel_urls")
        // A JSON object from channel key to the user's name, written by setChannelName and read by
        // OverridesFlow and observeChannelList.
        val CHANNEL_OVERRIDES = stringPreferencesKey("channel_overrides")
        // A JSON object from item id to its position as text; entries whose text is not a Long are
        // skipped on read.
        val VOD_PROGRESS = stringPreferencesKey("vod_progress")
        // The only set key among the public JSON-text keys; setTagFilter adds to it and clearTags
        // removes it.
        val TAG_FILTER = stringSetPreferencesKey("tag_filter")
        // A JSON array of reminder objects with channelId, channelName, title and startMs.
        val REMINDERS = stringPreferencesKey("reminders")
        val SOURCE_PROVIDERS = stringPreferencesKey("source_providers")
        val SOURCE_TIMEOUTS = stringPreferencesKey("source_timeouts")
        val SOURCE_SORT_FLAGS = stringPreferencesKey("source_sort_flags")
        // A JSON object from "playlist id|channel key" to a time as text.
        val FIRST_SEEN = stringPreferencesKey("first_seen")
        // The private keys below are reached only through the accessor functions that follow, and
        // the accessor names are what the rest of the class uses.
        private val CHANNEL_NUMBERS = stringPreferencesKey("channel_numbers")
        private val FAVORITE_CHANNELS = stringSetPreferencesKey("favorite_channels")
        private val HIDDEN_CHANNELS = stringSetPreferencesKey("hidden_channels")
        private val HIDDEN_GROUPS = stringSetPreferencesKey("hidden_groups")
        private val LAST_CHANNEL = stringPreferencesKey("last_channel")
        private val PREVIOUS_CHANNEL = stringPreferencesKey("previous_channel")
        private val RECENT_CHANNELS = stringPreferencesKey("recent_channels")
        private val CHANNEL_ORDER = stringPreferencesKey("channel_order")
        private val CUSTOM_LISTS = stringPreferencesKey("custom_lists")
        private val LAST_GROUP = stringPreferencesKey("last_group")
        private val SEARCH_TEXT = stringPreferencesKey("search_text")
        private val START_GROUP = stringPreferencesKey("start_group")

        // Each accessor returns the key declared above it with no other logic.
        fun numbersKey() = CHANNEL_NUMBERS
        fun primarySetKey() = FAVORITE_CHANNELS
        fun secondarySetKey() = HIDDEN_CHANNELS
        fun extraSetKey() = HIDDEN_GROUPS
        fun currentValueKey() = LAST_CHANNEL
        fun previousValueKey() = PREVIOUS_CHANNEL
        fun recentValuesKey() = RECENT_CHANNELS
        fun listKey() = CHANNEL_ORDER
        fun listKeyAlt() = CUSTOM_LISTS
        fun textKey() = LAST_GROUP
        fun extraTextKey() = SEARCH_TEXT
        fun optionalTextKey() = START_GROUP

        // The picture quality the live-TV view model measured on each channel.
        val CHANNEL_QUALITY = stringPreferencesKey("channel_quality")
    }

    // ---- the live-TV view model's custom groups, last group and channel quality ----

    /** Makes an empty group named [name] and returns its id. */
    suspend fun createGroup(name: String): String {
        // The "custom:" prefix is what observeChannelList uses to split the user's lists from
        // channels added to provider groups; the random UUID keeps new ids from colliding.
        val id = "custom:${UUID.randomUUID()}"
        // The name is trimmed but not checked, so a blank name is stored as an empty string.
        editCustomLists { it + CustomList(id, name.trim(), emptyList()) }
        return id
    }

    /**
     * List minus an element removes only its first occurrence, and a groupId that matches no list
     * leaves the lists unchanged.
     */
    suspend fun removeFromGroup(groupId: String, key: String) = editCustomLists { lists ->
        lists.map { if (it.id == groupId) it.copy(members = it.members - key) else it }
    }

    /**
     * Removes every list with that id. Any order stored for the id under CHANNEL_ORDER is left in
     * place.
     */
    suspend fun deleteGroup(groupId: String) = editCustomLists { lists -> lists.filter { it.id != groupId } }

    /** The group the guide showed when a channel last played, restored at start. */
    suspend fun setLastGroup(groupId: String) {
        // LAST_GROUP is also written by saveHistory and removed by clearHistory.
        dataStore.edit { it[Keys.textKey()] = groupId }
    }

    /**
     * Reads one snapshot; null if no group has been stored.
     */
    suspend fun lastGroup(): String? = dataStore.data.first()[Keys.textKey()]

    /**
     * The quality text is stored as given under the channel key in the CHANNEL_QUALITY map.
     */
    suspend fun setQuality(key: String, quality: String) = editMap(Keys.CHANNEL_QUALITY, key, quality)

    private suspend fun editCustomLists(change: (List<CustomList>) -> List<CustomList>) {
        // The change sees the lists parsed in this same transaction, and its result replaces the
        // whole stored array.
        dataStore.edit { prefs ->
            prefs[Keys.listKeyAlt()] = formatMemberLists(change(parseMemberLists(prefs[Keys.listKeyAlt()])))
        }
    }

    // For the live-TV view model (CandidateProvider .4/.5): the user's channel and group-row
    // order (CHANNEL_ORDER), the channels added to groups and the user's lists (CUSTOM_LISTS),
    // and reminders.

    /** CHANNEL_ORDER holds {"groups": [group ids], "channels": {group id: [channel keys]}}. */
    private fun parseOrder(json: String?): JSONObject =
        runCatching { JSONObject(json ?: "{}") }.getOrDefault(JSONObject())

    /**
     * For example, {"channels":{"g1":["a","b"]}} gives {g1=[a, b]}. A missing "channels" object,
     * or unreadable text, gives an empty map.
     */
    private fun parseGroupOrder(json: String?): Map<String, List<String>> {
        val channels = parseOrder(json).optJSONObject("channels") ?: return emptyMap()
        // optJSONArray returns null for a value that is not an array, and jsonStrings turns that
        // into an empty list.
        return channels.keys().asSequence().associateWith { jsonStrings(channels.optJSONArray(it)) }
    }

    /**
     * A null array gives an empty list, so callers can pass optJSONArray results directly.
     */
    private fun jsonStrings(array: JSONArray?): List<String> =
        if (array == null) emptyList() else (0 until array.length()).map { array.getString(it) }

    /**
     * CUSTOM_LISTS holds [{"id", "name", "members": [channel keys]}]: the user's lists ("custom:"
     * ids) and, under a provider group's id without a name, the channels added to that group.
     */
    private fun parseMemberLists(json: String?): List<CustomList> = runCatching {
        // A null input returns an empty list at once. Any entry without an "id" makes getString
        // throw, so the whole value reads as empty, not just that entry.
        val array = JSONArray(json ?: return emptyList())
        (0 until array.length()).map { index ->
            val entry = array.getJSONObject(index)
            // optString gives "" when "name" is absent, which is how provider-group entries
            // written by addToGroup come back.
            CustomList(entry.getString("id"), entry.optString("name"), jsonStrings(entry.optJSONArray("members")))
        }
    }.getOrDefault(emptyList())

    /**
     * The inverse of parseMemberLists: each list is written as {"id","name","members"}, keeping
     * member order.
     */
    private fun formatMemberLists(lists: List<CustomList>): String = JSONArray(lists.map {
        JSONObject().put("id", it.id).put("name", it.name).put("members", JSONArray(it.members))
    }).toString()

    private fun parseReminders(json: String?): List<Reminder> = runCatching {
        val array = JSONArray(json ?: return emptyList())
        (0 until array.length()).map { index ->
            val entry = array.getJSONObject(index)
            // channelId and startMs are required, while channelName and title default to "". A
            // single entry missing a required field makes the whole value read as empty.
            Reminder(entry.getString("channelId"), entry.optString("channelName"), entry.optString("title"), entry.getLong("startMs"))
        }
    }.getOrDefault(emptyList())

    private suspend fun editReminders(change: (List<Reminder>) -> List<Reminder>) {
        // The change sees the reminders parsed in this same transaction, and its result replaces
        // the whole stored array.
        dataStore.edit { prefs ->
            val reminders = change(parseReminders(prefs[Keys.REMINDERS])).map {
                JSONObject().put("channelId", it.channelId).put("channelName", it.channelName)
                    .put("title", it.title).put("startMs", it.startMs)
            }
            prefs[Keys.REMINDERS] = JSONArray(reminders).toString()
        }
    }

    /**
     * Nothing checks for duplicates, so an identical reminder added twice is stored twice.
     */
    suspend fun addReminder(reminder: Reminder) = editReminders { it + reminder }

    /**
     * Drops every reminder matching both channelId and startMs; the title is not compared.
     */
    suspend fun removeReminder(channelId: String, startMs: Long) =
        editReminders { list -> list.filterNot { it.channelId == channelId && it.startMs == startMs } }

    /**
     * parseOrder builds a fresh JSONObject on each call, so change mutates only this copy before
     * it is written. If the stored text is unreadable, change starts from {} and the write
     * replaces the old text.
     */
    private suspend fun editOrder(change: (JSONObject) -> Unit) {
        dataStore.edit { prefs ->
            val order = parseOrder(prefs[Keys.listKey()])
            change(order)
            prefs[Keys.listKey()] = order.toString()
        }
    }

    /** [order] with [key] moved [offset] places, kept inside the list; a missing key joins at the end first. */
    private fun moved(order: List<String>, key: String, offset: Int): List<String> {
        // Example: with [a,b,c,d], key c and offset -1, from is 2, removing gives [a,b,d], and
        // inserting at 1 gives [a,c,b,d]. Offset +5 clamps 7 to size 3, which puts c at the end.
        val list = order.toMutableList()
        // A missing key is appended first, so a new key e with offset -1 ends up as [a,b,c,d] plus
        // e placed before d: [a,b,c,e,d].
        if (key !in list) list.add(key)
        val from = list.indexOf(key)
        list.removeAt(from)
        // The clamp uses the size after removal, which is the largest valid insert index, so large
        // offsets in either direction cannot throw.
        list.add((from + offset).coerceIn(0, list.size), key)
        return list
    }

    /**
     * Moves [key] in [groupId]'s order. The order holds only the channels the user moved; the
     * guide lists the others after them.
     */
    suspend fun moveChannelInGroup(groupId: String, key: String, offset: Int) = editOrder { order ->
        val channels = order.optJSONObject("channels") ?: JSONObject().also { order.put("channels", it) }
        // optJSONObject returns the child object itself, so putting into channels changes order,
        // which editOrder then writes.
        channels.put(groupId, JSONArray(moved(jsonStrings(channels.optJSONArray(groupId)), key, offset)))
    }

    /** Moves [key] in the order of the whole list ("__all__"). */
    suspend fun moveChannel(key: String, offset: Int) = moveChannelInGroup("__all__", key, offset)

    /** Stores the group rows in [current], the order the guide shows, with [groupId] moved. */
    suspend fun moveGroup(groupId: String, offset: Int, current: List<String>) = editOrder { order ->
        order.put("groups", JSONArray(moved(current, groupId, offset)))
    }

    /** Forgets the user's channel and group-row order. */
    suspend fun resetOrder() = remove(Keys.listKey())

    /** Adds [key] to the list or provider group [groupId], at its end; a key already there stays. */
    suspend fun addToGroup(groupId: String, key: String) {
        // The whole read, check and write is one transaction. When the key is already present,
        // nothing is written.
        dataStore.edit { prefs ->
            val lists = parseMemberLists(prefs[Keys.listKeyAlt()]).toMutableList()
            // For an id with no entry, indexOfFirst gives -1 and getOrNull(-1) gives null, so a
            // new nameless entry is created and appended.
            val index = lists.indexOfFirst { it.id == groupId }
            val list = lists.getOrNull(index) ?: CustomList(groupId, "", emptyList())
            if (key !in list.members) {
                val updated = list.copy(members = list.members + key)
                if (index >= 0) lists[index] = updated else lists.add(updated)
                prefs[Keys.listKeyAlt()] = formatMemberLists(lists)
            }
        }
    }

    // For the live-TV view model's reorder mode (updateListByKey).
    /** Stores [ids] as the user's channel order of group [groupId]. */
    suspend fun updateList(groupId: String, ids: List<String>) = editOrder { order ->
        val channels = order.optJSONObject("channels") ?: JSONObject().also { order.put("channels", it) }
        // The given list replaces the stored order for the group as is, with no check for
        // duplicates or unknown keys.
        channels.put(groupId, JSONArray(ids))
    }

    /** Gives the user's list [id] the members [ids], in that order. */
    suspend fun updateCustomList(id: String, ids: List<String>) {
        dataStore.edit { prefs ->
            val lists = parseMemberLists(prefs[Keys.listKeyAlt()])
            // Only a list whose id matches is changed. Unlike addToGroup, an unknown id creates
            // nothing, and the unchanged lists are rewritten.
            prefs[Keys.listKeyAlt()] = formatMemberLists(lists.map { if (it.id == id) it.copy(members = ids) else it })
        }
    }

    // Needed by the live-TV view model: the key overrides it resolves, the history it saves and
    // the custom lists of its guide rows.

    /** The user's overrides as stored, by key. */
    fun observeOverrides(): Flow<Map<String, String>> = OverridesFlow(dataStore.data, this)

    /** Makes [channelId] the channel last watched, in the group [groupId]: what clearHistory forgets. */
    suspend fun saveHistory(groupId: String, channelId: String) {
        // Both the channel change and the group write happen in one transaction, so collectors
        // never see the new channel with the old group.
        dataStore.edit { prefs ->
            CoroutineFilter(channelId, this).invoke(prefs)
            // The same LAST_GROUP key that setLastGroup writes and clearHistory removes.
            prefs[Keys.textKey()] = groupId
        }
    }

}
