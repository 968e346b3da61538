package unnamed

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * The live-TV channels and guide of all playlist sources: downloads playlists (Xtream player API,
 * get.php, a plain M3U URL or an addon's tv catalog) into a cached M3U, imports it into
 * [PageDatabase], and loads the XMLTV guides.
 */
class ChannelSource(
    private val context: Context,
    private val database: PageDatabase,
    private val playlists: PlaylistRepository,
    private val addonTvFetcher: AddonTvFetcher,
) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val channels = MutableStateFlow<List<Channel>>(emptyList())

    /** Guide programmes by guide channel id, as loaded by [syncEpg]. */
    private val guide = MutableStateFlow<Map<String, List<EpgItem>>>(emptyMap())

    private val builtPrograms = MutableStateFlow<Map<String, List<EpgItem>>>(emptyMap())

    /** Guide programmes by channel key, within the window [buildPrograms] was last asked for. */
    val programs: StateFlow<Map<String, List<EpgItem>>> = builtPrograms

    /** Guards guide loading and building, so two passes never interleave. */
    private val epgLock = Mutex()
    private val epgLoaded = CompletableDeferred<Unit>()

    /** Guards reading and replacing the stored channel list, so two sources' imports never overwrite each other. */
    private val channelsLock = Mutex()

    init {
        // The stored channels are shown before any refresh.
        scope.launch { channels.value = database.getAllChannels() }
    }

    fun observeChannels(): StateFlow<List<Channel>> = channels

    fun playlistRepository(): PlaylistRepository = playlists

    fun startAsync(): Mutex = epgLock

    /** Completed once a guide load has finished, whatever its outcome. */
    fun completable(): CompletableDeferred<Unit> = epgLoaded

    /** One GET; a status other than 2xx is an error that names it. */
    suspend fun fetchText(url: String, userAgent: String?): String = withContext(Dispatchers.IO) {
        client.newCall(request(url, userAgent)).execute().use { response ->
            if (!response.isSuccessful) throw IOException("The provider answered HTTP ${response.code}")
            response.body?.string().orEmpty()
        }
    }

    /** The stream containers the provider allows, which pick the extension of live stream URLs. */
    fun saveAllowedFormats(formats: Set<String>) {
        database.setMeta("allowed_formats", JSONArray(formats.toList()).toString())
    }

    /**
     * Writes the provider's live streams as M3U into [cacheFile], grouped by [categories] and
     * pointing at the provider's guide.
     */
    suspend fun importStreams(source: PlaylistSource, url: String, categories: Map<String, String>, cacheFile: File) {
        val streams = JSONArray(fetchText(url, source.userAgent))
        val extension = streamExtension(source)
        val base = "${source.normalizedXtreamServer}/live/${encode(source.xtreamUsername)}/${encode(source.xtreamPassword)}"
        withContext(Dispatchers.IO) {
            cacheFile.bufferedWriter().use { out ->
                out.append("#EXTM3U url-tvg=\"${source.buildXmltvUrl()}\"\n")
                for (index in 0 until streams.length()) {
                    val stream = streams.optJSONObject(index) ?: continue
                    val id = stream.optString("stream_id").ifBlank { null } ?: continue
                    val name = stream.optString("name").ifBlank { id }
                    out.append("#EXTINF:-1")
                    attribute(out, "tvg-id", stream.optNullable("epg_channel_id"))
                    attribute(out, "tvg-name", name)
                    attribute(out, "tvg-logo", stream.optNullable("stream_icon"))
                    attribute(out, "tvg-chno", stream.optNullable("num"))
                    attribute(out, "group-title", categories[stream.optString("category_id")])
                    if (stream.optInt("tv_archive") == 1) {
                        attribute(out, "catchup", "xc")
                        attribute(out, "catchup-days", stream.optString("tv_archive_duration"))
                    }
                    out.append(',').append(name.replace('\n', ' ')).append('\n')
                    out.append("$base/$id.$extension\n")
                }
            }
        }
    }

    /** Downloads a playlist as it is into [cacheFile]. */
    suspend fun fetchGetPhp(url: String, cacheFile: File, userAgent: String?) {
        withContext(Dispatchers.IO) { client.newCall(request(url, userAgent)).execute().use { response ->
            if (!response.isSuccessful) throw IOException("The playlist answered HTTP ${response.code}")
            val body = response.body ?: throw IOException("The playlist is empty")
            cacheFile.outputStream().use { body.byteStream().copyTo(it) }
        } }
    }

    private val status = MutableStateFlow<SyncStatus?>(null)

    /** The last sync of the playlist sources; null before any in this run of the app. */
    val statusFlow: StateFlow<SyncStatus?> = status

    @Volatile private var paused = false

    /** Reads the stored channels again, so the screens see what the last sync or restore left. */
    fun reload(): Job = scope.launch { channels.value = database.getAllChannels() }

    /** Syncs every enabled source, then their guides; this also resumes a paused sync. */
    fun refreshAll(): Job {
        paused = false
        return scope.launch { syncAll() }
    }

    /** A paused sync stops before its next source. */
    fun setSyncPaused(paused: Boolean) {
        this.paused = paused
        status.value = status.value?.copy(paused = paused)
    }

    suspend fun pauseAll() = setSyncPaused(true)

    suspend fun resumeAll() {
        paused = false
        syncAll()
    }

    fun notifyPlaylistsChanged() {
        refreshAll()
    }

    fun notifyEpgChanged() {
        scope.launch { epgLock.withLock { syncEpg(force = true) } }
    }

    /** Forgets the last sync and the channels, after the sources have been cleared. */
    suspend fun resetSync() {
        status.value = null
        keepChannelsOf(emptySet())
    }

    suspend fun addPlaylist(source: PlaylistSource) {
        playlists.transformAll { it + source }
        refreshSource(source.id)
    }

    suspend fun updateSource(source: PlaylistSource) {
        playlists.transformAll { list -> list.map { if (it.id == source.id) source else it } }
        refreshSource(source.id)
    }

    suspend fun setUrl(id: String, url: String) = editAndRefresh(id) { it.copy(url = url.trim()) }

    suspend fun setSource(id: String, url: String, epg: String, headers: String, rows: Boolean, refresh: Boolean) =
        editAndRefresh(id) {
            it.copy(url = url.trim(), epgSourceId = epg.ifBlank { null }, userAgent = headers, recommendationsEnabled = rows, updateOnStart = refresh)
        }

    suspend fun setLogo(key: String, source: String?) = playlists.edit(key) { it.copy(logoSource = source) }

    suspend fun setCount(id: String, count: Int) = playlists.edit(id) { it.copy(channelCount = count) }

    /** Moves the source to [index] in the list, which orders the sources everywhere. */
    suspend fun setIndex(id: String, index: Int) = playlists.transformAll { list ->
        val source = list.firstOrNull { it.id == id } ?: return@transformAll list
        (list - source).toMutableList().apply { add(index.coerceIn(0, size), source) }
    }

    suspend fun removeSource(id: String) {
        playlists.transformAll { list -> list.filter { it.id != id } }
        keepChannelsOf(playlists.loadPlaylists().filter { it.enabled }.map { it.id }.toSet())
    }

    suspend fun removeAll() {
        playlists.transformAll { emptyList() }
        keepChannelsOf(emptySet())
    }

    /** Keeps a playlist file picked on the device as a source of its own, and syncs it. */
    suspend fun importFile(name: String, data: ByteArray) {
        val file = File(File(context.filesDir, "playlists").apply { mkdirs() }, "${System.currentTimeMillis()}.m3u")
        withContext(Dispatchers.IO) { file.writeBytes(data) }
        addPlaylist(newPlaylistSource(name, file.toURI().toString()))
    }

    suspend fun clearEpgCache() = withContext(Dispatchers.IO) {
        context.cacheDir.listFiles { file -> file.name.startsWith("epg_") }?.forEach { it.delete() }
        guide.value = emptyMap()
        builtPrograms.value = emptyMap()
    }

    /**
     * The pass the app runs once when its process starts: the enabled sources marked to update on
     * start are synced, then the guide is loaded under the guide lock ([completionCoroutine]).
     */
    suspend fun syncOnStart() {
        for (source in playlists.loadPlaylists().filter { it.enabled && it.updateOnStart }) syncOne(source)
        completionCoroutine(this)
    }

    /** Syncs the source with [id], recording its channel count or its error on it. */
    suspend fun refreshSource(id: String) {
        val source = playlists.loadPlaylists().firstOrNull { it.id == id } ?: return
        status.value = SyncStatus(true, paused, 1, channels.value.size, null, 0L)
        val error = syncOne(source)
        status.value = SyncStatus(false, paused, 1, channels.value.size, error, System.currentTimeMillis())
    }

    private suspend fun syncAll() {
        val sources = playlists.loadPlaylists().filter { it.enabled }
        status.value = SyncStatus(true, false, sources.size, channels.value.size, null, 0L)
        var error: String? = null
        for (source in sources) {
            if (paused) break
            syncOne(source)?.let { error = "${source.name}: $it" }
        }
        keepChannelsOf(sources.map { it.id }.toSet())
        if (!paused) epgLock.withLock { syncEpg(force = true) }
        status.value = SyncStatus(false, paused, sources.size, channels.value.size, error, System.currentTimeMillis())
    }

    /** Null when the source synced, else its error, which is also kept on the source. */
    private suspend fun syncOne(source: PlaylistSource): String? {
        val result = runCatching { refreshSource(source) }
        val error = result.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
        playlists.edit(source.id) {
            it.copy(lastError = error, lastUpdatedMs = if (error == null) System.currentTimeMillis() else it.lastUpdatedMs,
                channelCount = result.getOrDefault(it.channelCount))
        }
        return error
    }

    private suspend fun keepChannelsOf(ids: Set<String>) = withContext(Dispatchers.IO) {
        channelsLock.withLock {
            val stored = database.getAllChannels()
            val kept = stored.filter { it.sourceId in ids }
            if (kept.size != stored.size) {
                database.replaceChannels(kept.hashCode().toString(), kept, database.embeddedEpgUrls.filterKeys { it in ids })
            }
            channels.value = kept
        }
    }

    private suspend fun editAndRefresh(id: String, change: (PlaylistSource) -> PlaylistSource) {
        playlists.edit(id, change)
        refreshSource(id)
    }

    /**
     * Downloads [source]'s playlist and replaces its channels in the database, keeping the other
     * sources' channels. Returns how many channels it has.
     */
    suspend fun refreshSource(source: PlaylistSource): Int = withContext(Dispatchers.IO) {
        val cacheFile = File(context.cacheDir, "playlist_${source.id.hashCode()}.m3u")
        if (source.hasXtreamServer) {
            syncLiveTv(source, this@ChannelSource, cacheFile)
        } else if (source.hasAddonConfig) {
            val playlist = addonTvFetcher.fetchChannels(source, forceRefresh = true)
                ?: throw IllegalStateException(CoroutineErrors.lastMessage)
            cacheFile.writeText(playlist)
        } else if (source.url.startsWith("file:")) {
            File(URI(source.url)).copyTo(cacheFile, overwrite = true)
        } else {
            fetchGetPhp(source.buildM3uUrl(), cacheFile, source.userAgent)
        }
        val playlist = M3uParser.parse(cacheFile.readText(), source)
        channelsLock.withLock {
            val all = database.getAllChannels().filter { it.sourceId != source.id } + playlist.channels
            val guides = database.embeddedEpgUrls + (source.id to playlist.epgUrls)
            database.replaceChannels(all.hashCode().toString(), all, guides)
            channels.value = all
        }
        playlist.channels.size
    }

    /**
     * Loads the guide of every enabled source: its provider's xmltv.php, else the guides its
     * playlist names. A cached guide is reused unless [force]; a guide that fails is skipped.
     */
    suspend fun syncEpg(force: Boolean) = withContext(Dispatchers.IO) {
        val embedded = database.embeddedEpgUrls
        val merged = HashMap<String, List<EpgItem>>()
        try {
            for (source in playlists.loadPlaylists().filter { it.enabled }) {
                val urls = source.buildXmltvUrl()?.let { listOf(it) }
                    ?: if (source.useEmbeddedEpg) embedded[source.id].orEmpty() else emptyList()
                for (url in urls) {
                    val file = File(context.cacheDir, "epg_${url.hashCode()}.xml")
                    runCatching {
                        if (force || !file.exists()) fetchGetPhp(url, file, source.userAgent)
                        file.inputStream().use { merged.putAll(XmltvParser.parse(it)) }
                    }.onFailure { Log.w("ChannelSource", "Guide failed: $url", it) }
                }
            }
            guide.value = merged
        } finally {
            epgLoaded.complete(Unit)
        }
    }

    /**
     * Matches [channels] to the loaded guide by tvg id, shifted by the settings' EPG offset and
     * cut to their past hours and future days around now.
     */
    suspend fun buildPrograms(settings: LiveTvSettings, channels: List<Channel>) = withContext(Dispatchers.Default) {
        val offset = settings.epgOffsetMinutes * 60_000L
        val now = System.currentTimeMillis()
        val from = now - settings.epgPastHours * 3_600_000L
        val to = now + settings.epgFutureDays * 86_400_000L
        val loaded = guide.value
        builtPrograms.value = channels.associate { channel ->
            val programmes = channel.tvgId?.let { loaded[it] }.orEmpty()
                .map { it.copy(startMs = it.startMs + offset, endMs = it.endMs + offset) }
                .filter { it.endMs > from && it.startMs < to }
            channel.id to programmes
        }
    }

    private fun request(url: String, userAgent: String?): Request = Request.Builder().url(url).apply {
        if (!userAgent.isNullOrBlank()) header("User-Agent", userAgent)
    }.build()

    /** The source's own format, else TS when the provider allows it or names none, else its first. */
    private fun streamExtension(source: PlaylistSource): String {
        if (source.streamFormat != "auto" && source.streamFormat.isNotBlank()) return source.streamFormat
        val allowed = runCatching { JSONArray(database.getMeta("allowed_formats")) }.getOrNull()
            ?.let { array -> (0 until array.length()).map { array.getString(it) } }
            .orEmpty()
        return if (allowed.isEmpty() || "ts" in allowed) "ts" else allowed.first()
    }

    // Attribute values are quoted, so a quote inside one would end it early.
    private fun attribute(out: Appendable, name: String, value: String?) {
        if (!value.isNullOrBlank()) out.append(' ').append(name).append("=\"").append(value.replace('"', '\'')).append('"')
    }

    private fun encode(value: String): String = URLEncoder.encode(value.trim(), "UTF-8")

    // For the live-TV view model's paging, lookups and saves (CandidateProvider .4/.5): the
    // stored list in PageDatabase, where a group's channels keep their playlist order.

    /** The channel's place in the whole list, from 0, or null when it is not stored. */
    suspend fun positionInAll(key: String): Int? = withContext(Dispatchers.IO) { database.findOrdinal(key) }

    /** The channel's place within [groupId], from 0, or null when it is not in that group. */
    suspend fun positionInGroup(groupId: String, key: String): Int? = withContext(Dispatchers.IO) {
        database.findOrdinalInGroup(groupId, key)?.let { database.countInGroupBefore(groupId, it) }
    }

    suspend fun countAll(): Int = withContext(Dispatchers.IO) { database.countChannels() }

    suspend fun countInGroup(groupId: String): Int = withContext(Dispatchers.IO) { database.countInGroup(groupId) }

    /** The stored channels for [keys], in the order of [keys]. */
    suspend fun channelsByIds(keys: List<String>): List<Channel> = withContext(Dispatchers.IO) { database.findByKeys(keys) }

    suspend fun findChannelByNumber(number: Int): Channel? = withContext(Dispatchers.IO) { database.findByNumber(number) }

    /** All of [groupId]'s channels ("__all__": every channel), on the calling thread. */
    fun channelsForGroup(groupId: String): List<Channel> =
        if (groupId == "__all__") database.getAllChannels() else database.queryGroupPage(groupId, 0, Int.MAX_VALUE)

    /** [limit] of [groupId]'s channels ("__all__": of every channel) from place [offset]. */
    suspend fun channelsPage(groupId: String, offset: Int, limit: Int): List<Channel> = withContext(Dispatchers.IO) {
        if (groupId == "__all__") database.getChannelsPage(offset, limit) else database.queryGroupPage(groupId, offset, limit)
    }

    /** Stores [list] as the whole channel list, keeping the playlists' guide URLs. */
    fun saveChannels(list: List<Channel>): Job = scope.launch {
        database.replaceChannels(list.hashCode().toString(), list, database.embeddedEpgUrls)
        channels.value = list
    }

    /** Writes the database's write-ahead log into its file. */
    fun flush() {
        database.writableDatabase.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
    }
    // ---- the live-TV view model's addon channels ----

    /** The sources as last read, so choosing a channel can tell an addon source without waiting on the store. */
    private val sources = playlists.playlists.stateIn(scope, SharingStarted.Eagerly, emptyList())

    fun isAddonSource(sourceId: String): Boolean = sources.value.any { it.id == sourceId && it.hasAddonConfig }
    // Needed by the live-TV view model's channel search (findStreams).

    /** Up to [limit] stored channels whose name holds [query] or whose number is it, in playlist order. */
    suspend fun search(query: String, limit: Int): List<Channel> = withContext(Dispatchers.IO) { database.searchPage(query, limit) }

    /** The stored channels with [ids], in the order of [ids]. */
    suspend fun loadIds(ids: List<String>): List<Channel> = withContext(Dispatchers.IO) { database.findByKeys(ids) }
}
