package unnamed

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The layout settings as one JSON document, which a backup carries as it is. */
class LayoutSettingsRepository(context: Context) {
    private val file = File(context.filesDir, "layout_settings.json")

    /** An absent or unreadable document reads as empty: every layout at its default. */
    suspend fun toJson(): JSONObject = withContext(Dispatchers.IO) {
        runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject())
    }

    suspend fun applyJson(json: JSONObject) = withContext(Dispatchers.IO) { file.writeText(json.toString()) }
}
