package unnamed

/**
 * An installed addon. Its id is the normalized base URL; the Java store reads the same fields
 * under its own names (url, pinned, fetchedAt).
 */
data class Addon(
    val id: String,
    @get:JvmName("isEnabled") val enabled: Boolean = true,
    /** Built in (Cinemeta): it can be neither removed nor renamed. */
    @get:JvmName("isPinned") val preinstalled: Boolean = false,
    val manifest: AddonManifest? = null,
    /** When the manifest was last fetched; 0 marks it stale. */
    @get:JvmName("getFetchedAt") val lastUpdated: Long = 0L,
    val error: String? = null,
) {
    val name: String get() = manifest?.displayName ?: id

    /** The base URL, which is the id. */
    val url: String get() = id

    /** Enabled, with a manifest to ask for catalogs. */
    val isReady: Boolean get() = enabled && manifest != null
}

/** An addon's manifest.json as [AddonJsonParser] reads and writes it. */
data class AddonManifest(
    val id: String,
    val name: String,
    val version: String?,
    val description: String?,
    val logo: String?,
    val resources: List<String>,
    val types: List<String>,
    val catalogs: List<CatalogDef>,
    val idPrefixes: List<String>,
    /** The base URL the manifest was loaded from. */
    val url: String,
    val preinstalled: Boolean,
) {
    /** The parser already falls back to the URL when the manifest has no name. */
    val displayName: String get() = name

    fun catalogsFor(type: String): List<CatalogDef> = catalogs.filter { it.type == type }

    /** The first two types the addon serves, "none" where it names fewer. */
    val primaryTag: String get() = types.getOrNull(0) ?: "none"
    val secondaryTag: String get() = types.getOrNull(1) ?: "none"
}

/** One catalog of a manifest with the extras (genre, skip, search) it takes. */
data class CatalogDef @JvmOverloads constructor(
    val type: String,
    val id: String,
    val name: String,
    /** The options of the "genre" extra. */
    val genres: List<String>,
    val requiredExtras: List<String>,
    val supportedExtras: List<String>,
    val pageSize: Int = 100,
) {
    val supportsGenre: Boolean get() = "genre" in supportedExtras
    val supportsSearch: Boolean get() = "search" in supportedExtras
    val supportsSkip: Boolean get() = "skip" in supportedExtras

    /** A catalog can be listed on its own only when no extra must be chosen first. */
    val isEnabled: Boolean get() = requiredExtras.isEmpty()
    val requiresExtra: Boolean get() = !isEnabled

    /** The values a required extra takes: the genre options. */
    val extras: List<String> get() = genres
}

/** One page of a catalog; [hasMore] is true when the page held any item. */
data class CatalogPage(val items: List<MetaPreview>, val hasMore: Boolean)

data class MetaPreview(
    val id: String,
    val type: String,
    val name: String,
    val poster: String?,
    val background: String?,
    val releaseInfo: String?,
    val rating: String?,
    val description: String?,
)

data class MetaDetails(
    val id: String,
    val type: String,
    val name: String,
    val poster: String?,
    val background: String?,
    val logo: String?,
    val releaseInfo: String?,
    val rating: String?,
    val description: String?,
    val cast: List<String>,
    val directors: List<String>,
    val runtime: String?,
    val genres: List<String>,
    /** The episodes of a series; empty for a movie. */
    val videos: List<MetaVideo>,
)

data class MetaVideo(
    val id: String,
    val season: Int?,
    val episode: Int?,
    val title: String?,
    val overview: String?,
    val thumbnail: String?,
    val released: String?,
    val runtime: String?,
)

data class SubtitleItem(val id: String?, val url: String, val lang: String?)

/** One playable stream an addon offers; the addon fields are set by the repository. */
data class StreamInfo @JvmOverloads constructor(
    val addonName: String? = null,
    val addonDisplayName: String? = null,
    val name: String?,
    val title: String?,
    val description: String?,
    val url: String?,
    val externalUrl: String?,
    val behaviorHints: Map<String, String>,
    val infoHash: String?,
    /** The ClearKey pair as "kid:key", read from the URL's query. */
    val clearKey: String?,
    /** From behaviorHints.proxyHeaders.request and the URL's h_* parameters. */
    val headers: Map<String, String>,
    val subtitles: List<SubtitleItem>,
    val addonManifestId: String? = null,
) {
    /** An addon hides a row through its behaviour hints. */
    val isHidden: Boolean get() = behaviorHints["hidden"] == "true"
    val isValid: Boolean get() = !isHidden
}

data class StreamResponse(val streams: List<StreamInfo> = emptyList())

/** Streams gathered from all addons so far, with one line per addon that failed. */
data class StreamsResult(val streams: List<StreamInfo> = emptyList(), val error: String? = null)

/** The outcome of adding or updating an addon: the addon, or the error to show, and a warning. */
data class AddonResult(val addon: Addon?, val errorMessage: String? = null, val warning: String? = null)

/** A catalog of an enabled addon, keyed for caching; Discover lists it beside the provider's titles. */
data class AddonCatalogSource(
    override val key: String,
    val addonId: String,
    val addonName: String,
    val catalog: CatalogDef,
    val sourceName: String,
) : CatalogSource {
    /** Keyed as the repository keys the catalog's pages. */
    constructor(addonId: String, addonName: String, catalog: CatalogDef) :
        this(AddonRepository.cacheKey(addonId, catalog), addonId, addonName, catalog, addonName)

    override val name: String get() = catalog.name
}

/** The stream last chosen for a title, offered first the next time. */
data class StreamProfile(
    val metaId: String,
    val addonId: String,
    val addonName: String,
    val streamName: String?,
    val streamTitle: String?,
    val streamDescription: String?,
    val traits: TextTraits,
    val updatedAt: Long,
) {
    val quality: String? get() = traits.quality
    val audio: String? get() = traits.audio
    val codec: String? get() = traits.codec
    val sizeBytes: Long? get() = traits.sizeBytes
}

/** Where background work reports why it gave no result; the caller shows the last reason. */
object CoroutineErrors {
    @Volatile
    var lastMessage: String? = null
        private set

    fun report(message: String) {
        android.util.Log.w("CoroutineErrors", message)
        lastMessage = message
    }
}

/** An addon request that failed, with the message to show. */
class AddonException(message: String, cause: Throwable? = null) : Exception(message, cause)
