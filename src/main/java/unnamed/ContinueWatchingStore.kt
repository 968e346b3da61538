/*
 * Keeps continue-watching items in a StateFlow, newest updatedAt first, mirrored in
 * SharedPreferences as one JSON object keyed by item id. The list loads from preferences at
 * construction; loadEntries replaces it wholesale, while replaceEntry and removeEntry change one
 * item. Each change sets the flow first, then queues a serialized snapshot for a background
 * commit.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class ContinueWatchingStore(context: Context) {
  private val prefs = context.getSharedPreferences("addon_continue", Context.MODE_PRIVATE)
  // One write at a time, in order: a later snapshot must not be overwritten by an earlier one.
  private val scope = CoroutineScope(Dispatchers.Default.limitedParallelism(1) + SupervisorJob())

  /**
   * Initialized from prefs during construction, so it must stay declared after prefs; a missing or
   * unreadable stored value starts the list empty.
   */
  private val entries = MutableStateFlow(loadStoredEntries())

  val entriesFlow: StateFlow<List<ChannelItem>> = entries.asStateFlow()

  fun entriesJson(): String = serializeEntries(entries.value)

  fun loadEntries(json: String) {
    if (json.isBlank()) return
    // Malformed JSON leaves the current list and stored value untouched; on success every previous
    // item is dropped, not merged.
    val loaded = runCatching { parseAllEntries(JSONObject(json)) }.getOrNull() ?: return
    entries.value = loaded
    persistEntries(loaded)
  }

  fun findLatestEntry(metaId: String): ChannelItem? = entries.value
    .filter { it.metaId == metaId }
    .maxByOrNull { it.updatedAt }

  private fun loadStoredEntries(): List<ChannelItem> = parseEntries(prefs.getString("entries", null))

  private fun parseEntries(json: String?): List<ChannelItem> {
    if (json.isNullOrBlank()) return emptyList()
    return runCatching { parseAllEntries(JSONObject(json)) }.getOrDefault(emptyList())
  }

  /**
   * Keys whose value is not an object, or lacks addonId or metaId, are skipped; e.g. three keys
   * with one missing metaId give two items, sorted newest first.
   */
  private fun parseAllEntries(obj: JSONObject): List<ChannelItem> =
    obj.keys().asSequence().mapNotNull { parseEntry(obj, it) }.sortedWith(NewestEntryComparator()).toList()

  private fun parseEntry(obj: JSONObject, key: String): ChannelItem? {
    val entry = obj.optJSONObject(key) ?: return null
    val addonId = entry.optString("addonId")
    val metaId = entry.optString("metaId")
    if (addonId.isBlank() || metaId.isBlank()) return null
    // A missing type falls back to movie; blank optional strings become null, matching the empty
    // strings serializeEntries writes for null.
    val type = entry.optString("type").ifBlank { "movie" }
    val name = entry.optString("name")
    val poster = entry.optString("poster").ifBlank { null }
    val background = entry.optString("background").ifBlank { null }
    val releaseInfo = entry.optString("releaseInfo").ifBlank { null }
    val rating = entry.optString("rating").ifBlank { null }
    val episodeLabel = entry.optString("episodeLabel").ifBlank { null }
    // A season or episode of zero or below reads as null, which round-trips with the 0 written for
    // null.
    val season = entry.optInt("season", 0).takeIf { it > 0 }
    val episode = entry.optInt("episode", 0).takeIf { it > 0 }
    val episodeTitle = entry.optString("episodeTitle").ifBlank { null }
    // Negative durations are clamped to 0; a missing updatedAt reads as 0, so such items sort
    // last.
    val durationMs = entry.optLong("durationMs", 0L).coerceAtLeast(0L)
    val updatedAt = entry.optLong("updatedAt", 0L)
    return ChannelItem(
      id = key,
      addonId = addonId,
      metaId = metaId,
      type = type,
      name = name,
      poster = poster,
      background = background,
      releaseInfo = releaseInfo,
      rating = rating,
      episodeLabel = episodeLabel,
      season = season,
      episode = episode,
      episodeTitle = episodeTitle,
      durationMs = durationMs,
      updatedAt = updatedAt,
    )
  }

  private fun serializeEntries(list: List<ChannelItem>): String {
    val root = JSONObject()
    list.forEach { item ->
      val obj = JSONObject()
        .put("addonId", item.addonId)
        .put("metaId", item.metaId)
        .put("type", item.type)
        .put("name", item.name)
        .put("poster", item.poster ?: "")
        .put("background", item.background ?: "")
        .put("releaseInfo", item.releaseInfo ?: "")
        .put("rating", item.rating ?: "")
        .put("episodeLabel", item.episodeLabel ?: "")
        .put("season", item.season ?: 0)
        .put("episode", item.episode ?: 0)
        .put("episodeTitle", item.episodeTitle ?: "")
        .put("durationMs", item.durationMs)
        .put("updatedAt", item.updatedAt)
      root.put(item.id, obj)
    }
    return root.toString()
  }

  private fun persistEntries(list: List<ChannelItem>) {
    // Serialized on the caller's thread so the snapshot is fixed before the write is queued.
    val payload = serializeEntries(list)
    scope.launch {
      // commit() writes the value synchronously on the background scope.
      prefs.edit().putString("entries", payload).commit()
    }
  }

  fun replaceEntry(item: ChannelItem) {
    // Drops any item with the same id before appending, so each id appears once and the list is
    // re-sorted newest first.
    entries.update { existing ->
      (existing.filter { it.id != item.id } + item).sortedWith(NewestEntryOrder())
    }
    persistEntries(entries.value)
  }

  fun removeEntry(id: String) {
    entries.update { existing -> existing.filter { it.id != id } }
    persistEntries(entries.value)
  }

  /**
   * Ignores items without a positive season; e.g. season 2 at updatedAt 100 and season 3 at 50 for
   * one metaId return 2.
   */
  fun getLatestSeason(metaId: String): Int? =
    entries.value
      .filter { it.metaId == metaId && (it.season ?: 0) > 0 }
      .maxByOrNull { it.updatedAt }
      ?.season

  companion object
}
