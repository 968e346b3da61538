/*
 * Keeps, for each meta id, the latest stream recorded from an addon, both in memory and in private
 * SharedPreferences as a single JSON object keyed by meta id. The constructor loads the stored
 * JSON into an insertion-ordered map under the lock. recordStream builds a profile from the
 * stream's strings, moves it to the end of the map and drops the oldest entries beyond the cap. It
 * then calls persist, which serialises a snapshot and queues the write on a single-threaded scope.
 * getProfile reads the map under the same lock.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class AddonStreamProfileStore(context: Context) {

    private val prefs = context.getSharedPreferences("addon_stream_profiles", Context.MODE_PRIVATE)
    // One write at a time, in order: a later snapshot must not be overwritten by an earlier one.
    private val scope = CoroutineScope(Dispatchers.Default.limitedParallelism(1) + SupervisorJob())
    private val lock = Any()

    /**
     * Insertion order doubles as recency order: recordStream removes a key and then reinserts it,
     * so the first key is always the least recently recorded one and is the first to be evicted.
     */
    private val profiles: MutableMap<String, StreamProfile> = LinkedHashMap()

    init {
        synchronized(lock) { profiles.putAll(loadProfiles()) }
    }

    private fun loadProfiles(): Map<String, StreamProfile> {
        // A missing key gives an empty map, and malformed JSON is swallowed into an empty map too,
        // so a corrupt store starts empty and is replaced on the next persist.
        val raw = prefs.getString(KEY_PROFILES, null) ?: return emptyMap()
        return runCatching {
            val root = JSONObject(raw)
            parseProfiles(root)
        }.getOrElse { emptyMap() }
    }

    /**
     * Absent optional strings are written as empty strings and a missing size as 0, which
     * parseProfiles turns back into null; for example, sizeBytes null is written as 0 and read
     * back as null.
     */
    private fun toJson(list: List<StreamProfile>): String {
        val root = JSONObject()
        list.forEach { p ->
            val obj = JSONObject()
                .put(PROP_META_ID, p.metaId)
                .put(PROP_ADDON_ID, p.addonId)
                .put(PROP_ADDON_NAME, p.addonName)
                .put(PROP_STREAM_NAME, p.streamName.orEmpty())
                .put(PROP_STREAM_TITLE, p.streamTitle.orEmpty())
                .put(PROP_STREAM_DESC, p.streamDescription.orEmpty())
                .put(PROP_QUALITY, p.quality.orEmpty())
                .put(PROP_AUDIO, p.audio.orEmpty())
                .put(PROP_CODEC, p.codec.orEmpty())
                .put(PROP_SIZE_BYTES, p.sizeBytes ?: 0L)
                .put(PROP_UPDATED_AT, p.updatedAt)
            // Entries are keyed by metaId, so if the list held a duplicate metaId only the last
            // one would survive.
            root.put(p.metaId, obj)
        }
        return root.toString()
    }

    private fun parseProfiles(root: JSONObject): Map<String, StreamProfile> {
        val map = mutableMapOf<String, StreamProfile>()
        root.keys().asSequence().forEach { key ->
            val obj = root.optJSONObject(key) ?: return@forEach
            // If the stored metaId is blank, the JSON key is used instead; entries with no usable
            // metaId or with a blank addonId are skipped.
            val metaId = obj.optString(PROP_META_ID).ifBlank { key }
            if (metaId.isBlank()) return@forEach
            val addonId = obj.optString(PROP_ADDON_ID)
            if (addonId.isBlank()) return@forEach

            // A size of zero or below is read back as null; when a size is present, the last
            // TextTraits argument is that size divided by 1e9, so 2_500_000_000 becomes 2.5.
            val sizeBytes = obj.optLong(PROP_SIZE_BYTES, 0L).takeIf { it > 0L }
            val profile = StreamProfile(
                metaId = metaId,
                addonId = addonId,
                addonName = obj.optString(PROP_ADDON_NAME),
                streamName = obj.optString(PROP_STREAM_NAME).ifBlank { null },
                streamTitle = obj.optString(PROP_STREAM_TITLE).ifBlank { null },
                streamDescription = obj.optString(PROP_STREAM_DESC).ifBlank { null },
                traits = TextTraits(
                    obj.optString(PROP_QUALITY).ifBlank { null },
                    obj.optString(PROP_AUDIO).ifBlank { null },
                    obj.optString(PROP_CODEC).ifBlank { null },
                    sizeBytes,
                    sizeBytes?.let { it.toDouble() / 1_000_000_000.0 }
                ),
                updatedAt = obj.optLong(PROP_UPDATED_AT, 0L)
            )
            map[metaId] = profile
        }
        return map
    }

    private fun persist() {
        // Serialise and queue the write under the lock, so the single-threaded scope writes the
        // snapshots in their order; the write runs off the calling thread so callers never wait
        // on preferences.
        synchronized(lock) {
            // The snapshot string is built inside the lock, so it matches the map at that moment;
            // the coroutine only captures the string, never the live map.
            val snapshot = toJson(profiles.values.toList())
            scope.launch {
                // Exceptions are swallowed, so a failing write neither crashes the caller nor
                // stops later writes queued on the scope.
                runCatching { prefs.edit().putString(KEY_PROFILES, snapshot).apply() }
            }
        }
    }

    fun getProfile(metaId: String): StreamProfile? = synchronized(lock) { profiles[metaId] }

    fun recordStream(metaId: String, addonId: String, addonName: String, stream: StreamInfo) {
        if (metaId.isBlank()) return

        // Null and blank strings both become null here, so they serialise as empty strings and
        // parse back to null in the same way.
        val streamName = stream.name.takeIf { !it.isNullOrBlank() }
        val streamTitle = stream.title.takeIf { !it.isNullOrBlank() }
        val streamDesc = stream.description.takeIf { !it.isNullOrBlank() }

        val traits = TextTraits.fromStrings(
            stream.name,
            stream.title,
            stream.description
        )

        val updated = StreamProfile(
            metaId = metaId,
            addonId = addonId,
            addonName = addonName,
            streamName = streamName,
            streamTitle = streamTitle,
            streamDescription = streamDesc,
            traits = traits,
            updatedAt = System.currentTimeMillis()
        )

        synchronized(lock) {
            // Removing before putting moves an existing key to the end of the LinkedHashMap; a
            // plain put would leave it in its old, older position.
            profiles.remove(metaId)
            profiles[metaId] = updated

            // Each call adds at most one key, so the loop removes at most one entry; with 201
            // entries, the first key is dropped to get back to 200.
            while (profiles.size > MAX_ITEMS) {
                val eldestKey = profiles.keys.firstOrNull() ?: break
                profiles.remove(eldestKey)
            }
        }
        // persist takes the lock again, separately from the block above, but each snapshot is
        // taken under the lock and queued in call order.
        persist()
    }

    companion object {
        private const val KEY_PROFILES = "profiles"
        private const val MAX_ITEMS = 200

        private const val PROP_META_ID = "metaId"
        private const val PROP_ADDON_ID = "addonId"
        private const val PROP_ADDON_NAME = "addonName"
        private const val PROP_STREAM_NAME = "streamName"
        private const val PROP_STREAM_TITLE = "streamTitle"
        private const val PROP_STREAM_DESC = "streamDescription"
        private const val PROP_QUALITY = "quality"
        private const val PROP_AUDIO = "audio"
        private const val PROP_CODEC = "codec"
        private const val PROP_SIZE_BYTES = "sizeBytes"
        private const val PROP_UPDATED_AT = "updatedAt"
    }
}
