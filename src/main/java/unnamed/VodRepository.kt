/*
 * Imports movie and series catalogs from remote player API servers into a local database, and
 * serves paged, searchable and per-id lookups from that database. syncVod chooses the enabled
 * sources and fetches each one's category maps. It then streams each catalog array through
 * JsonReader into lazy iterators and passes them to the database in one replace call per source.
 * Count, loading and import-version state flows let observers follow progress and reload when
 * stored data changes. Series episodes are fetched on demand, stored in the database and kept in
 * memory, and two mutexes keep catalog syncs and episode fetches from overlapping with themselves.
 */
package unnamed

import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.StringReader
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class VodRepository(
    private val api: ChannelOverrides,
    private val dao: VodDatabase
) {
    /**
     * Every category, catalog and episode request uses this client; redirects are followed, and a
     * read fails if 30 seconds pass with no data arriving.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
    /**
     * SupervisorJob stops one failed child from cancelling the others; only the init block
     * launches work here, and this class never cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val vodCountState = MutableStateFlow(0)
    val vodCounts: StateFlow<Int> = vodCountState.asStateFlow()

    private val seriesCountState = MutableStateFlow(0)
    val seriesCounts: StateFlow<Int> = seriesCountState.asStateFlow()

    private val loadingState = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = loadingState.asStateFlow()

    /**
     * Bumped after each successful source import, after a cleanup that deleted a source, and after
     * an M3U store; only the change matters, not the number.
     */
    private val importVersionState = MutableStateFlow(0)
    val importVersion: StateFlow<Int> = importVersionState.asStateFlow()

    val cache = api.cacheFlow()

    private val movieMutex = Mutex()
    private val seriesMutex = Mutex()
    /**
     * Ids of sources imported during this object's life; it is read and written only inside
     * movieMutex.
     */
    private val activeSourceIds = HashSet<String>()
    /**
     * Catalog responses opened by iterateItems; importSource closes and clears them after the
     * database replace, which also covers an iterator that was not run to its end.
     */
    private val openResponses = ArrayList<Response>()
    /**
     * Keys have the form "sourceId:seriesId"; loadEpisodes reads this map before taking
     * seriesMutex, so concurrent reads happen.
     */
    private val episodeCache = ConcurrentHashMap<String, List<EpisodeRecord>>()

    init {
        // Publishes stored counts at construction without waiting for a sync; a database failure
        // is only logged and both counts stay 0.
        scope.launch {
            runCatching { refreshCountsState() }
                .onFailure { error -> Log.w(TAG, "VOD counts unreadable", error) }
        }
    }

    /**
     * Example: sources A and B are enabled and A was imported by an earlier call, so only B is
     * fetched; with force=true both are fetched again. Stale-source cleanup and count refresh run
     * on every call.
     */
    suspend fun syncVod(force: Boolean = false) {
        withContext(Dispatchers.IO) {
            movieMutex.withLock {
                val sources = api.loadSources().filter { it.enabled && it.hasXtreamServer && it.importVod }
                val sourceIds = HashSet<String>()
                for (source in sources) {
                    sourceIds.add(source.sourceId)
                }
                // Drops ids of sources that were disabled or removed, so a source that later
                // returns is imported again even without force.
                activeSourceIds.retainAll(sourceIds)
                // Sources already imported are skipped unless a full refresh is forced.
                val pending = sources.filter { force || !activeSourceIds.contains(it.sourceId) }
                if (pending.isNotEmpty()) {
                    // Loading is reported only when at least one source will actually be fetched.
                    loadingState.value = true
                    try {
                        for (source in pending) {
                            // importSource logs its own category and database failures and returns
                            // normally, so the id is marked as imported either way and an unforced
                            // sync will not retry it.
                            importSource(source)
                            activeSourceIds.add(source.sourceId)
                        }
                    } finally {
                        // Reset in finally so an exception from importSource cannot leave loading
                        // stuck at true.
                        loadingState.value = false
                    }
                }
                runCatching {
                    var removed = false
                    for (storedId in dao.listSourceIdsSafe()) {
                        // Rows under "m3u" belong to storeM3uMovies and are kept. sourceIds holds
                        // only sources that passed the filter, so disabling a source or turning
                        // off its VOD import also deletes its stored items.
                        if (storedId != "m3u" && !sourceIds.contains(storedId)) {
                            dao.deleteSource(storedId)
                            removed = true
                        }
                    }
                    if (removed) {
                        importVersionState.value = importVersionState.value + 1
                    }
                }.onFailure { error ->
                    Log.w(TAG, "VOD cleanup failed", error)
                }
                // Not wrapped in runCatching, so an exception here reaches the caller of syncVod.
                refreshCountsState()
            }
        }
    }

    /**
     * Runs on the caller's thread; syncVod and storeM3uMovies call it after writes, and the init
     * block calls it once at start.
     */
    private fun refreshCountsState() {
        val counts = dao.loadCountsSafe()
        vodCountState.value = counts.movieCount
        seriesCountState.value = counts.seriesCount
    }

    /**
     * Both category maps are fetched first. If only one fails, for example the series categories,
     * movies are still imported while series gets a null iterator and an empty category list. Only
     * when both fail is the source's stored data left untouched.
     */
    private fun importSource(source: PlaylistSource) {
        val baseUrl = source.buildPlayerApiUrl()
        val movieCategories = runCatching {
            fetchCategoryMap(baseUrl, "get_vod_categories", source.userAgent)
        }.getOrNull()
        val seriesCategories = runCatching {
            fetchCategoryMap(baseUrl, "get_series_categories", source.userAgent)
        }.getOrNull()
        if (movieCategories == null && seriesCategories == null) {
            Log.w(TAG, "VOD categories failed for ${source.name}")
            return
        }
        // No catalog request happens here; each iterator makes its HTTP call the first time
        // replaceSource advances it, and parse or HTTP errors surface inside that call.
        val movies = movieCategories?.let { iterateItems(source, "get_vod_streams", it, ::readMovie) }
        val series = seriesCategories?.let { iterateItems(source, "get_series", it, ::readSeries) }
        runCatching {
            dao.replaceSource(
                source.sourceId,
                (movieCategories ?: emptyMap()).values.toList(),
                (seriesCategories ?: emptyMap()).values.toList(),
                movies,
                series
            )
            // Bumped only after replaceSource returns without throwing.
            importVersionState.value = importVersionState.value + 1
        }.onFailure { error ->
            Log.w(TAG, "VOD import failed for ${source.name}", error)
        }
        // Each close is guarded on its own, so one failing close does not stop the rest.
        openResponses.forEach { runCatching { it.close() } }
        openResponses.clear()
    }

    suspend fun getCategories(kind: VodKind) = withContext(Dispatchers.IO) {
        dao.listCategoriesSafe(null, kind)
    }

    suspend fun findMatch(kind: VodKind, name: String, year: Int?) = withContext(Dispatchers.IO) {
        dao.findItem(kind, name, year)
    }

    suspend fun getItems(kind: VodKind, category: String?, limit: Int, offset: Int) = withContext(Dispatchers.IO) {
        // The dao receives offset before limit, the reverse of this method's order; the
        // merge-duplicates setting is read again on every call.
        dao.listItemsPage(kind, null, category, offset, limit, api.loadSettings().vodMergeDuplicates)
    }

    suspend fun countItems(kind: VodKind, category: String?) = withContext(Dispatchers.IO) {
        // Uses the same merge-duplicates setting as getItems, so counts and pages are computed
        // with the same duplicate handling.
        dao.countItemsSafe(kind, null, category, api.loadSettings().vodMergeDuplicates)
    }

    /**
     * Lookup order is the in-memory map, then the stored list if it was fetched less than
     * EPISODE_TTL_MS ago, then a server fetch, then the stored list as a fallback. Example:
     * fetchedAt = now - 43_000_000 serves the stored list; at now - 43_200_000 it is stale and
     * refetched. Movies and series without an id get an empty list.
     */
    suspend fun loadEpisodes(item: VodItem): List<EpisodeRecord> = withContext(Dispatchers.IO) {
        if (item.kind != VodKind.SERIES) return@withContext emptyList()
        val seriesId = item.seriesId?.takeIf { it.isNotBlank() } ?: return@withContext emptyList()
        val key = "${item.sourceId}:$seriesId"
        // The fast path skips the lock; the second check after locking stops two callers waiting
        // on the same series from both fetching it.
        episodeCache[key]?.let { return@withContext it }
        // One mutex covers every series, so episode fetches for different series also run one at a
        // time.
        seriesMutex.withLock {
            episodeCache[key]?.let { return@withContext it }
            val now = System.currentTimeMillis()
            val fetchedAt = dao.latestFetchedSafe(key)
            val stale = fetchedAt == null || now - fetchedAt >= EPISODE_TTL_MS
            if (!stale) {
                val cached = dao.listEpisodesSafe(key)
                episodeCache[key] = cached
                return@withContext cached
            }
            // Searches all loaded sources without syncVod's enabled filter, so a configured but
            // disabled source can still be asked for episodes.
            val active = api.loadSources().firstOrNull { it.sourceId == item.sourceId }
            val fetched = if (active != null) {
                runCatching { fetchSeriesEpisodes(active, seriesId) }
                    .onFailure { error ->
                        Log.w(TAG, "VOD episodes failed for $key", error)
                    }
                    .getOrNull()
            } else {
                null
            }
            // A failed fetch, or a source that is no longer configured, falls back to the stored
            // episodes, which may be empty. A non-empty fallback is also kept in episodeCache, which
            // this class never clears.
            if (fetched == null) {
                val cached = dao.listEpisodesSafe(key)
                if (cached.isNotEmpty()) episodeCache[key] = cached
                return@withContext cached
            }
            // A fresh list is stored and then cached even when it is empty, unlike the fallback
            // path, which caches only non-empty lists.
            dao.replaceEpisodesSafe(key, item.sourceId, fetched)
            episodeCache[key] = fetched
            fetched
        }
    }

    /**
     * Tries the id as a movie first. A stored item under that id that is not a movie falls through
     * to the episode lookup. Returns null when neither lookup matches.
     */
    suspend fun findVodItem(streamId: String): VodLookup? = withContext(Dispatchers.IO) {
        dao.findItemSafe(streamId)?.let { item ->
            if (item.kind == VodKind.MOVIE) return@withContext VodLookup.Movie(item)
        }
        dao.loadEpisodePairSafe(streamId)?.let { (item, episode) ->
            return@withContext VodLookup.Episode(item, episode)
        }
        null
    }

    /**
     * Builds a lazy sequence: the request, the status check and the parsing run while the caller
     * iterates, so failures are thrown from the iterator's hasNext or next, not from this call.
     * Array entries that are not objects are skipped, and items the parser rejects are dropped.
     */
    private fun iterateItems(
        source: PlaylistSource,
        action: String,
        categories: Map<String, String>,
        parse: (JsonReader, PlaylistSource, Map<String, String>) -> VodItem?
    ): Iterator<VodItem> = sequence {
        val url = source.buildPlayerApiUrl() + "&action=$action"
        val request = buildStreamRequest(url, source.userAgent)
        client.newCall(request).execute().use { response ->
            openResponses.add(response)
            if (!response.isSuccessful) {
                // Thrown out of the iterator into replaceSource, where importSource's runCatching
                // logs it.
                throw IllegalStateException("HTTP ${response.code} for $action")
            }
            val body = response.body ?: throw IllegalStateException("Empty body")
            // The top-level value must be an array; any other value makes beginArray throw.
            JsonReader(body.charStream()).use { reader ->
                reader.beginArray()
                while (reader.hasNext()) {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue()
                        continue
                    }
                    val item = parse(reader, source, categories)
                    if (item != null) yield(item)
                }
                reader.endArray()
            }
        }
    }.iterator()

    /**
     * Buffers the whole body and maps category id to name. A top-level value that is not an array
     * gives an empty map, not an error. Example:
     * [{"category_id":"5","category_name":"Drama"},{"category_id":"6"}] gives {5=Drama}, and a
     * repeated id keeps the last name.
     */
    private fun fetchCategoryMap(baseUrl: String, action: String, userAgent: String): Map<String, String> {
        val payload = fetchBody(baseUrl + "&action=$action", userAgent)
        val map = HashMap<String, String>()
        JsonReader(StringReader(payload)).use { reader ->
            if (reader.peek() != JsonToken.BEGIN_ARRAY) return map
            reader.beginArray()
            while (reader.hasNext()) {
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue()
                    continue
                }
                reader.beginObject()
                var categoryId: String? = null
                var categoryName: String? = null
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "category_id" -> categoryId = readNullableString(reader)
                        "category_name" -> categoryName = readNullableString(reader)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                // Ids come through readNullableString as text, so a numeric 5 and a string "5"
                // produce the same key.
                if (categoryId != null && categoryName != null) {
                    map[categoryId] = categoryName
                }
            }
            reader.endArray()
        }
        return map
    }

    /**
     * Expects a top-level object and reads only its "episodes" member, skipping every other
     * member.
     */
    private fun fetchSeriesEpisodes(source: PlaylistSource, seriesId: String): List<EpisodeRecord> {
        val url = source.buildPlayerApiUrl() + "&action=get_series_info&series_id=$seriesId"
        val episodes = ArrayList<EpisodeRecord>()
        client.newCall(buildStreamRequest(url, source.userAgent)).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code} for get_series_info")
            }
            val body = response.body ?: throw IllegalStateException("Empty body")
            JsonReader(body.charStream()).use { reader ->
                reader.beginObject()
                while (reader.hasNext()) {
                    if (reader.nextName() == "episodes") {
                        readEpisodes(reader, source, seriesId, episodes)
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
            }
        }
        // Example: (season 2, ep 1), (1, 3), (1, 1) sorts to (1, 1), (1, 3), (2, 1); the sort is
        // stable, so ties keep their parse order.
        return episodes.sortedWith(compareBy({ it.season }, { it.number }))
    }

    /**
     * "episodes" must be an object keyed by season name, each key holding an array of episode
     * objects; any other shape is skipped without error. A non-numeric key such as "Specials"
     * becomes season 1.
     */
    private fun readEpisodes(
        reader: JsonReader,
        source: PlaylistSource,
        seriesId: String,
        out: MutableList<EpisodeRecord>
    ) {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return
        }
        reader.beginObject()
        while (reader.hasNext()) {
            val seasonName = reader.nextName()
            val seasonNumber = seasonName.toIntOrNull() ?: 1
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                continue
            }
            reader.beginArray()
            var index = 0
            while (reader.hasNext()) {
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue()
                    // Counting skipped slots keeps index equal to the array position, which
                    // readEpisode uses for its fallback episode number.
                    index++
                    continue
                }
                val episode = readEpisode(reader, source, seriesId, seasonNumber, index)
                if (episode != null) out.add(episode)
                index++
            }
            reader.endArray()
        }
        reader.endObject()
    }

    /**
     * Returns null only when the id is missing or blank. Example: the third slot under key "2",
     * with no episode_num, season or title, gives number 3, title "Episode 3" and season 2; a
     * missing extension becomes mp4.
     */
    private fun readEpisode(
        reader: JsonReader,
        source: PlaylistSource,
        seriesId: String,
        seasonFallback: Int,
        index: Int
    ): EpisodeRecord? {
        var episodeId: String? = null
        var containerExtension: String? = null
        var title: String? = null
        var episodeNumber: Int? = null
        var season: Int? = null
        var info: MovieInfo? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "id" -> episodeId = readNullableString(reader)
                "container_extension" -> containerExtension = readNullableString(reader)
                "title" -> title = readNullableString(reader)
                "episode_num" -> episodeNumber = readNullableString(reader)?.trim()?.toIntOrNull()
                "season" -> season = readNullableString(reader)?.trim()?.toIntOrNull()
                "info" -> info = readMovieInfo(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        val id = episodeId?.takeIf { it.isNotBlank() } ?: return null
        val ext = containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
        // Example: series 77, episode 1203 gives "77:1203"; unlike movie ids, these do not include
        // the source id.
        val episodeWebId = "$seriesId:$id"
        val episodeNum = episodeNumber ?: (index + 1)
        val resolvedTitle = title?.takeIf { it.isNotBlank() } ?: "Episode $episodeNum"
        val seasonNum = season ?: seasonFallback
        // duration_secs wins when it gives a positive value; otherwise the clock field is used,
        // for example "01:02:03" gives 3_723_000 ms.
        val duration = parseDurationMillis(info?.durationSecs.orEmpty())
            .takeIf { it > 0 }
            ?: parseDurationClock(info?.duration.orEmpty())
        val description = info?.plot?.takeIf { it.isNotBlank() }
        val cover = info?.cover?.takeIf { it.isNotBlank() }
        // The path is /series/<user>/<pass>/<id>.<ext>, with the credentials trimmed and
        // form-encoded by encodeParam.
        val resolvedUrl = "${source.normalizedXtreamServer}/series/${source.xtreamUsername.encodeParam()}/${source.xtreamPassword.encodeParam()}/$id.$ext"
        return EpisodeRecord(
            id = episodeWebId,
            title = resolvedTitle,
            season = seasonNum,
            number = episodeNum,
            durationMs = duration,
            plot = description,
            poster = cover,
            streamUrl = resolvedUrl,
            headers = headers(source)
        )
    }

    /**
     * Ids take the form "sourceId:movie:streamId", so equal stream ids from two sources stay
     * distinct. Cover, year and rating prefer the nested info object and fall back to the item's
     * top-level fields.
     */
    private fun readMovie(
        reader: JsonReader,
        source: PlaylistSource,
        categories: Map<String, String>
    ): VodItem? {
        var streamId: String? = null
        var containerExtension: String? = null
        var title: String? = null
        var categoryId: String? = null
        var streamIcon: String? = null
        var rating: String? = null
        var releaseDate: String? = null
        var info: MovieInfo? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "stream_id" -> streamId = readNullableString(reader)
                "container_extension" -> containerExtension = readNullableString(reader)
                "name" -> title = readNullableString(reader)
                "category_id" -> categoryId = readNullableString(reader)
                "stream_icon" -> streamIcon = readNullableString(reader)
                "rating" -> rating = readNullableString(reader)
                "releaseDate" -> releaseDate = readNullableString(reader)
                "info" -> info = readMovieInfo(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        val id = streamId?.takeIf { it.isNotBlank() } ?: return null
        val ext = containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
        val webId = "${source.sourceId}:movie:$id"
        val name = title?.takeIf { it.isNotBlank() } ?: "Movie $id"
        // Stores the category name, not the id; an id missing from the map leaves the category
        // null.
        val category = categoryId?.let { categories[it] }
        val cover = info?.cover?.takeIf { it.isNotBlank() } ?: streamIcon?.takeIf { it.isNotBlank() }
        // The info key is "releasedate" while the item-level key is "releaseDate"; both are read
        // and the info value wins when it is not blank.
        val yearText = info?.releaseDate?.takeIf { it.isNotBlank() } ?: releaseDate.orEmpty()
        val year = parseYear(yearText)
        val ratingValue = info?.rating?.takeIf { it.isNotBlank() } ?: rating?.takeIf { it.isNotBlank() }
        val duration = parseDurationMillis(info?.durationSecs.orEmpty())
            .takeIf { it > 0 }
            ?: parseDurationClock(info?.duration.orEmpty())
        // plot is preferred, then description; if both are blank the value is null.
        val description = info?.plot?.takeIf { it.isNotBlank() }
            ?: info?.description?.takeIf { it.isNotBlank() }
        val genre = info?.genre?.takeIf { it.isNotBlank() }
        val url = "${source.normalizedXtreamServer}/movie/${source.xtreamUsername.encodeParam()}/${source.xtreamPassword.encodeParam()}/$id.$ext"
        return VodItem(
            id = webId,
            sourceId = source.sourceId,
            kind = VodKind.MOVIE,
            title = name,
            category = category,
            poster = cover,
            year = year,
            rating = ratingValue,
            durationMs = duration,
            plot = description,
            genre = genre,
            streamUrl = url,
            headers = headers(source)
        )
    }

    /**
     * Series get a null streamUrl and a durationMs of 0; playback data comes later through
     * loadEpisodes, using the seriesId kept on the item. A cover is preferred over cover_big.
     */
    private fun readSeries(
        reader: JsonReader,
        source: PlaylistSource,
        categories: Map<String, String>
    ): VodItem? {
        var seriesId: String? = null
        var title: String? = null
        var categoryId: String? = null
        var cover: String? = null
        var coverBig: String? = null
        var plot: String? = null
        var genre: String? = null
        var rating: String? = null
        var releaseDate: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "series_id" -> seriesId = readNullableString(reader)
                "name" -> title = readNullableString(reader)
                "category_id" -> categoryId = readNullableString(reader)
                "cover" -> cover = readNullableString(reader)
                "cover_big" -> coverBig = readNullableString(reader)
                "plot" -> plot = readNullableString(reader)
                "genre" -> genre = readNullableString(reader)
                "rating" -> rating = readNullableString(reader)
                "releaseDate" -> releaseDate = readNullableString(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        val id = seriesId?.takeIf { it.isNotBlank() } ?: return null
        val webId = "${source.sourceId}:series:$id"
        val name = title?.takeIf { it.isNotBlank() } ?: "Series $id"
        val category = categoryId?.let { categories[it] }
        val poster = cover?.takeIf { it.isNotBlank() } ?: coverBig?.takeIf { it.isNotBlank() }
        val year = parseYear(releaseDate.orEmpty())
        val ratingValue = rating?.takeIf { it.isNotBlank() }
        val description = plot?.takeIf { it.isNotBlank() }
        val genres = genre?.takeIf { it.isNotBlank() }
        return VodItem(
            id = webId,
            sourceId = source.sourceId,
            kind = VodKind.SERIES,
            title = name,
            category = category,
            poster = poster,
            year = year,
            rating = ratingValue,
            durationMs = 0L,
            plot = description,
            genre = genres,
            streamUrl = null,
            seriesId = id,
            headers = headers(source)
        )
    }

    /**
     * Calls beginObject without peeking, so an "info" value that is not an object throws and ends
     * the whole catalog or episode read for that request.
     */
    private fun readMovieInfo(reader: JsonReader): MovieInfo {
        var cover: String? = null
        var releaseDate: String? = null
        var rating: String? = null
        var durationSecs: String? = null
        var duration: String? = null
        var plot: String? = null
        var description: String? = null
        var genre: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "movie_image" -> cover = readNullableString(reader)
                "releasedate" -> releaseDate = readNullableString(reader)
                "rating" -> rating = readNullableString(reader)
                "duration_secs" -> durationSecs = readNullableString(reader)
                "duration" -> duration = readNullableString(reader)
                "plot" -> plot = readNullableString(reader)
                "description" -> description = readNullableString(reader)
                "genre" -> genre = readNullableString(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return MovieInfo(cover, releaseDate, rating, durationSecs, duration, plot, description, genre)
    }

    /**
     * Scalars become text: numbers keep their literal form and booleans become "true" or "false".
     * Objects and arrays are skipped and return null, so the reader is always left just past the
     * value.
     */
    private fun readNullableString(reader: JsonReader): String? {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            else -> {
                reader.skipValue()
                null
            }
        }
    }

    /**
     * A non-2xx status throws and a missing body gives an empty string; only category lists are
     * read this way, while catalogs are streamed by iterateItems.
     */
    private fun fetchBody(url: String, userAgent: String): String {
        val request = buildStreamRequest(url, userAgent)
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code}")
            }
            return response.body?.string().orEmpty()
        }
    }

    private fun buildStreamRequest(url: String, userAgent: String): Request {
        // A blank source user agent is replaced by a fixed browser-style string for requests only.
        val ua = userAgent.ifBlank {
            "Mozilla/5.0 (Linux; Android 12; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36"
        }
        return Request.Builder()
            .url(url)
            .header("User-Agent", ua)
            .build()
    }

    /**
     * These headers go onto each stored item for playback; unlike buildStreamRequest, a blank user
     * agent gives no header at all.
     */
    private fun headers(source: PlaylistSource): Map<String, String> {
        return if (source.userAgent.isNotBlank()) mapOf("User-Agent" to source.userAgent) else emptyMap()
    }

    /**
     * Example: "5400" gives 5_400_000. Empty, decimal or other non-integer text gives 0, which
     * callers treat as missing.
     */
    private fun parseDurationMillis(value: String): Long {
        val seconds = value.toLongOrNull() ?: return 0L
        return seconds * 1000
    }

    /**
     * Folds the fields from the left in base 60: "1:30:00" gives 5_400_000 and "90" gives 90_000.
     * Non-numeric fields are dropped before folding, so "1:xx:30" becomes [1, 30], which is 90
     * seconds.
     */
    private fun parseDurationClock(value: String): Long {
        val parts = value.split(':').mapNotNull { it.trim().toLongOrNull() }
        if (parts.isEmpty()) return 0L
        var seconds = 0L
        for (part in parts) {
            seconds = seconds * 60 + part
        }
        return seconds * 1000
    }

    /**
     * Takes the first match anywhere in the text: "2019-05-01" gives 2019, "12001" gives 2001, and
     * "n/a" gives null.
     */
    private fun parseYear(value: String): Int? {
        if (value.isBlank()) return null
        val match = YEAR_REGEX.find(value)?.value
        return match?.toIntOrNull()
    }

    /**
     * Not suspend and does not switch dispatchers, so the write runs on the caller's thread and
     * outside movieMutex. Items go under the "m3u" source id, which syncVod's cleanup always
     * keeps.
     */
    fun storeM3uMovies(items: List<VodItem>) {
        runCatching {
            dao.replaceSourceItems("m3u", items.iterator())
            refreshCountsState()
            importVersionState.value = importVersionState.value + 1
        }.onFailure { error ->
            Log.w(TAG, "Storing M3U movies failed", error)
        }
    }

    suspend fun searchItems(kind: VodKind, categoryId: String?, query: String, limit: Int, offset: Int) =
        withContext(Dispatchers.IO) {
            // As in getItems, the dao receives offset before limit.
            dao.searchItemsSafe(kind, categoryId, query, offset, limit, api.loadSettings().vodMergeDuplicates)
        }

    suspend fun countSearchResults(kind: VodKind, categoryId: String?, query: String) =
        withContext(Dispatchers.IO) {
            dao.countByQuerySafe(kind, categoryId, query, api.loadSettings().vodMergeDuplicates)
        }

    /**
     * Delegates directly and runs in the caller's coroutine context, with no dispatcher switch.
     */
    suspend fun purgeStaleStreams(sourceType: String, retainFromMs: Long) {
        api.purgeStaleStreams(sourceType, retainFromMs)
    }

    /**
     * Trims, then form-encodes as UTF-8: "a b" becomes "a+b" and "@" becomes "%40".
     */
    private fun String.encodeParam(): String {
        return URLEncoder.encode(trim(), "UTF-8")
    }

    /**
     * Holds the raw values of a nested info object; blank strings are filtered later by the
     * callers.
     */
    private data class MovieInfo(
        val cover: String?,
        val releaseDate: String?,
        val rating: String?,
        val durationSecs: String?,
        val duration: String?,
        val plot: String?,
        val description: String?,
        val genre: String?
    )

    companion object {
        private const val TAG = "VodRepository"
        // Stored episode lists are refetched from the server after 12 hours.
        private const val EPISODE_TTL_MS = 43_200_000L
        /**
         * Matches any four-digit year from 1900 to 2099.
         */
        private val YEAR_REGEX = Regex("(19|20)\\d{2}")
    }
}
