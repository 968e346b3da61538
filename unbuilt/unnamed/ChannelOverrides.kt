package unnamed

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import dev.iamdeepak.openstrm.livetv.pip.PipPosition
import dev.iamdeepak.openstrm.livetv.pip.PipSize
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray

/**
 * Groups the flows and transforms that turn raw DataStore Preferences into typed settings, maps
 * and playlist history.
 */
public class ChannelOverrides {
    /**
     * Cold flow: each collect re-collects upstream and maps every Preferences snapshot to one
     * AppSettings.
     */
    public class SettingsFlow(
        private val upstream: Flow<Preferences>,
        private val owner: ChannelOverrides
    ) : Flow<AppSettings> {
        override suspend fun collect(collector: FlowCollector<AppSettings>) {
            // One collector is created per collection, so concurrent collectors share no state.
            upstream.collect(SettingsFlowCollector(collector, owner))
        }

        public class SettingsFlowCollector(
            private val collector: FlowCollector<AppSettings>,
            private val owner: ChannelOverrides
        ) : FlowCollector<Preferences> {
            /**
             * This runs for every Preferences emission, even one caused by an unrelated key, so
             * downstream sees a fresh AppSettings each time.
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
                val epgOffset = value[Keys.EPG_OFFSET] ?: defaults.epgOffset
                // Numeric values like this one are taken as stored. Only the UDP proxy port is
                // clamped, so 0 becomes 1 and 70000 becomes 65535.
                val recentGroup = value[Keys.RECENT_GROUP] ?: defaults.recentGroup
                // Unknown enum names fall back to the default.
                val zapKeyChannels = value[Keys.ZAP_KEY_CHANNELS]?.let { name ->
                    runCatching { ZapKeyMode.valueOf(name) }.getOrNull()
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
                // As with zapKeyChannels, valueOf throws on an unknown or renamed name, and
                // runCatching turns that into the default instead of failing the flow.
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
                val udpProxyHost = value[Keys.UDP_PROXY_HOST] ?: defaults.udpProxyHost
                // Keep the port within the valid TCP/UDP range.
                val udpProxyPort = (value[Keys.UDP_PROXY_PORT] ?: defaults.udpProxyPort).coerceIn(1, 65535)
                val showPlaylistInInfo = value[Keys.SHOW_PLAYLIST_IN_INFO] ?: defaults.showPlaylistInInfo
                // Position and size take no AppSettings default. The stored key, or null when
                // absent, goes through fromKey and its key is stored back, so the enum decides the
                // fallback and the value is normalised.
                val pipPosition = PipPosition.fromKey(value[Keys.PIP_POSITION]).key
                val pipSize = PipSize.fromKey(value[Keys.PIP_SIZE]).key
                val browseByChannelName = value[Keys.BROWSE_BY_CHANNEL_NAME] ?: defaults.browseByChannelName
                val autoPip = value[Keys.AUTO_PIP] ?: defaults.autoPip
                val pipControls = value[Keys.PIP_CONTROLS] ?: defaults.pipControls
                val epgUrl = value[Keys.EPG_URL] ?: defaults.epgUrl
                // AppSettings is built positionally, so this argument order must match its
                // constructor exactly. Swapping two arguments of the same type would still compile
                // but put each value in the wrong setting.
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
     * Exposes the stored channel logo sizes as numbers, keyed the same way as the stored map.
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
            /**
             * The key is kept even when its value is unparsable. "12" gives 12L, while "abc" or ""
             * gives 0L.
             */
            override suspend fun emit(value: Preferences) {
                // The stored string, or null when the key is absent, is parsed by the same helper
                // used for channel overrides.
                val map = owner.logoSizeMap(value[Keys.CHANNEL_LOGO_SIZE])
                // Values that are not valid numbers become 0.
                val result = map.mapValues { (_, stored) -> stored.toLongOrNull() ?: 0L }
                collector.emit(result)
            }
        }
    }

    /**
     * DataStore edit transform that records a playlist URL as the most recent one.
     */
    public class PlaylistUpdater(
        private val url: String,
        private val owner: ChannelOverrides
    ) : suspend (MutablePreferences) -> Unit {
        /**
         * The given URL moves to the front and case-insensitive duplicates of it are dropped, so
         * it is never listed twice. With stored [A, B, C, D, E, F, G, H] and url "b", the result
         * is [b, A, C, D, E, F, G, H], and the caller's casing wins. With a new url "z", the
         * result is [z, A, B, C, D, E, F, G], and the oldest entry H falls off the 8-entry cap.
         */
        override suspend fun invoke(scope: MutablePreferences) {
            val first = listOf(url)
            val others = ArrayList<String>()
            // The key may be absent, in which case the parser receives null.
            for (element in owner.getPlaylistUrls(scope[Keys.CHANNEL_URLS])) {
                if (!element.equals(url, ignoreCase = true)) {
                    others.add(element)
                }
            }
            // The given URL goes first; the list keeps at most 8 entries.
            val urls = (first + others).take(8)
            // The list is stored as a single JSON array string, which the getPlaylistUrls helper
            // reads back.
            scope[Keys.CHANNEL_URLS] = JSONArray(urls).toString()
        }
    }

    /**
     * Exposes the stored channel overrides as plain strings. They use the same parsing as logo
     * sizes, but no numeric conversion.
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
                // The raw string, or null when absent, goes straight to the parser, and the map is
                // emitted unchanged.
                val map = owner.logoSizeMap(value[Keys.CHANNEL_OVERRIDES])
                collector.emit(map)
            }
        }
    }

    /**
     * Orders entries by their key in natural order. compareValues places a null key before any
     * non-null one.
     */
    public class SortByKeyComparator : Comparator<KeyedItem> {
        override fun compare(entry: KeyedItem, otherEntry: KeyedItem): Int {
            return compareValues(entry.key, otherEntry.key)
        }
    }
}
