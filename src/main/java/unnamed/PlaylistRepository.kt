/*
 * Keeps the playlist sources as one JSON array string under a single preferences key in a
 * DataStore, and offers them as a flow or as a one-time read. All writes go through transformAll:
 * inside one DataStore edit it decodes the stored string, applies the caller's transform and
 * encodes the result. edit narrows that to the source with one id. Decoding returns an empty list
 * when the key is missing or the JSON cannot be read, and fields missing from a stored object take
 * the same defaults that newPlaylistSource uses. The file also has top-level helpers:
 * newPlaylistSource builds a source with a random UUID, and copy rebuilds every field by position.
 */
package unnamed

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/** The playlist sources, kept as one JSON array in the live-TV settings store. */
class PlaylistRepository(private val dataStore: DataStore<Preferences>) {

    /**
     * Each Preferences snapshot the store emits is decoded in full. While the key is absent,
     * subscribers receive an empty list.
     */
    val playlists: Flow<List<PlaylistSource>> = dataStore.data.map { decode(it[PLAYLISTS]) }

    /**
     * Reads the current snapshot once and returns, so no collector is left running.
     */
    suspend fun loadPlaylists(): List<PlaylistSource> = playlists.first()

    /** Rewrites the whole list in one edit, so concurrent changes cannot interleave. */
    suspend fun transformAll(transform: (List<PlaylistSource>) -> List<PlaylistSource>) {
        // DataStore runs edits one after another, so each transform sees the list the previous
        // edit left. If the transform throws, the edit fails and the stored string stays as it
        // was. An unreadable stored value reaches the transform as an empty list, and whatever the
        // transform returns replaces it.
        dataStore.edit { prefs -> prefs[PLAYLISTS] = encode(transform(decode(prefs[PLAYLISTS]))) }
    }

    /** Changes the source with [id]; the others stay as they are. */
    suspend fun edit(id: String, change: (PlaylistSource) -> PlaylistSource) =
        transformAll { list -> list.map { if (it.id == id) change(it) else it } }

    /**
     * Sources are encoded in list order, and decode reads them back in that same order.
     */
    private fun encode(list: List<PlaylistSource>): String = JSONArray(list.map { it.toJson() }).toString()

    // An unreadable list reads as empty rather than failing every screen that shows sources.
    private fun decode(json: String?): List<PlaylistSource> = runCatching {
        // A missing key returns from decode itself, because runCatching is inline and allows the
        // non-local return. If any element is not an object or has no "id", that throws, and the
        // whole list reads as empty, not just that entry. Other fields that are absent fall back
        // to the opt defaults, for example "" for a string and 0 for a number.
        val array = JSONArray(json ?: return emptyList())
        (0 until array.length()).map { array.getJSONObject(it).toPlaylistSource() }
    }.getOrDefault(emptyList())

    /**
     * Each field goes under its own name, and recommendationGroups becomes a nested array of
     * strings. When org.json's put receives a null value it removes the key. The null fields are
     * therefore left out of the stored object, and isNull and optNullable read them back as null.
     */
    private fun PlaylistSource.toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("url", url).put("enabled", enabled)
        .put("userAgent", userAgent).put("useEmbeddedEpg", useEmbeddedEpg)
        .put("epgSourceId", epgSourceId).put("logoSource", logoSource)
        .put("catchupEnabled", catchupEnabled).put("refreshHours", refreshHours as Any?)
        .put("updateOnStart", updateOnStart).put("xtreamServer", xtreamServer)
        .put("xtreamUsername", xtreamUsername).put("xtreamPassword", xtreamPassword)
        .put("lastUpdatedMs", lastUpdatedMs).put("lastError", lastError)
        .put("channelCount", channelCount).put("importVod", importVod).put("importLive", importLive)
        .put("streamFormat", streamFormat).put("serverTimezone", serverTimezone)
        .put("recommendationsEnabled", recommendationsEnabled)
        .put("recommendationsIntervalMinutes", recommendationsIntervalMinutes)
        .put("recommendationsLastCheckedMs", recommendationsLastCheckedMs)
        .put("recommendationGroupMode", recommendationGroupMode)
        .put("recommendationGroups", JSONArray(recommendationGroups))
        .put("recommendationFilter", recommendationFilter).put("addonBaseUrl", addonBaseUrl)
        .put("addonCatalogId", addonCatalogId).put("addonCatalogType", addonCatalogType)
        .put("addonManifestId", addonManifestId)

    // Missing fields take the defaults the Java data class gives them.
    private fun JSONObject.toPlaylistSource(): PlaylistSource = PlaylistSource(
        getString("id"), optString("name"), optString("url"), optBoolean("enabled", true),
        optString("userAgent"), optBoolean("useEmbeddedEpg", true), optNullable("epgSourceId"),
        optNullable("logoSource"), optBoolean("catchupEnabled", true),
        if (isNull("refreshHours")) null else optInt("refreshHours"), optBoolean("updateOnStart", true),
        optString("xtreamServer"), optString("xtreamUsername"), optString("xtreamPassword"),
        optLong("lastUpdatedMs"), optNullable("lastError"), optInt("channelCount"),
        optBoolean("importVod", true), optBoolean("importLive", true),
        optString("streamFormat", "auto"), optString("serverTimezone"),
        optBoolean("recommendationsEnabled"), optInt("recommendationsIntervalMinutes", 15),
        optLong("recommendationsLastCheckedMs"), optString("recommendationGroupMode", "auto"),
        optJSONArray("recommendationGroups")?.let { groups -> (0 until groups.length()).map { groups.getString(it) } }
            .orEmpty(),
        optString("recommendationFilter"), optString("addonBaseUrl"), optString("addonCatalogId"),
        optString("addonCatalogType"), optString("addonManifestId"),
    )

    /**
     * The key is private to the repository, so only this class reads or writes the stored array.
     */
    private companion object {
        // Every source lives under this one string key. Renaming the key would leave sources saved
        // earlier unread.
        val PLAYLISTS = stringPreferencesKey("playlists")
    }
}

/** A new, enabled source with a fresh id: an M3U [url], or an Xtream [server] with its login. */
fun newPlaylistSource(name: String, url: String, server: String = "", username: String = "", password: String = "") = PlaylistSource(
    UUID.randomUUID().toString(), name, url, true, "", true, null, null, true, null, true, server, username, password, 0L,
    null, 0, true, true, "auto", "", false, 15, 0L, "auto", emptyList(), "", "", "", "", "",
)

/** A string field that may be JSON null or absent. */
internal fun JSONObject.optNullable(name: String): String? = if (isNull(name)) null else optString(name)

/** The Kotlin form of the Java class's copy: named fields change, the others keep this source's values. */
fun PlaylistSource.copy(
    id: String = this.id,
    name: String = this.name,
    url: String = this.url,
    enabled: Boolean = this.enabled,
    userAgent: String = this.userAgent,
    useEmbeddedEpg: Boolean = this.useEmbeddedEpg,
    epgSourceId: String? = this.epgSourceId,
    logoSource: String? = this.logoSource,
    catchupEnabled: Boolean = this.catchupEnabled,
    refreshHours: Int? = this.refreshHours,
    updateOnStart: Boolean = this.updateOnStart,
    xtreamServer: String = this.xtreamServer,
    xtreamUsername: String = this.xtreamUsername,
    xtreamPassword: String = this.xtreamPassword,
    lastUpdatedMs: Long = this.lastUpdatedMs,
    lastError: String? = this.lastError,
    channelCount: Int = this.channelCount,
    importVod: Boolean = this.importVod,
    importLive: Boolean = this.importLive,
    streamFormat: String = this.streamFormat,
    serverTimezone: String = this.serverTimezone,
    recommendationsEnabled: Boolean = this.recommendationsEnabled,
    recommendationsIntervalMinutes: Int = this.recommendationsIntervalMinutes,
    recommendationsLastCheckedMs: Long = this.recommendationsLastCheckedMs,
    recommendationGroupMode: String = this.recommendationGroupMode,
    recommendationGroups: List<String> = this.recommendationGroups,
    recommendationFilter: String = this.recommendationFilter,
    addonBaseUrl: String = this.addonBaseUrl,
    addonCatalogId: String = this.addonCatalogId,
    addonCatalogType: String = this.addonCatalogType,
    addonManifestId: String = this.addonManifestId,
): PlaylistSource = PlaylistSource(
    id, name, url, enabled, userAgent, useEmbeddedEpg, epgSourceId, logoSource, catchupEnabled,
    refreshHours, updateOnStart, xtreamServer, xtreamUsername, xtreamPassword, lastUpdatedMs,
    lastError, channelCount, importVod, importLive, streamFormat, serverTimezone,
    recommendationsEnabled, recommendationsIntervalMinutes, recommendationsLastCheckedMs,
    recommendationGroupMode, recommendationGroups, recommendationFilter, addonBaseUrl,
    addonCatalogId, addonCatalogType, addonManifestId
)
