/*
 * Mirrors the user's visible favourite channels into a preview channel row in the Android TV
 * provider. syncFavoritesRow switches to the IO dispatcher, does nothing on non-TV devices and
 * runs doSync under a mutex, so syncs never overlap and lastSignature is only read and written
 * inside the lock. doSync builds a signature from each channel's id, now-playing text and poster,
 * and returns early when it matches the last completed sync. Otherwise it finds or creates the
 * channel row, loads that channel's existing programs keyed by their provider id, deletes stale
 * ones, then inserts or updates the rest. lastSignature is set only after every write has
 * finished, so a sync that throws is retried in full on the next call.
 */
package unnamed

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.tv.TvContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps a "Favorites" preview channel on the TV home screen in sync with the
 * visible favourite channels, publishing up to 20 of them as preview programs.
 *
 * The channel is found by its internal provider id and created when missing.
 * Programs are only rewritten when the computed row signature changes.
 */
class FavoritesRowSync(
    private val context: Context,
    private val channelStore: ChannelOverrides,
    private val programStore: ChannelSource,
) {
    private val mutex = Mutex()
    /**
     * Signature of the last row that was fully written. It starts as null and lives only in
     * memory, so the first sync of each instance always writes to the provider.
     */
    private var lastSignature: String? = null

    /**
     * runCatching would otherwise swallow cancellation, so CancellationException is rethrown.
     * Every other failure is logged and dropped, and callers never see it.
     */
    suspend fun syncFavoritesRow(): Unit = withContext(Dispatchers.IO) {
        if (!TvPlaybackUtils.isTelevision(context)) return@withContext
        mutex.withLock {
            runCatching { doSync() }
                .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it; android.util.Log.w("TvHome", "Favorites row sync failed", it) }
        }
    }

    private suspend fun doSync() {
        val options = channelStore.observeChannelList().first()
        // With no channels loaded yet, every favourite would drop out and every existing program
        // would be deleted. Returning without touching lastSignature leaves the next call free to
        // sync.
        if (programStore.observeChannels().value.isEmpty()) {
            android.util.Log.i("TvHome", "Favorites row sync deferred: channels not loaded")
            return
        }
        val settings = channelStore.liveTvSettingsFlow.first()
        val use24h = settings.use24HourClock
        val epgPosterResolver = TvPlaybackUtils.buildEpgLookup(context, channelStore, programStore)

        // Visible favourites in their stored order, capped at 20 programs
        val visible = options.favorites.filter { it !in options.hidden }
        // The order comes from visible, not from the loaded channel list. For example, favorites
        // [c, a, b] with hidden {a} gives visible [c, b]; if b is not loaded, only c is published.
        val groups = programStore.observeChannels().value.filter { it.id in visible }.associateBy { it.id }
        val recentProviders = visible
            .mapNotNull { groups[it] }
            .take(20)

        // The signature follows favourite order, so reordering favourites changes it and forces a
        // rewrite that reassigns weights.
        val signature = recentProviders.joinToString("|") { buildProgramSignature(it, use24h, epgPosterResolver) }

        if (signature == lastSignature) {
            return
        }

        val channelId = findOrCreateFavoritesChannel()
        // Programs are matched by their internal provider id, which stays stable for a given
        // channel across syncs.
        val existingByKey = loadExistingPrograms(channelId)
        val programs = recentProviders.mapIndexed { index, group ->
            val values = buildProgramValues(group, index, channelId, use24h, epgPosterResolver)
            values.first to values.second
        }
        val desiredKeys = programs.mapTo(linkedSetOf()) { it.first }

        // Removes this channel's programs that are no longer wanted, such as favourites that were
        // removed, hidden or pushed past the 20-item cap.
        existingByKey
            .filterKeys { key -> key !in desiredKeys }
            .values
            .forEach { programId ->
                context.contentResolver.delete(
                    ContentUris.withAppendedId(TvContract.PreviewPrograms.CONTENT_URI, programId),
                    null,
                    null,
                )
            }

        // A program whose key already exists is updated in place under its existing row id; a new
        // key gets an inserted row.
        programs.forEach { (key, values) ->
            val existingId = existingByKey[key]
            if (existingId == null) {
                context.contentResolver.insert(TvContract.PreviewPrograms.CONTENT_URI, values)
            } else {
                context.contentResolver.update(
                    ContentUris.withAppendedId(TvContract.PreviewPrograms.CONTENT_URI, existingId),
                    values,
                    null,
                    null,
                )
            }
        }

        context.contentResolver.notifyChange(TvContract.PreviewPrograms.CONTENT_URI, null)
        // Recorded only after all deletes, inserts and updates succeeded, because any throw above
        // skips this line.
        lastSignature = signature
        android.util.Log.i("TvHome", "Favorites row synced: ${programs.size} programs (channel $channelId)")
    }

    /**
     * Looks up the channel by internal provider id rather than by name and resets the display name
     * to "Favorites" if it differs. A failed read is treated as no rows, which leads to inserting
     * a new channel.
     */
    private fun findOrCreateFavoritesChannel(): Long {
        val rows = runCatching { readChannelRows() }
            .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it; android.util.Log.w("TvHome", "Channel list read failed", it) }
            .getOrElse { emptyList() }
        rows.firstOrNull { it.key == "openstrm.row.favorites" }?.let {
            if (it.name != "Favorites") {
                val values = ContentValues().apply {
                    put(TvContract.Channels.COLUMN_DISPLAY_NAME, "Favorites")
                }
                context.contentResolver.update(
                    ContentUris.withAppendedId(TvContract.Channels.CONTENT_URI, it.id),
                    values, null, null,
                )
                android.util.Log.i("TvHome", "Favorites channel renamed to 'Favorites'")
                context.contentResolver.notifyChange(TvContract.Channels.CONTENT_URI, null)
            }
            return it.id
        }
        val values = ContentValues().apply {
            put(TvContract.Channels.COLUMN_TYPE, "TYPE_PREVIEW")
            put(TvContract.Channels.COLUMN_DISPLAY_NAME, "Favorites")
            put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, "openstrm.row.favorites")
        }
        val uri = context.contentResolver.insert(TvContract.Channels.CONTENT_URI, values)
        context.contentResolver.notifyChange(TvContract.Channels.CONTENT_URI, null)
        return uri?.lastPathSegment?.toLongOrNull() ?: -1L
    }

    private fun buildProgramValues(
        group: Channel,
        index: Int,
        channelId: Long,
        use24h: Boolean,
        epgPosterResolver: (Channel) -> String?,
    ): Pair<String, ContentValues> {
        // Hashing "fav:" plus the channel id gives the same key for the same channel every time.
        // loadExistingPrograms matches rows on this key later.
        val key = TvPlaybackUtils.sha1Hex("fav:${group.id}")
        val values = ContentValues().apply {
            put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId)
            put(TvContract.PreviewPrograms.COLUMN_TITLE, group.name)
            // Falls back to "Live TV" when no now-playing text is available.
            put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, TvPlaybackUtils.nowPlayingText(programStore, group, use24h) ?: "Live TV")
            put(TvContract.PreviewPrograms.COLUMN_TYPE, 4)
            put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, epgPosterResolver(group))
            put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, TvPlaybackUtils.buildOpenIntentUri(context, TvPlaybackUtils.OpenRequest(group.id).toKey()))
            put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, key)
            // The first visible channel gets weight 20, then 19, 18 and so on in the stored order.
            put(TvContract.PreviewPrograms.COLUMN_WEIGHT, 20 - index)
        }
        return key to values
    }

    private fun buildProgramSignature(
        group: Channel,
        use24h: Boolean,
        epgPosterResolver: (Channel) -> String?,
    ): String {
        // A null now-playing text becomes empty here, so a change in the current show or poster
        // alters the signature and triggers a rewrite.
        return "${group.id}:${TvPlaybackUtils.nowPlayingText(programStore, group, use24h).orEmpty()}:${epgPosterResolver(group)}"
    }

    private fun loadExistingPrograms(channelId: Long): Map<String, Long> {
        val projection = arrayOf(
            TvContract.PreviewPrograms._ID,
            TvContract.PreviewPrograms.COLUMN_CHANNEL_ID,
            TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID,
        )
        // The query has no selection, so every preview program is read and the loop filters by
        // channel id.
        val cursor = context.contentResolver.query(
            TvContract.PreviewPrograms.CONTENT_URI,
            projection,
            null,
            null,
            null,
        ) ?: return emptyMap()
        cursor.use {
            val idIndex = it.getColumnIndexOrThrow(TvContract.PreviewPrograms._ID)
            val channelIndex = it.getColumnIndexOrThrow(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID)
            val keyIndex = it.getColumnIndexOrThrow(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID)
            val map = linkedMapOf<String, Long>()
            while (it.moveToNext()) {
                // Rows from other channels and rows with no key are skipped. When two rows share a
                // key, the later row's id wins.
                if (it.getLong(channelIndex) != channelId) continue
                val key = it.getString(keyIndex) ?: continue
                map[key] = it.getLong(idIndex)
            }
            return map
        }
    }

    private fun readChannelRows(): List<Row> {
        val projection = arrayOf(
            TvContract.Channels._ID,
            TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID,
            TvContract.Channels.COLUMN_DISPLAY_NAME,
        )
        val cursor = context.contentResolver.query(
            TvContract.Channels.CONTENT_URI,
            projection,
            null,
            null,
            null,
        ) ?: return emptyList()
        cursor.use {
            val idIndex = it.getColumnIndexOrThrow(TvContract.Channels._ID)
            // The key and name columns are optional and read as null when missing, while _ID must
            // exist or getColumnIndexOrThrow throws.
            val keyIndex = it.getColumnIndex(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID)
            val nameIndex = it.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME)
            val list = mutableListOf<Row>()
            while (it.moveToNext()) {
                list += Row(
                    id = it.getLong(idIndex),
                    key = if (keyIndex >= 0) it.getString(keyIndex) else null,
                    name = if (nameIndex >= 0) it.getString(nameIndex) else null,
                )
            }
            return list
        }
    }

    /**
     * In-memory snapshot of one channel row, used only to find and rename the favourites channel.
     */
    private data class Row(
        val id: Long,
        val key: String?,
        val name: String?,
    )

    companion object
}
