/*
 * Keeps the system Watch Next row in step with the app's saved catch-up resume point and its
 * recently watched channels. Each public method switches to the default dispatcher and returns at
 * once on devices that are not televisions. It then does its provider reads and writes under one
 * shared mutex. refreshWatchNext rebuilds every card and diffs the result against the existing
 * rows by internal_provider_id. The other methods save or clear the resume in CatchupResumeStore
 * and then insert, update or delete a single card. Provider ids come from TvPlaybackUtils.sha1Hex
 * over "catchup:channel:start" or "live:channel", so the same content always lands on the same
 * row.
 */
package unnamed

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Watch Next row.
 *
 * Two sources:
 *   1. The saved catch-up program resume.
 *   2. Recently watched channels from the watch history.
 *
 * Each entry uses a deterministic provider id so an existing row is
 * updated instead of piling up duplicates.
 */
class WatchNextUpdater(
    private val context: Context,
    private val database: ChannelOverrides,
    private val programRepository: ChannelSource,
    private val progressStore: CatchupResumeStore
) {

    /**
     * Every query, insert, update, delete and notifyChange in this class targets this one table or
     * a row URI built from it by appending the row id.
     */
    private val watchNextUri = Uri.parse("content://android.media.tv/watch_next_program")
    /**
     * Serialises the full rebuild against single-card upserts and clears, so a diff-and-delete
     * pass cannot run while another call is writing a card.
     */
    private val mutex = Mutex()

    /**
     * Fingerprint of the cards written by the last full rebuild. Each single-card method sets it
     * back to null, so the next refresh never wrongly treats the row as unchanged.
     */
    private var lastSummary: String? = null

    /**
     * One Watch Next row before it is turned into ContentValues. id becomes internal_provider_id,
     * and progress selects continue-watching (true) or new (false).
     */
    private data class Card(
        val id: String,
        val title: String,
        val description: String,
        val poster: String,
        val payload: String,
        val positionMs: Long,
        val durationMs: Long,
        val engagementMs: Long,
        val progress: Boolean
    )

    /**
     * Rebuilds the whole row from the saved catch-up resume and the
     * recent channel history. Nothing is written when the resulting
     * cards match the last written set.
     */
    suspend fun refreshWatchNext() {
        /**
         * Runs on the default dispatcher; the content resolver calls below are blocking.
         */
        withContext(Dispatchers.Default) {
            if (!TvPlaybackUtils.isTelevision(context)) return@withContext
            // The lock is held across the whole read, diff and write pass.
            mutex.withLock {
                try {
                    // Supplies the hidden and recent channel key lists used further down.
                    val channels = database.observeChannelList().first()

                    // Skip until the channel list has loaded.
                    if (programRepository.observeChannels().value.isEmpty()) {
                        // Returning here leaves lastSummary untouched, so a later call retries the
                        // full build.
                        Log.i("TvHome", "Watch Next refresh deferred: channels not loaded")
                        return@withContext
                    }

                    val settings = database.liveTvSettingsFlow.first()
                    val use24HourClock = settings.use24HourClock
                    // Poster resolver for channels, built once and shared by every card in this
                    // pass.
                    val lookup = TvPlaybackUtils.buildEpgLookup(
                        context,
                        database,
                        programRepository
                    )

                    val cards = mutableListOf<Card>()

                    // Most-recently catch-up program resume goes at the top.
                    progressStore.resumeFlow.first()?.let { resume ->
                        val channel = programRepository.observeChannels().value.firstOrNull { it.id == resume.channelKey }
                        // The resume becomes a card only if its channel still exists, its duration
                        // is positive and it is less than 95% watched. For example, a duration of
                        // 3,600,000 ms with a position of 3,420,000 ms is exactly 95%, so no card
                        // is made.
                        if (channel != null && resume.durationMs > 0L &&
                            resume.positionMs < resume.durationMs * 0.95
                        ) {
                            cards.add(buildCatchUpCard(channel, resume, use24HourClock, lookup))
                        }
                    }
                    // Keys in the hidden list are removed from the recent list, so they never get
                    // a live card.
                    val liveChannels = channels.hidden
                    val recentKeys = channels.recent
                        .filterNot { it in liveChannels }

                    // Indexes only the known channels that appear in recentKeys, by id.
                    val channelsByKey = programRepository.observeChannels().value.filter { it.id in recentKeys }.associateBy { it.id }
                    // Mapping over recentKeys keeps the history order and drops keys with no known
                    // channel.
                    val orderedRecent = recentKeys.mapNotNull { channelsByKey[it] }

                    // The row holds at most 12 cards in total. With a catch-up card present, up to
                    // 11 live cards follow it. Engagement times step back one minute per index
                    // (now−60,000 ms, then now−120,000 ms, and so on), so the earlier history
                    // entries stay newer.
                    orderedRecent.take(12 - cards.size)
                        .forEachIndexed { index, channel ->
                            cards.add(
                                buildLiveCard(
                                    channel = channel,
                                    engagementMs = System.currentTimeMillis() - (index + 1) * 60_000L,
                                    use24HourClock = use24HourClock,
                                    lookup = lookup
                                )
                            )
                        }

                    val finalCards = cards.toList()
                    // The fingerprint leaves out engagementMs, which changes on every call. Live
                    // cards built a moment apart therefore compare equal.
                    val summary = finalCards.joinToString("|") {
                        "${it.id}:${it.positionMs}:${it.title}:${it.description}:${it.poster}"
                    }
                    // The lock is released on this early return as well.
                    if (summary == lastSummary) return@withContext
                    lastSummary = summary

                    // Reads the current rows once, as a map from provider id to row id, for the
                    // diff below.
                    val existing = queryIdsByProviderId()
                    val seenIds = finalCards.mapTo(mutableSetOf()) { it.id }
                    // Deletes rows whose provider id is absent from the new card set before the
                    // remaining cards are written.
                    existing.filter { (id, _) -> id !in seenIds }.values.forEach(::deleteRow)
                    // A card whose id already has a row updates that row in place; a card without
                    // one inserts a new row.
                    finalCards.forEach { card ->
                        val rowId = existing[card.id]
                        if (rowId == null) {
                            context.contentResolver.insert(watchNextUri, card.toContentValues())
                        } else {
                            updateRow(rowId, card.toContentValues())
                        }
                    }
                    // One change notification is sent after all the writes instead of one per
                    // card.
                    context.contentResolver.notifyChange(watchNextUri, null)
                    Log.i("TvHome", "Watch Next refreshed: ${finalCards.size} cards")
                } catch (error: Throwable) {
                    // Cancellation is rethrown so the coroutine stops normally; any other failure
                    // is only logged.
                    if (error is CancellationException) throw error
                    Log.w("TvHome", "Watch Next refresh failed", error)
                }
            }
        }
    }

    /**
     * Position tick — saves the resume point and updates the catch-up
     * card. The same channel/program pair is skipped for 45 seconds.
     */
    suspend fun updateProgress(channel: Channel, program: EpgItem, positionMs: Long) {
        withContext(Dispatchers.Default) {
            if (!TvPlaybackUtils.isTelevision(context)) return@withContext
            val now = System.currentTimeMillis()
            // The debounce key is the channel id plus the programme start, e.g.
            // "42|1700000000000".
            val key = "${channel.id}|${program.startMs}"
            // If the same key arrives again within 45 s, nothing is saved or written. For example,
            // ticks at t and t+30 s give one write, and a tick at t+50 s writes again. The timer
            // only restarts when a tick passes.
            if (key == lastProgressKey && now - lastProgressTime < 45_000L) return@withContext
            lastProgressKey = key
            lastProgressTime = now

            // Negative positions and durations are clamped to zero.
            val resume = CatchupResumeStore.CatchupResume(
                channelKey = channel.id,
                programStartMs = program.startMs,
                title = program.title,
                positionMs = positionMs.coerceAtLeast(0L),
                durationMs = (program.endMs - program.startMs).coerceAtLeast(0L),
                updatedAt = now
            )
            // The resume is persisted before the lock is taken, so it is saved even if the card
            // write fails.
            progressStore.save(resume)

            mutex.withLock {
                try {
                    val settings = database.liveTvSettingsFlow.first()
                    val lookup = TvPlaybackUtils.buildEpgLookup(
                        context,
                        database,
                        programRepository
                    )
                    upsertCard(buildCatchUpCard(channel, resume, settings.use24HourClock, lookup))
                    // The row now differs from the last rebuild, so the next refresh must not be
                    // skipped.
                    lastSummary = null
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    Log.w("TvHome", "Watch Next progress update failed", error)
                }
            }
        }
    }

    /**
     * A catch-up program just started. Writes a card with
     * `positionMs = 0` and the program's full duration. Subsequent
     * [updateProgress] ticks push the position forward.
     */
    suspend fun upsertCatchUp(channel: Channel, program: EpgItem) {
        withContext(Dispatchers.Default) {
            if (!TvPlaybackUtils.isTelevision(context)) return@withContext
            // Starts the position at zero with the programme's full length as its duration.
            val resume = CatchupResumeStore.CatchupResume(
                channelKey = channel.id,
                programStartMs = program.startMs,
                title = program.title,
                positionMs = 0L,
                durationMs = (program.endMs - program.startMs).coerceAtLeast(0L),
                updatedAt = System.currentTimeMillis()
            )
            // The saved resume is overwritten first; the later catch-up card check in
            // refreshWatchNext reads it from the store.
            progressStore.save(resume)
            mutex.withLock {
                try {
                    val settings = database.liveTvSettingsFlow.first()
                    val lookup = TvPlaybackUtils.buildEpgLookup(
                        context,
                        database,
                        programRepository
                    )
                    upsertCard(buildCatchUpCard(channel, resume, settings.use24HourClock, lookup))
                    lastSummary = null
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    Log.w("TvHome", "Watch Next catch-up upsert failed", error)
                }
            }
        }
    }

    /**
     * Upserts the live-TV card for a channel that just started playing.
     */
    suspend fun upsertChannel(channel: Channel) {
        // Writes a single live card without the hidden or recent filtering that refreshWatchNext
        // applies.
        withContext(Dispatchers.Default) {
            if (!TvPlaybackUtils.isTelevision(context)) return@withContext
            mutex.withLock {
                try {
                    val settings = database.liveTvSettingsFlow.first()
                    val use24HourClock = settings.use24HourClock
                    // Uses the current time so this channel sorts as the most recently engaged.
                    val engagementMs = System.currentTimeMillis()
                    val lookup = TvPlaybackUtils.buildEpgLookup(
                        context,
                        database,
                        programRepository
                    )
                    upsertCard(buildLiveCard(channel, engagementMs, use24HourClock, lookup))
                    lastSummary = null
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    Log.w("TvHome", "Watch Next channel upsert failed", error)
                }
            }
        }
    }

    /**
     * Clears the saved catch-up resume and removes its card from the
     * system row.
     */
    suspend fun clearCatchUp() {
        withContext(Dispatchers.Default) {
            // The resume is read before it is cleared, because its channel key and start time are
            // needed to find the row.
            val cached = progressStore.resumeFlow.first()
            // The saved resume is cleared regardless of TV state.
            progressStore.clear()
            if (!TvPlaybackUtils.isTelevision(context)) return@withContext
            mutex.withLock {
                try {
                    if (cached != null) {
                        // This string must match the format used in buildCatchUpCard, otherwise
                        // the lookup finds no row and nothing is deleted.
                        val providerId = TvPlaybackUtils.sha1Hex(
                            "catchup:${cached.channelKey}:${cached.programStartMs}"
                        )
                        // If no row has that provider id, nothing is deleted, but the notification
                        // below is still sent.
                        queryIdsByProviderId()[providerId]?.let(::deleteRow)
                    }
                    context.contentResolver.notifyChange(watchNextUri, null)
                    lastSummary = null
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    Log.w("TvHome", "Watch Next catch-up clear failed", error)
                }
            }
        }
    }

    // ── Card builders ──

    private fun buildCatchUpCard(
        channel: Channel,
        resume: CatchupResumeStore.CatchupResume,
        use24HourClock: Boolean,
        lookup: (Channel) -> String
    ): Card {
        // A new programme start on the same channel gives a different id, and therefore a separate
        // row.
        val providerId = TvPlaybackUtils.sha1Hex(
            "catchup:${channel.id}:${resume.programStartMs}"
        )
        val description = "Archive · ${channel.name}"
        return Card(
            id = providerId,
            title = resume.title,
            description = description,
            poster = lookup(channel),
            payload = TvPlaybackUtils.OpenRequest(
                channelKey = channel.id,
                programStartMs = resume.programStartMs
            ).toKey(),
            positionMs = resume.positionMs,
            durationMs = resume.durationMs,
            engagementMs = resume.updatedAt,
            progress = true
        )
    }

    private fun buildLiveCard(
        channel: Channel,
        engagementMs: Long,
        use24HourClock: Boolean,
        lookup: (Channel) -> String
    ): Card {
        // Each channel has exactly one live row, whatever programme is airing.
        val providerId = TvPlaybackUtils.sha1Hex("live:${channel.id}")
        // A channel number of zero or below leaves the title as the bare name. Otherwise the title
        // is, for example, "7  News", with two spaces.
        val title = if (channel.number > 0) "${channel.number}  ${channel.name}"
        else channel.name
        // Falls back to "Live TV" when no now-playing text is returned.
        val description = TvPlaybackUtils.nowPlayingText(
            source = programRepository,
            ch = channel,
            timeFormat24Hour = use24HourClock
        ) ?: "Live TV"
        return Card(
            id = providerId,
            title = title,
            description = description,
            poster = lookup(channel),
            payload = TvPlaybackUtils.OpenRequest(channelKey = channel.id)
                .toKey(),
            positionMs = 0L,
            durationMs = 0L,
            engagementMs = engagementMs,
            progress = false
        )
    }

    // ── ContentProvider plumbing ──

    private fun queryIdsByProviderId(): Map<String, Long> {
        // Only the two columns needed to map provider ids to row ids are read.
        val projection = arrayOf(
            "_id",
            "internal_provider_id"
        )
        context.contentResolver.query(
            watchNextUri,
            projection,
            null,
            null,
            null
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow("_id")
            val providerIdColumn = cursor.getColumnIndexOrThrow(
                "internal_provider_id"
            )
            val result = mutableMapOf<String, Long>()
            while (cursor.moveToNext()) {
                // Rows without a provider id are skipped. If two rows share a provider id, the
                // later one wins.
                val providerId = cursor.getString(providerIdColumn) ?: continue
                result[providerId] = cursor.getLong(idColumn)
            }
            return result
        }
        // A null cursor is treated as an empty row.
        return emptyMap()
    }

    /**
     * Maps the card fields onto Watch Next column names and rebuilds the launch intent URI from
     * payload.
     */
    private fun Card.toContentValues(): ContentValues {
        return ContentValues().apply {
            put("package_name", context.packageName)
            put("internal_provider_id", id)
            put("type", 4)
            put("title", title)
            put("short_description", description)
            put("poster_art_uri", poster)
            put(
                "intent_uri",
                TvPlaybackUtils.buildOpenIntentUri(context, payload)
            )
            // Live cards write 0 for both duration and position.
            put("duration_millis", durationMs)
            put(
                "last_playback_position_millis",
                positionMs
            )
            put(
                "last_engagement_time_utc_millis",
                engagementMs
            )
            // 0 = continue watching, 2 = new
            put(
                "watch_next_type",
                if (progress) {
                    0
                } else {
                    2
                }
            )
        }
    }

    /**
     * Addresses one row by appending its id to the table URI.
     */
    private fun updateRow(rowId: Long, values: ContentValues) {
        val uri = ContentUris.withAppendedId(watchNextUri, rowId)
        context.contentResolver.update(
            uri,
            values,
            null,
            null
        )
    }

    /**
     * Each call runs its own provider query. Callers hold the mutex, so the lookup and the write
     * happen together.
     */
    private fun upsertCard(card: Card) {
        val rowId = queryIdsByProviderId()[card.id]
        if (rowId == null) {
            context.contentResolver.insert(watchNextUri, card.toContentValues())
        } else {
            updateRow(rowId, card.toContentValues())
        }
        // Notifies after each single upsert, unlike the batched refresh.
        context.contentResolver.notifyChange(watchNextUri, null)
    }

    /**
     * Deletes exactly one row, addressed by its row id.
     */
    private fun deleteRow(rowId: Long) {
        context.contentResolver.delete(
            ContentUris.withAppendedId(watchNextUri, rowId),
            null,
            null
        )
    }

    // ── Progress-tick debounce (catch-up only) ──
    private var lastProgressKey: String? = null
    /**
     * Time of the last progress tick that passed the debounce; 0 until the first one.
     */
    private var lastProgressTime: Long = 0L

    private companion object
}
