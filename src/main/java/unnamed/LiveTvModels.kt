package unnamed

/** One live channel of a playlist source, as the channel database stores it. */
data class Channel(
    /** Unique across sources: the source id and the channel's own id or URL. */
    val id: String,
    val sourceId: String,
    val sourceName: String,
    val name: String,
    val tvgId: String?,
    val tvgName: String?,
    val logo: String?,
    val groupId: String,
    val groupTitle: String,
    val number: Int,
    val url: String,
    val headers: Map<String, String>,
    val catchup: CatchupConfig?,
    val drm: DrmConfig?,
)

/** How a channel's past programmes are played: the playlist's catchup type, URL template and days. */
data class CatchupConfig(val type: String, val source: String?, val days: Int)

data class DrmConfig(
    val scheme: String,
    val license: String,
    val headers: Map<String, String>,
    val manifestType: String?,
)

/** One programme of the guide, on the guide's channel id. */
data class EpgItem(
    val channelId: String,
    val title: String,
    val description: String?,
    val category: String?,
    val startMs: Long,
    val endMs: Long,
) {
    val sortKey: Long get() = startMs
}

/** A continue-watching entry: an addon title and where its episode stands. */
data class ChannelItem(
    val id: String,
    val addonId: String,
    val metaId: String,
    val type: String,
    val name: String,
    val poster: String?,
    val background: String?,
    val releaseInfo: String?,
    val rating: String?,
    val episodeLabel: String?,
    val season: Int?,
    val episode: Int?,
    val episodeTitle: String?,
    val durationMs: Long,
    val updatedAt: Long,
)

/** The provider refused the account (wrong login, expired or disabled); no fallback helps. */
class ProviderException(message: String) : Exception(message)

enum class ZapMode { ALL, GROUP }

enum class ChannelSort { PLAYLIST, NAME, NUMBER, CUSTOM }

/** A guide that the enabled playlist sources load: their provider's XMLTV. */
data class EpgSource(val id: String, val name: String, val url: String)

/** The programme tags that the channel list is narrowed to; none shows every channel. */
data class ChannelFilter(val tags: Set<String> = emptySet())

/** Where the last playlist sync stands; [error] is set when it failed. */
data class SyncStatus(
    val running: Boolean,
    val paused: Boolean,
    val sources: Int,
    val channels: Int,
    val error: String?,
    val finishedAt: Long,
)

/** One stream an addon offers for a live channel: its label, URL, request headers and DRM. */
data class StreamSource(
    val name: String,
    val url: String,
    val headers: Map<String, String>,
    val drm: DrmConfig?,
)
