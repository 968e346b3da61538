package unnamed

/**
 * One card of a Home row, as the row's click and long-click actions hand it on
 * ([ResultDispatcher], [ResultForwarder], [syncChannels]).
 */
sealed class ChannelEvent {
    abstract val title: String
    abstract val image: String?

    /** Progress of a continued title, 0..1; null on cards that show none. */
    open val progressFraction: Float? get() = null

    /** A live channel of the favourite or recent row, played by its [key]. */
    data class Select(val key: String, override val title: String, override val image: String?) : ChannelEvent()

    /**
     * A provider title: [request] opens its detail. In the continue row [token] is where it was
     * left (ms) and [episode] the episode left part way; [series] is the title it belongs to.
     */
    data class Refresh(
        val series: VodItem,
        val episode: EpisodeRecord?,
        val request: VodItem,
        val token: Long,
        override val title: String,
        override val image: String?,
        override val progressFraction: Float? = null,
    ) : ChannelEvent()

    /** A title of an addon's catalog row ([rowKey], which names the addon and type). */
    data class Item(val rowKey: String, val itemId: String, override val title: String, override val image: String?) : ChannelEvent()

    /**
     * An addon title of continue watching ([rowKey]): [playlist] is its entry, [key] the id its
     * position is kept under; it opens [itemId] at [progress] ms, [extra] naming the video and
     * [tag] the addon.
     */
    data class Filter(
        val playlist: ChannelItem,
        val key: String,
        val rowKey: String,
        val itemId: String,
        val progress: Long,
        val extra: String?,
        val tag: String?,
        override val title: String,
        override val image: String?,
        override val progressFraction: Float? = null,
    ) : ChannelEvent()
}

/** How a Home row draws its cards; also the row's content type in the list. */
enum class RowShape { CONTINUE, CHANNELS, POSTER, WIDE }

/**
 * A row of Home: [key] is "continue", "favorites", "recent", "addon:…" or "iptv:…". [items] stay
 * while the row reloads; [error] is set when its last load failed. [hidden] marks a row the user
 * hid, shown only while Home is being edited.
 */
data class HomeRow(
    val key: String,
    val title: String,
    val shape: RowShape,
    val items: List<ChannelEvent> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val hidden: Boolean = false,
)

/** The last value a collector saw, so it acts only on a change. */
class IntHolder(var value: Int)

/**
 * Opens the addon title [itemId] of the row [rowKey] in its detail; [showProgress] and
 * [autoPlay] resume it at [positionMs].
 */
fun interface ItemOpener {
    fun open(
        rowKey: String,
        itemId: String,
        positionMs: Long,
        videoId: String?,
        addonId: String?,
        showProgress: Boolean,
        autoPlay: Boolean,
    )
}
