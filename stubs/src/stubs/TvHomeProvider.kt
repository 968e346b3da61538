package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import java.util.TreeMap

/**
 * Stand-in for the Android TV home screen's system provider (authority `android.media.tv`), which
 * Robolectric does not have, and for the launcher that reads it: it keeps in memory the rows that
 * the app inserts, updates, queries and deletes in TvContract's tables (`channel`,
 * `preview_program`, `watch_next_program`), each under the id that its insert hands back.
 * Selections are not read: the app queries whole tables and writes one row named by its id.
 */
class TvHomeProvider : ContentProvider() {
    // Tables by the URI's first path segment; rows by id, in the order they were inserted.
    private val tables = mutableMapOf<String, TreeMap<Long, ContentValues>>()
    private var nextId = 1L

    override fun onCreate() = true

    /** Copies of the rows of [uri]'s table, as the launcher would show them. */
    @Synchronized
    fun rows(uri: Uri): List<ContentValues> = table(uri).values.map(::ContentValues)

    private fun table(uri: Uri) = tables.getOrPut(uri.pathSegments.first()) { TreeMap() }

    /** The row [uri] names by its id, or the whole table. */
    private fun matching(uri: Uri): List<ContentValues> {
        val id = uri.pathSegments.getOrNull(1)?.toLongOrNull() ?: return table(uri).values.toList()
        return listOfNotNull(table(uri)[id])
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        table(uri)[id] = ContentValues(values).apply { put(BaseColumns._ID, id) }
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        matching(uri).onEach { it.putAll(values) }.size

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val ids = matching(uri).map { it.getAsLong(BaseColumns._ID) }
        ids.forEach { table(uri).remove(it) }
        return ids.size
    }

    @Synchronized
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val rows = matching(uri)
        val columns = projection ?: rows.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun getType(uri: Uri): String? = null
}
