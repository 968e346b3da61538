/*
 * Imports live channels for an Xtream source. It first calls the player API, which saves the
 * allowed output formats and stores a changed server timezone on the matching playlist entry. It
 * then checks the account's auth, status and expiry, loads optional category names, and imports
 * the live streams into cacheFile. Account errors and cancellation propagate unchanged. Any other
 * failure falls back to downloading the M3U playlist from get.php, and only if that also fails
 * does the call throw.
 */
package unnamed

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

suspend fun syncLiveTv(source: PlaylistSource, channelSource: ChannelSource, cacheFile: File) {
    // This check and the credential check run before any request and throw directly, outside the
    // fallback path.
    if (source.normalizedXtreamServer.isNullOrBlank()) {
        throw IllegalArgumentException("No server set")
    }
    if (source.xtreamUsername.isNullOrBlank() || source.xtreamPassword.isNullOrBlank()) {
        throw IllegalArgumentException("Username and password are required")
    }
    val playerApiUrl = source.buildPlayerApiUrl()
    // Every failure inside this block is captured rather than thrown, so the onFailure branch
    // below can decide between rethrowing and the M3U fallback.
    val playerResult = runCatching {
        val body = channelSource.fetchText(playerApiUrl, source.userAgent)
        val response = JSONObject(body)
        val userInfo = response.optJSONObject("user_info")
        // Formats are lowercased with Locale.ROOT, so ["TS","m3u8"] becomes {"ts","m3u8"}. A
        // missing user_info or array yields an empty set, which is still saved.
        val allowed = userInfo?.optJSONArray("allowed_output_formats")?.let {
            (0 until it.length()).map { idx -> it.optString(idx).lowercase(Locale.ROOT) }.toSet()
        } ?: emptySet()
        channelSource.saveAllowedFormats(allowed)
        val serverInfo = response.optJSONObject("server_info")
        // A blank or absent timezone counts as none and never triggers a rewrite.
        val tz = serverInfo?.optString("timezone")?.takeIf { value -> value.isNotBlank() }
        // The repository is rewritten only when the reported zone differs, and only entries with
        // this sourceId are replaced; all others are returned as-is.
        if (tz != null && tz != source.serverTimezone) {
            channelSource.playlistRepository().transformAll { all ->
                all.map { item ->
                    // PlaylistSource is a Java class: its copy takes every field in order.
                    if (item.sourceId == source.sourceId) with(item) {
                        // Every field is passed through from item except that tz takes the
                        // timezone slot.
                        copy(id, name, url, enabled, userAgent, useEmbeddedEpg, epgSourceId, logoSource, catchupEnabled, refreshHours,
                            updateOnStart, xtreamServer, xtreamUsername, xtreamPassword, lastUpdatedMs, lastError, channelCount, importVod,
                            importLive, streamFormat, tz, recommendationsEnabled, recommendationsIntervalMinutes, recommendationsLastCheckedMs,
                            recommendationGroupMode, recommendationGroups, recommendationFilter, addonBaseUrl, addonCatalogId,
                            addonCatalogType, addonManifestId)
                    } else item
                }
            }
        }
        // exp_date is given in seconds since the epoch
        val expiryMillis = userInfo?.optString("exp_date")?.toLongOrNull()
        // The checks run in order: auth "0", then status, then expiry. Each throws
        // ProviderException, which skips the M3U fallback.
        if (userInfo != null) {
            if (userInfo.optString("auth") == "0") throw ProviderException("Login failed: check the username and password")
            val status = userInfo.optString("status")
            // A blank status passes, as does any status starting with "Active" in any case. A
            // status of "Banned" produces "Account Banned".
            if (status.isNotBlank() && !status.startsWith("Active", ignoreCase = true)) {
                throw ProviderException("Account $status")
            }
            // A zero or non-numeric exp_date skips the check. A value of 1000 becomes 1,000,000
            // ms, a 1970 date, which is earlier than now and so counts as expired.
            if (expiryMillis != null && expiryMillis > 0) {
                val expiryEpochMs = expiryMillis * 1000
                if (expiryEpochMs < System.currentTimeMillis()) throw ProviderException("Account expired on ${DateFormat.getDateInstance().format(Date(expiryEpochMs))}")
            }
        }
        // A user_info key whose value is not an object still passes. The IllegalStateException
        // from error() is not a ProviderException, so it leads to the fallback.
        if (userInfo == null && !response.has("user_info")) {
            error("Not an Xtream API response")
        }
        val categories = HashMap<String, String>()
        // Category names are optional; streams are imported even if this request fails
        runCatching {
            // If fetching or parsing fails, categories stays empty and import continues. A
            // repeated category_id keeps the last name seen.
            val categoryArray = JSONArray(channelSource.fetchText(playerApiUrl + "&action=get_live_categories", source.userAgent))
            for (idx in 0 until categoryArray.length()) {
                val obj = categoryArray.optJSONObject(idx)
                if (obj != null) {
                    categories[obj.optString("category_id")] = obj.optString("category_name")
                }
            }
        }
        channelSource.importStreams(source, playerApiUrl + "&action=get_live_streams", categories, cacheFile)
    }
    playerResult.onSuccess {
        // Success returns straight away; the code after this handles failure only.
        return
    }.onFailure { playerFailure ->
        if (playerFailure is ProviderException || playerFailure is CancellationException) {
            // Rethrowing here means account problems and cancellation never try get.php.
            throw playerFailure
        }
        Log.w("LiveTvRepository", "Xtream API failed for ${source.sourceName}, trying get.php: ${playerFailure.message}")
        // Fall back to downloading the M3U playlist
        val fallbackError = runCatching { channelSource.fetchGetPhp(source.buildM3uUrl(), cacheFile, source.userAgent) }.exceptionOrNull()
        if (fallbackError != null) {
            // The player API failure's message is preferred, and the fallback's message is used
            // only when that one is null. If the get.php download succeeds, the function returns
            // normally.
            throw IllegalStateException(playerFailure.message ?: fallbackError.message)
        }
    }
}
