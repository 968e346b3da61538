package unnamed

enum class VodKind { MOVIE, SERIES }

/**
 * A movie or series of a playlist source, as the VOD database stores it. The Java database reads
 * the fields in record form (`id()`, `kind()`, …).
 */
data class VodItem(
    @get:JvmName("id") val id: String,
    val sourceId: String,
    @get:JvmName("kind") val kind: VodKind,
    @get:JvmName("title") val title: String,
    @get:JvmName("category") val category: String?,
    @get:JvmName("poster") val poster: String?,
    @get:JvmName("year") val year: Int?,
    @get:JvmName("rating") val rating: String?,
    @get:JvmName("durationMs") val durationMs: Long,
    @get:JvmName("plot") val plot: String?,
    @get:JvmName("genre") val genre: String?,
    @get:JvmName("streamUrl") val streamUrl: String?,
    /** The provider's series id, for loading a series' episodes. */
    @get:JvmName("seriesId") val seriesId: String? = null,
    @get:JvmName("headers") val headers: Map<String, String>,
)

/** One episode of a series. */
data class EpisodeRecord(
    @get:JvmName("id") val id: String,
    @get:JvmName("title") val title: String,
    @get:JvmName("season") val season: Int,
    @get:JvmName("number") val number: Int,
    @get:JvmName("durationMs") val durationMs: Long,
    @get:JvmName("plot") val plot: String?,
    @get:JvmName("poster") val poster: String?,
    @get:JvmName("streamUrl") val streamUrl: String,
    @get:JvmName("headers") val headers: Map<String, String>,
)

/** How many movies and series the stored sources hold. */
data class SourceCounts(
    @get:JvmName("movieCount") val movieCount: Int,
    @get:JvmName("seriesCount") val seriesCount: Int,
)

/** What a stored stream id is: a movie, or an episode with its series. */
sealed class VodLookup {
    data class Movie(val item: VodItem) : VodLookup()
    data class Episode(val series: VodItem, val episode: EpisodeRecord) : VodLookup()
}
