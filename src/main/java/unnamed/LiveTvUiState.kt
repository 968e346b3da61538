package unnamed

import androidx.media3.common.PlaybackException
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One row of the guide's group rail: a provider group, a custom list, or one of the special rows
 * ("__search__", "__fav__", "__recent__", "__all__") that the live-TV view model puts first.
 */
data class ChannelGroup(
    val id: String,
    val name: String,
    val count: Int,
    val isSpecial: Boolean = false,
    /** The search key of the group: the tag of its first visible channel. */
    val searchGroupTitle: String? = null,
    /** Caught by the group matcher, so it lists no channels of its own. */
    val isSelected: Boolean = false,
)

/** What the guide shows: its group rows, the chosen group and that group's channels. */
data class UiState(
    val groups: List<ChannelGroup> = emptyList(),
    val selectedGroup: String = "__all__",
    val activeChannels: List<Channel> = emptyList(),
    val allChannels: List<Channel> = emptyList(),
    val includeHidden: Boolean = false,
    val searchText: String = "",
    val groupOrder: List<String> = emptyList(),
    val realProviderGroups: List<ChannelGroup> = emptyList(),
    val firstGroupId: String = "__all__",
) {
    // Needed by the live-TV view model's findTargetGroup.
    /** The row that lists [channel]: its own group's when the guide has that row, else the first row. */
    fun keyOf(channel: Channel): String = groups.firstOrNull { it.id == channel.groupId }?.id ?: firstGroupId
}

/** The channel that plays, its programme's title and the player's error, for the "now playing" pop-up. */
data class NowPlaying(val channelName: String, val programTitle: String?, val error: PlaybackException?)

/** A past programme that plays from the archive, [offsetMs] after its start. */
data class CatchupState(val channel: Channel, val program: EpgItem, val offsetMs: Long)

/** The live-TV view model's state of one visit: what was tried, chosen or failed since it started. */
class ChannelLoader {
    /** The title of what plays, as the player shows it. */
    val currentTitle = MutableStateFlow<String?>(null)

    /** The last channel is offered once per visit, even when nothing was found. */
    @Volatile
    var restoreAttempted = false

    /** The chosen stream of each channel: 0 is its own, i is its (i - 1)th alternative. */
    val streamIndices = MutableStateFlow<Map<String, Int>>(emptyMap())

    /** Channels whose stream failed, with when it failed. */
    val failedChannels = MutableStateFlow<Map<String, Long>>(emptyMap())

    @Volatile
    var focusRestorePending = false

    @Volatile
    var scrollResetPending = false
}
