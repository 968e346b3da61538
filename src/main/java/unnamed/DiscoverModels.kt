package unnamed

import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** What Discover browses: the addons' catalogs of [addonType] and the provider's titles of [vodType]. */
enum class DiscoverType(val label: String, val addonType: String, val vodType: VodKind) {
    MOVIE("Movies", "movie", VodKind.MOVIE),
    SERIES("Series", "series", VodKind.SERIES),
}

/** A catalog Discover can show: an addon's ([AddonCatalogSource]) or the provider's ([VodCatalogSource]). */
sealed interface CatalogSource {
    val key: String
    val name: String
}

/** The playlist provider's movies or series, always offered last. */
data class VodCatalogSource(val type: VodKind) : CatalogSource {
    override val key: String get() = "vod:" + type.name
    override val name: String get() = "Playlist"
}

/** The extras Discover can fill in itself: a genre from its picker and a skip for paging. */
val supportedCatalogExtras: Set<String> = setOf("genre", "skip")

/** The Discover screen: the type, catalog, genre and search chosen, and the titles loaded so far. */
data class ContentState(
    val selectedSource: DiscoverType = DiscoverType.MOVIE,
    val sources: List<CatalogSource> = emptyList(),
    val selectedStreamKey: String? = null,
    val genres: List<String> = emptyList(),
    val selectedGenre: String? = null,
    val filter: String = "",
    /** The search was applied to the fetched page only, as the catalog cannot search. */
    val isSearchResult: Boolean = false,
    val items: List<CatalogItem> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val loadingSources: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
    val hasMore: Boolean = false,
    /** Known for the provider's titles only; addons do not say how many they have. */
    val totalCount: Int? = null,
) {
    /** The catalog [selectedStreamKey] names. */
    val currentSource: CatalogSource? get() = sources.firstOrNull { it.key == selectedStreamKey }
}

/** What a poster card shows of a title. */
data class PosterItem(
    val title: String,
    val subtitle: String?,
    val releaseInfo: String?,
    val poster: String?,
    val background: String?,
)

/** One title of the Discover grid: the provider's or an addon's. */
sealed class CatalogItem {
    /** Unique within the grid. */
    abstract val key: String
    abstract val meta: PosterItem

    data class Vod(val item: VodItem) : CatalogItem() {
        override val key: String get() = "vod:" + item.id
        override val meta: PosterItem
            get() = PosterItem(item.title, item.rating?.takeUnless { it.isBlank() }?.formatRating(), item.year?.toString(), item.poster, null)
    }

    data class Addon(val addonId: String, val preview: MetaPreview) : CatalogItem() {
        override val key: String get() = addonId + "|" + preview.type + "|" + preview.id
        override val meta: PosterItem
            get() = PosterItem(
                preview.name,
                preview.rating?.takeUnless { it.isBlank() }?.formatRating(),
                preview.releaseInfo,
                preview.poster,
                preview.background,
            )
    }
}

/** The movie or episode picked in an addon title's detail, with its streams once they load. */
data class SelectedStream(
    /** Null for a movie. */
    val video: MetaVideo?,
    val title: String,
    val isDetailsLoading: Boolean,
    /** The provider's copy of the title, when it has one. */
    val vodItem: VodItem?,
    val isStreamsLoading: Boolean,
    val streams: List<StreamInfo> = emptyList(),
    /** The provider's episode matching [video]. */
    val episode: EpisodeRecord? = null,
)

/** What the player is handed for an addon stream: the title, its episode, and where to start. */
data class PlaybackRequest(val item: VodItem, val episode: EpisodeRecord?, val positionMs: Long)

/** The stream's name and the request headers its addon asked for. */
data class StreamRequestInfo(
    val name: String?,
    val userAgent: String?,
    val referer: String?,
    /** The other headers, in the addon's order. */
    val headers: List<Pair<String, String>>,
)

/** The request headers of the addon streams played, by the item or episode id the player gets. */
object StreamRequestRegistry {
    private val requests = ConcurrentHashMap<String, StreamRequestInfo>()

    fun register(id: String, info: StreamRequestInfo) {
        requests[id] = info
    }
}

/** The stream's User-Agent header; header names are matched ignoring case. */
fun streamUserAgent(headers: Map<String, String>): String? = headerValue(headers, "User-Agent")

fun streamReferer(headers: Map<String, String>): String? = headerValue(headers, "Referer")

/** The headers other than User-Agent and Referer, which the request carries on their own. */
fun streamHeaderList(headers: Map<String, String>): List<Pair<String, String>> =
    headers.filterKeys { !it.equals("User-Agent", true) && !it.equals("Referer", true) }.toList()

private fun headerValue(headers: Map<String, String>, name: String): String? =
    headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.takeUnless { it.isBlank() }

/**
 * A release date ("2019-05-01", "2019-05-01T00:00:00.000Z" or a bare year) as UTC midnight in
 * epoch milliseconds; 0 when there is none.
 */
fun parseReleaseDate(value: String?): Long {
    val text = value?.trim().orEmpty()
    val date = runCatching { LocalDate.parse(text.take(10)) }.getOrNull()
        ?: text.take(4).toIntOrNull()?.let { LocalDate.of(it, 1, 1) }
        ?: return 0L
    return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
}

/**
 * The playable stream (an http or https URL) most like the one picked by hand before: the same
 * name weighs most, then the same quality, audio and codec. Ties keep the addons' order.
 */
fun selectPreferredStream(streams: List<StreamInfo>, profile: StreamProfile): StreamInfo? =
    streams
        .filter { it.externalUrl == null && (it.url?.startsWith("http://", true) == true || it.url?.startsWith("https://", true) == true) }
        .maxByOrNull { stream ->
            val traits = TextTraits.fromStrings(stream.name, stream.title, stream.description)
            (if (stream.name != null && stream.name == profile.streamName) 8 else 0) +
                (if (traits.quality != null && traits.quality == profile.quality) 4 else 0) +
                (if (traits.audio != null && traits.audio == profile.audio) 2 else 0) +
                (if (traits.codec != null && traits.codec == profile.codec) 1 else 0)
        }

/** Which of the Discover filters has its picker open. */
enum class DiscoverPicker { TYPE, CATALOG, GENRE }

/** One choice of an [OptionPickerDialog]. */
data class PickerOption<out T>(val value: T, val label: String)

/**
 * Counts the times Discover is entered from the side rail; the route closes an open detail on
 * each new count, so coming back to Discover shows the catalog.
 */
object DiscoverResetEvents {
    private val entered = MutableStateFlow(0)
    val count: StateFlow<Int> = entered.asStateFlow()

    fun onEntered() = entered.update { it + 1 }
}
