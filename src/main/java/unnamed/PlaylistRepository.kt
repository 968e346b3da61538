package unnamed

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/** The playlist sources, kept as one JSON array in the live-TV settings store. */
class PlaylistRepository(private val dataStore: DataStore<Preferences>) {

    val playlists: Flow<List<PlaylistSource>> = dataStore.data.map { decode(it[PLAYLISTS]) }

    suspend fun loadPlaylists(): List<PlaylistSource> = playlists.first()

    /** Rewrites the whole list in one edit, so concurrent changes cannot interleave. */
    suspend fun transformAll(transform: (List<PlaylistSource>) -> List<PlaylistSource>) {
        dataStore.edit { prefs -> prefs[PLAYLISTS] = encode(transform(decode(prefs[PLAYLISTS]))) }
    }

    private fun encode(list: List<PlaylistSource>): String = JSONArray(list.map { it.toJson() }).toString()

    // An unreadable list reads as empty rather than failing every screen that shows sources.
    private fun decode(json: String?): List<PlaylistSource> = runCatching {
        val array = JSONArray(json ?: return emptyList())
        (0 until array.length()).map { array.getJSONObject(it).toPlaylistSource() }
    }.getOrDefault(emptyList())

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

    private companion object {
        val PLAYLISTS = stringPreferencesKey("playlists")
    }
}

/** A string field that may be JSON null or absent. */
internal fun JSONObject.optNullable(name: String): String? = if (isNull(name)) null else optString(name)
