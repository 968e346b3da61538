package unnamed

/** A browsable catalogue of the VOD screens. */
sealed interface Catalog {
    val key: String
}

/** The provider's movies or series. */
data class VodCatalog(val kind: VodKind) : Catalog {
    override val key: String get() = "vod:${kind.name}"
}

/** The state of a catalogue screen: the chosen catalogue, category and search, and the loaded page(s). */
data class CatalogUiState(
    val catalogKey: String? = null,
    val categories: List<String> = emptyList(),
    val category: String? = null,
    val searchText: String = "",
    val items: List<VodItem> = emptyList(),
    val total: Int? = null,
    val hasMore: Boolean = false,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
    val loadMoreError: String? = null,
) {
    /** The catalogue [catalogKey] names. */
    val catalog: Catalog? get() = VodKind.entries.map(::VodCatalog).firstOrNull { it.key == catalogKey }
}

/** One search result: a provider title, or an addon's. */
sealed class MovieItem {
    data class Request(val item: VodItem) : MovieItem()
    data class Entry(val addon: String, val channel: MetaPreview) : MovieItem()

    /** Unique among the results: the keys the search merges them under. */
    val key: String get() = when (this) {
        is Request -> "iptv:${item.id}"
        is Entry -> "addon:${channel.id}"
    }
    val name: String get() = if (this is Request) item.title else (this as Entry).channel.name
    val year: String? get() = if (this is Request) item.year?.toString() else (this as Entry).channel.releaseInfo
    val rating: String? get() = if (this is Request) item.rating else (this as Entry).channel.rating
    /** The provider keeps no backdrops, only posters. */
    val backdropUrl: String? get() = (this as? Entry)?.channel?.background
    val posterUrl: String? get() = if (this is Request) item.poster else (this as Entry).channel.poster
}

/** The title search: the typed text, the query searched, and its movies and series. */
data class IptvSearchUiState(
    val query: String = "",
    val activeQuery: String = "",
    val movies: List<MovieItem> = emptyList(),
    val series: List<MovieItem> = emptyList(),
    /** Movies are still loading. */
    val loading: Boolean = false,
    /** Series are still loading. */
    val searching: Boolean = false,
)

/**
 * The catalogue grid's visible range: [firstVisible] and [lastVisible] index the [loadedCount]
 * loaded items, whose first one is item [offset] of the whole catalogue.
 */
data class WindowPage(val firstVisible: Int, val lastVisible: Int, val loadedCount: Int, val offset: Int)
