/*
 * Keeps a single catch-up resume point as a JSON string under one key in a Preferences DataStore
 * file named "tv_home". save encodes the record and overwrites that key, clear removes it, and
 * resumeFlow decodes every emitted preferences snapshot. Each later save replaces the earlier one.
 * If the file is corrupt it is replaced with empty preferences, so readers then see null.
 */
package unnamed

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

class CatchupResumeStore(context: Context) {
    /**
     * DataStore allows one active instance per file in a process, so this class should be created
     * once and shared.
     */
    private val dataStore = PreferenceDataStoreFactory.create(
        corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
        scope = kotlinx.coroutines.CoroutineScope(
            kotlinx.coroutines.Dispatchers.IO + kotlinx.coroutines.SupervisorJob(),
        ),
        produceFile = { context.preferencesDataStoreFile("tv_home") },
    )

    private val resumeKey = stringPreferencesKey("catchup_resume")

    // Emits the stored resume point, or null when none is stored or it cannot be parsed.
    val resumeFlow: Flow<CatchupResume?> = dataStore.data.map { prefs ->
        val json = prefs[resumeKey] ?: return@map null
        parseResume(json)
    }

    suspend fun save(resume: CatchupResume) {
        dataStore.edit { prefs ->
            prefs[resumeKey] = encodeResume(resume)
        }
    }

    suspend fun clear() {
        dataStore.edit { prefs ->
            prefs.remove(resumeKey)
        }
    }

    /**
     * channelKey, programStartMs and title are required: if any is missing or the wrong type, the
     * get call throws and runCatching turns that into null. The last three fields fall back to 0,
     * so {"channelKey":"a","programStartMs":5,"title":"t"} parses with positionMs 0.
     */
    private fun parseResume(json: String): CatchupResume? {
        return runCatching {
            val obj = JSONObject(json)
            CatchupResume(
                channelKey = obj.getString("channelKey"),
                programStartMs = obj.getLong("programStartMs"),
                title = obj.getString("title"),
                positionMs = obj.optLong("positionMs", 0L),
                durationMs = obj.optLong("durationMs", 0L),
                updatedAt = obj.optLong("updatedAt", 0L),
            )
        }.getOrNull()
    }

    /**
     * The key names must match those read in parseResume, or saved values come back as null or 0.
     */
    private fun encodeResume(resume: CatchupResume): String {
        return JSONObject()
            .put("channelKey", resume.channelKey)
            .put("programStartMs", resume.programStartMs)
            .put("title", resume.title)
            .put("positionMs", resume.positionMs)
            .put("durationMs", resume.durationMs)
            .put("updatedAt", resume.updatedAt)
            .toString()
    }

    data class CatchupResume(
        val channelKey: String,
        val programStartMs: Long,
        val title: String,
        val positionMs: Long,
        val durationMs: Long,
        val updatedAt: Long,
    )
}
