/*
 * Turns the theme, layout and live-TV settings into one indented UTF-8 JSON document with a format
 * tag, version, creation time and app version, and restores settings from such bytes. File writing
 * and reading run on the IO dispatcher and turn exceptions into Result values, while parseBackup
 * itself throws. A restore checks the header, applies each section that is present to its store,
 * reloads the channel source, and then reads playlist and EPG counts back from the live-TV store.
 */
package unnamed

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Builds, writes, lists and restores JSON backups of the theme, layout and
 * live-TV settings.
 */
class BackupManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val themeStore: ThemeSettingsRepository,
    private val layoutStore: LayoutSettingsRepository,
    private val liveTvStore: ChannelOverrides,
    private val repository: ChannelSource,
) {
    /**
     * Only playlists and epgSources reflect the store state after the restore.
     */
    data class ImportSummary(
        val formatVersion: Int,
        val createdAt: Long,
        val appVersion: String,
        val playlists: Int,
        val epgSources: Int,
    )

    /**
     * Yields for example "1.2 (12)". A null versionName shows as "?", and any failure of the
     * lookup returns just "?".
     */
    fun getAppVersionName(): String = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        "${info.versionName ?: "?"} (${info.longVersionCode})"
    }.getOrDefault("?")

    // -- Backup dir file list ---------------------------------------------------

    fun getBackupDirectory(): File {
        // Uses internal storage when getExternalFilesDir returns null.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        // Called on every access so callers can write into the folder directly. The result of
        // mkdirs is ignored.
        return File(base, "backups").apply { mkdirs() }
    }

    suspend fun buildBackupBytes(): ByteArray {
        val root = org.json.JSONObject()
            .put("format", BACKUP_FORMAT)
            .put("formatVersion", BACKUP_FORMAT_VERSION)
            .put("createdAt", System.currentTimeMillis())
            .put("appVersion", getAppVersionName())
            .put("theme", themeStore.toJson())
            .put("layout", layoutStore.toJson())
            .put("liveTv", liveTvStore.exportJson())
        return root.toString(2).toByteArray(Charsets.UTF_8)
    }

    /**
     * On success the Result carries the number of bytes written. A store or disk error becomes a
     * failed Result.
     */
    suspend fun writeBackupFile(target: File): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val bytes = buildBackupBytes()
            target.parentFile?.mkdirs()
            // Overwrites any existing file at target.
            target.writeBytes(bytes)
            bytes.size
        }
    }

    /**
     * Every rejection throws IllegalStateException, because error() throws that type too, and all
     * checks run before any store is changed.
     */
    suspend fun parseBackup(bytes: ByteArray): ImportSummary {
        if (bytes.isEmpty()) {
            error("The backup is empty")
        }
        val json = runCatching { org.json.JSONObject(String(bytes, Charsets.UTF_8)) }
            .getOrNull() ?: error("The file is not valid JSON")
        if (json.optString("format") != BACKUP_FORMAT) {
            error("Not an OpenStrm backup")
        }
        // A missing version reads as 0 and is rejected below.
        val formatVersion = json.optInt("formatVersion", 0)
        if (formatVersion < 1) {
            error("The backup has no format version")
        }
        // With BACKUP_FORMAT_VERSION 1, a file with formatVersion 2 is refused.
        if (formatVersion > BACKUP_FORMAT_VERSION) {
            throw IllegalStateException("This backup was made by a newer OpenStrm (format $formatVersion)")
        }
        val theme = json.optJSONObject("theme")
        val layout = json.optJSONObject("layout")
        val liveTv = json.optJSONObject("liveTv")
        // A backup may hold only some sections. Absent sections leave the current settings as they
        // are.
        if (theme == null && layout == null && liveTv == null) {
            error("The backup contains no settings")
        }
        // Sections are applied in order: theme, layout, then live TV.
        theme?.let { themeStore.applyJson(it) }
        layout?.let { layoutStore.applyJson(it) }
        liveTv?.let { liveTvStore.importJson(it) }
        // Must follow the imports so the channel source picks up the restored live-TV data.
        repository.reload()
        // The counts come from the stores after the restore, not from the document.
        return ImportSummary(
            formatVersion = formatVersion,
            createdAt = json.optLong("createdAt"),
            appVersion = json.optString("appVersion"),
            playlists = liveTvStore.playlistsFlow().first().size,
            epgSources = liveTvStore.epgSourcesFlow().first().size,
        )
    }

    /**
     * Failures from the existence check or from parseBackup become a failed Result.
     */
    suspend fun readBackupFile(source: File): Result<ImportSummary> = withContext(Dispatchers.IO) {
        runCatching {
            // Gives a clearer message than the exception readBytes would throw.
            if (!source.exists()) throw IllegalStateException("That backup no longer exists")
            parseBackup(source.readBytes())
        }
    }

    /**
     * Sorted newest first. A null from listFiles, or any exception, gives an empty list.
     */
    fun listBackupFiles(): List<File> = runCatching {
        getBackupDirectory().listFiles { f -> f.isFile && f.name.endsWith(".json", ignoreCase = true) }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()
    }.getOrDefault(emptyList())

    /** Default file name for a new backup, stamped with [now]. */
    fun formatBackupFileName(now: Long = System.currentTimeMillis()): String =
        "openstrm-backup-${SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date(now))}.json"

    companion object {
        private const val BACKUP_FORMAT = "openstrm-backup"
        /**
         * Highest format version that parseBackup accepts. It is also written into every new
         * backup.
         */
        private const val BACKUP_FORMAT_VERSION = 1
    }
}
