package unnamed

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
)
