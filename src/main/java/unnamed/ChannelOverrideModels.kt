package unnamed

import dev.iamdeepak.openstrm.livetv.pip.PipPosition
import dev.iamdeepak.openstrm.livetv.pip.PipSize

/**
 * The app's settings as the live-TV settings store keeps them; every value missing from the store
 * takes the default here.
 */
data class AppSettings(
    val onDemandInStreams: Boolean = true,
    val favoritesGroup: Boolean = true,
    val sidebar: Boolean = true,
    val confirmBack: Boolean = true,
    val backFullscreen: Boolean = true,
    val onDemandAddonPosters: Boolean = true,
    val appLanguage: String = "",
    val showChannelNames: Boolean = true,
    val showChannelNumbers: Boolean = true,
    val parentalLock: Boolean = false,
    val showChannelLogos: Boolean = true,
    val programDetails: Boolean = true,
    val epgOffset: Int = 0,
    val recentGroup: Boolean = true,
    val zapKeyChannels: ZapMode = ZapMode.GROUP,
    val autoPlayLastChannel: Boolean = false,
    val reverseZap: Boolean = false,
    val rememberGroup: Boolean = true,
    val fontScalePercent: Int = 100,
    val imageCacheSizeMb: Int = 250,
    val epgRefreshHours: Int = 12,
    val epgPastHours: Int = 24,
    val epgFutureDays: Int = 3,
    val storeEpgDescription: Boolean = true,
    val channelPreview: Boolean = true,
    val autoReconnect: Boolean = true,
    val logoSource: LogoSource = LogoSource.PLAYLIST,
    val matchFrameRate: Boolean = false,
    val overlayMode: Boolean = true,
    val use24hClock: Boolean = false,
    val qualityBadges: Boolean = true,
    val epgSyncAtStartup: Boolean = true,
    val audioPassthroughMode: String = "auto",
    val sequentialNumbers: Boolean = false,
    val developerTools: Boolean = false,
    val epgSyncWifiOnly: Boolean = false,
    val channelSort: String = "PLAYLIST",
    val catchupPreferHls: Boolean = true,
    val aspectMode: String = "ORIGINAL",
    val lockPinned: Boolean = false,
    val smallHeader: Boolean = false,
    val showOnDemand: Boolean = true,
    val expandedExtraText: Boolean = false,
    val groupPlaylistHeadings: Boolean = false,
    val openFullscreen: Boolean = false,
    val onDemandAddons: Boolean = true,
    val compactList: Boolean = false,
    val browseByName: Boolean = false,
    val infoBannerAutoHide: Boolean = true,
    val lockAdult: Boolean = true,
    val highlightCurrentPrograms: Boolean = true,
    val showCatchupIcon: Boolean = true,
    val preferHls: Boolean = false,
    val dimPastPrograms: Boolean = true,
    val retryOnError: Boolean = true,
    val startOnLive: Boolean = false,
    val reminderLeadMinutes: Int = 1,
    val showNowNextLine: Boolean = true,
    val autoRelease: Boolean = true,
    val infoShowClock: Boolean = true,
    val autoRefreshPlaylist: Boolean = true,
    val vodMergeDuplicates: Boolean = true,
    val infoShowDescription: Boolean = true,
    val resumeLastPreview: Boolean = true,
    val showInSearch: Boolean = true,
    val parentalPin: String = "",
    val startPage: String = "",
    val theme: String = "dark",
    val infoBannerSeconds: Int = 5,
    val showGroupCounts: Boolean = true,
    val infoShowChips: Boolean = true,
    val infoResolutionRaw: Boolean = false,
    val allChannelsGroup: Boolean = true,
    val bufferSize: String = "normal",
    val paletteType: String = "default",
    val videoDecoder: String = "auto",
    val audioDecoder: String = "auto",
    val udpProxyEnabled: Boolean = false,
    val udpProxyHost: String = "",
    val udpProxyPort: Int = 4022,
    val showPlaylistInInfo: Boolean = true,
    val pipPosition: String = PipPosition.BOTTOM_RIGHT.key,
    val pipSize: String = PipSize.MEDIUM.key,
    val browseByChannelName: Boolean = false,
    val autoPip: Boolean = false,
    val pipControls: Boolean = true,
    val epgUrl: String = "",
)

/** Where channel logos come from: the playlist's own, or the guide's. */
enum class LogoSource { PLAYLIST, EPG }

/** The user's own changes to the channel list, as the live-TV settings store keeps them. */
data class ChannelList(
    /** New names by channel key. */
    val names: Map<String, String> = emptyMap(),
    /** New numbers by channel key. */
    val numbers: Map<String, Int> = emptyMap(),
    val favorites: Set<String> = emptySet(),
    val hidden: Set<String> = emptySet(),
    /** Hidden group ids. */
    val hiddenGroups: Set<String> = emptySet(),
    /** Channel keys, the most recently watched first. */
    val recent: List<String> = emptyList(),
    /** The channel that played last, offered again at start. */
    val lastChannelId: String? = null,
    /** The group the guide showed last. */
    val lastGroup: String? = null,
    // For the live-TV view model's order, group membership, reminders and filter rules
    // (CandidateProvider .4/.5).
    /** The user's channel order by group id ("__all__" for the whole list), from CHANNEL_ORDER. */
    val groupOrder: Map<String, List<String>> = emptyMap(),
    /** The user's order of the guide's group rows, from CHANNEL_ORDER. */
    val groupRowOrder: List<String> = emptyList(),
    /** Channel keys added to a provider group from other groups, by group id, from CUSTOM_LISTS. */
    val groupMembers: Map<String, List<String>> = emptyMap(),
    /** The user's own lists ("custom:" ids), from CUSTOM_LISTS. */
    val customLists: List<CustomList> = emptyList(),
    val reminders: List<Reminder> = emptyList(),
    /** The filter rules the user added (TAG_FILTER): groups or channels they name are left out. */
    val tagFilter: Set<String> = emptySet(),
    /** The picture quality ("4K", "FHD", "HD", "SD") last seen on each channel, by channel key. */
    val qualities: Map<String, String> = emptyMap(),
)

/** A list of channels the user made; [id] starts with "custom:". */
data class CustomList(val id: String, val name: String, val members: List<String>)

/** A programme the user asked to be reminded of, known by channel and start time. */
data class Reminder(val channelId: String, val channelName: String, val title: String, val startMs: Long)

/** Shows the channels as the user changed them: renamed, renumbered, hidden ones left out. */
object ChannelOverrideApplier {
    /**
     * [all] holds every channel: with sequential numbers on, a channel is numbered by its place
     * there, so hiding one does not renumber the others.
     */
    fun apply(channels: List<Channel>, all: List<Channel>, list: ChannelList, settings: AppSettings): List<Channel> {
        val positions = all.withIndex().associate { (index, channel) -> channel.id to index + 1 }
        return channels
            .filter { it.id !in list.hidden && it.groupId !in list.hiddenGroups }
            .map { channel ->
                val number = list.numbers[channel.id]
                    ?: if (settings.sequentialNumbers) positions[channel.id] ?: channel.number else channel.number
                channel.copy(name = list.names[channel.id] ?: channel.name, number = number)
            }
    }

    // Needed by the live-TV view model, which reads the same stored setting as LiveTvSettings.
    fun apply(channels: List<Channel>, all: List<Channel>, list: ChannelList, settings: LiveTvSettings): List<Channel> =
        apply(channels, all, list, AppSettings(sequentialNumbers = settings.sequentialNumbers))
}
