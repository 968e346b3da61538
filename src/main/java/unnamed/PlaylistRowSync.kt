/*
 * Mirrors the enabled playlists' channel groups into Android TV home-screen preview channels, one
 * channel per chosen group, each holding up to five preview programs. scheduleSync records whether
 * any playlist wants recommendations and then calls refreshRecommendations, which runs syncRows
 * under a mutex on the IO dispatcher. syncRows builds groups from the loaded channels, updates the
 * stored first-seen times that decide which channels count as new, ranks groups and cards, and
 * hands the desired rows to applyRows. applyRows diffs them against the rows already in the TV
 * provider, found by their internal provider id prefix, and writes only what differs. Every empty
 * outcome ends in clearRows, except channels not yet loaded, which leaves existing rows as they
 * are.
 */
package unnamed

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.media.tv.TvContract
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Keeps no state of its own besides the mutex; every run reads its data afresh from the
 * repository, the channel source and the TV provider.
 */
class PlaylistRowSync(
    private val context: Context,
    private val repository: ChannelOverrides,
    private val settings: ChannelSource
) {
    /**
     * Serializes syncRows runs, so two overlapping refreshes cannot both find a row missing and
     * insert its channel twice, or delete programs the other is updating.
     */
    private val mutex = Mutex()

    /**
     * A source counts as enabled only when it is both ready to import and has recommendations on,
     * the same test syncRows uses. When one is enabled, this waits for the channel reload to
     * finish, so the sync that follows reads channels after the reload.
     */
    suspend fun scheduleSync() = withContext(Dispatchers.IO) {
        val anyEnabled = repository.loadSources().any { it.readyToImport && it.recommendationsEnabled }
        PlaylistRowsState.setEnabled(context, anyEnabled)
        if (anyEnabled) settings.reload().join()
        refreshRecommendations()
    }

    suspend fun refreshRecommendations() {
        withContext(Dispatchers.IO) {
            // On a non-TV device nothing is done, not even clearing existing rows.
            if (!TvPlaybackUtils.isTelevision(context)) return@withContext
            try {
                mutex.withLock { syncRows() }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the caller's coroutine stops; any other failure is
                // only logged, so a provider error never reaches the caller.
                throw e
            } catch (t: Throwable) {
                Log.w("TvHome", "Playlist recommendation rows failed", t)
            }
        }
    }

    /**
     * Must run off the main thread because it queries and writes the TV provider;
     * refreshRecommendations supplies the IO dispatcher and the mutex. Data flows from enabled
     * sources to groups, to first-seen bookkeeping, to up to four rows per source, to up to five
     * cards per row.
     */
    suspend fun syncRows() {
        val sources = repository.loadSources().filter { it.readyToImport && it.recommendationsEnabled }
        // With no enabled source the first-seen map is emptied too, so a playlist enabled later is
        // treated as a first import and none of its channels show as new.
        if (sources.isEmpty()) {
            clearRows()
            repository.saveFirstSeen(emptyMap())
            return
        }

        val channelsAll = settings.observeChannels().value
        // Returns without clearing: an empty list means channels are not loaded yet, so rows from
        // the last run stay until channels arrive.
        if (channelsAll.isEmpty()) {
            Log.i("TvHome", "Playlist recommendation rows deferred: channels not loaded")
            return
        }
        val filter = repository.observeChannelList().first()
        val settingsLive = repository.liveTvSettingsFlow.first()
        val now = System.currentTimeMillis()
        val scheduleMap = settings.programs.value
        val groups = buildGroups(sources, channelsAll, filter, settingsLive)
        if (groups.isEmpty()) {
            clearRows()
            return
        }
        val firstSeen = repository.firstSeenFlow().first()

        // Channels of a playlist seen before count as new from now on; a playlist's first import marks nothing as new.
        val freshPlaylists = firstSeen.keys.mapNotNull { key ->
            key.substringBefore('|').takeIf { it.isNotBlank() }
        }.toSet()
        // Maps "playlistId|channelKey" to the time a channel was first seen, covering exactly the
        // channels in current groups. For example, with stored {"p1|tvg:a"=0}, a new channel tvg:b
        // in p1 gets now, while every channel of a never-seen p2 gets 0, which isFresh treats as
        // not new.
        val alive = mutableMapOf<String, Long>()
        groups.forEach { group ->
            group.channels.forEach { channel ->
                val config = group.playlistId
                val key = channelKey(channel)
                val combined = "$config|$key"
                val defaultValue = if (freshPlaylists.contains(config)) now else 0L
                val value = firstSeen[combined] ?: defaultValue
                alive[combined] = value
            }
        }
        // Saves only when some current key is new or its value differs; keys of vanished channels
        // alone do not trigger a save, and alive, which is what gets saved, holds none of them.
        if (alive != firstSeen.filterKeys { it in alive }) {
            repository.saveFirstSeen(alive)
        }

        // Builds up to four rows per enabled source. Tags come from the comma-separated filter,
        // trimmed and lowercased, so " News, Sport," gives ["news", "sport"].
        val rowSpecs = sources.flatMap { source ->
            val tags = source.recommendationFilter
                .split(',')
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }
            val selectedGroups = groups.filter { it.playlistId == source.sourceId }
                .sortedBy { playlistIndex(it, filter) }
            // Mode "selected" keeps groups whose ids are listed, "first" and "last" take four from
            // either end, and any other value ranks groups with a current tag match first (only
            // when tags exist), then groups with a new channel, then playlist order. Booleans
            // compare false before true, so the swapped arguments put true first.
            val chosen = selectedGroups
                .mapNotNull { group ->
                    val filtered = group.channels.filter { filterByTags(it, tags, scheduleMap, now) }
                    // A group left with no channel after tag filtering is dropped before the mode
                    // picks its four.
                    if (filtered.isEmpty()) return@mapNotNull null
                    // hasNew looks at all channels of the group, not just the tag-filtered ones,
                    // so a group can rank as new because of a channel that will not be shown.
                    SelectedGroup(
                        group = group,
                        channels = filtered,
                        hasEpgMatch = hasSelectedTag(group, tags, scheduleMap, now),
                        hasNew = group.channels.any { isFresh(alive[compositeKey(group.playlistId, channelKey(it))] ?: 0L, now) }
                    )
                }
                .let { candidates ->
                    when (source.recommendationGroupMode) {
                        "selected" -> candidates
                            .filter { it.group.groupId in source.recommendationGroups.toSet() }
                            .take(4)
                        "last" -> candidates.takeLast(4)
                        "first" -> candidates.take(4)
                        else -> candidates
                            .sortedWith(Comparator<SelectedGroup> { left, right ->
                                    if (tags.isEmpty()) 0 else compareValues(right.hasEpgMatch, left.hasEpgMatch)
                                }
                                .then(Comparator<SelectedGroup> { left, right -> compareValues(right.hasNew, left.hasNew) })
                                .then(Comparator<SelectedGroup> { left, right -> compareValues(playlistIndex(left.group, filter), playlistIndex(right.group, filter)) }))
                            .take(4)
                    }
                }
            // The row id is "openstrm.row.playlist." plus a SHA-1 of playlist and group id, so the
            // same group maps to the same provider channel across runs; queryChannels finds this
            // class's channels by that prefix.
            chosen.map { selected ->
                RowSpec(
                    internalId = "openstrm.row.playlist.${TvPlaybackUtils.sha1Hex("${selected.group.playlistId}|${selected.group.groupId}")}",
                    name = selected.group.name,
                    selected = selected
                )
            }
        }

        if (rowSpecs.isEmpty()) {
            clearRows()
            return
        }
        // When two rows share a name, each such row gets its playlist's name appended, e.g. two
        // "News" rows become "News · A" and "News · B".
        val nameCounts = rowSpecs.groupingBy { it.name }.eachCount()
        val rowSpecsNamed = rowSpecs.map {
            if ((nameCounts[it.name] ?: 0) > 1) it.copy(name = "${it.name} · ${it.selected.group.playlistName}") else it
        }

        // Supplies each card's poster, looked up per channel.
        val resolver = TvPlaybackUtils.buildEpgLookup(context, repository, settings)
        val desiredRows = rowSpecsNamed.mapNotNull { spec ->
            val byKey = linkedMapOf<String, MutableList<Channel>>()
            // Buckets channels by channelKey in first-appearance order, so copies of one channel
            // in a group, say "Sport HD" and "Sport" without tvg id, become one card.
            spec.selected.channels.forEach { channel -> byKey.getOrPut(channelKey(channel)) { mutableListOf() }.add(channel) }
            // Each card's firstSeen is the stored value for its key, and order is its bucket
            // position. The sort puts new cards first, newest first, then the rest in order; e.g.
            // A (order 0, old), B (order 1, new at 100), C (order 2, new at 200) gives C, B, A.
            val cards = byKey.entries.mapIndexed { index, entry ->
                val firstCh = entry.value.first()
                CardCandidate(
                    channel = firstCh,
                    key = entry.key,
                    firstSeen = entry.value.maxOf { alive[compositeKey(spec.selected.group.playlistId, channelKey(it))] ?: 0L },
                    order = index,
                    isNew = false
                ).let { it.copy(isNew = isFresh(it.firstSeen, now)) }
            }
                .sortedWith(
                    Comparator<CardCandidate> { a, b -> compareValues(b.isNew, a.isNew) }
                        .then(Comparator<CardCandidate> { a, b -> compareValues(if (a.isNew) 0 else a.order, if (b.isNew) 0 else b.order) })
                        .then(Comparator<CardCandidate> { a, b -> compareValues(if (b.isNew) b.firstSeen else 0L, if (a.isNew) a.firstSeen else 0L) })
                )
                .map { candidate ->
                    val api = candidate.channel
                    // The program airing now, if any: started at or before now and ending after
                    // it.
                    val now2 = scheduleMap[api.id]?.firstOrNull { now >= it.startMs && now < it.endMs }
                    val listedName = api.name
                    // A non-blank current program title replaces the channel name, and the
                    // description then names both channel and row, e.g. title "Evening News" with
                    // "Channel 1 · News"; otherwise the description is just the row name.
                    val displayName = now2?.title?.takeIf { it.isNotBlank() } ?: listedName
                    // The card id hashes playlist and channel key, not the title, so a card keeps
                    // its provider program across runs while the airing program changes; weight is
                    // set after trimming.
                    CardSpec(
                        internalId = TvPlaybackUtils.sha1Hex("pl:${spec.selected.group.playlistId}:${candidate.key}"),
                        title = displayName,
                        description = if (displayName == listedName) spec.name else "$listedName · ${spec.name}",
                        poster = resolver(api),
                        intent = TvPlaybackUtils.buildOpenIntentUri(
                            context,
                            TvPlaybackUtils.OpenRequest(channelKey = api.id).toKey()
                        ),
                        weight = 0
                    )
                }
                .distinctBy { it.title }
                .take(5)
                .mapIndexed { index, card -> card.copy(weight = 5 - index) }
            // By here cards with the same title, such as two channels airing one program, were
            // reduced to the first, at most five were kept and weighted 5 down to 1 by position; a
            // row with no card is dropped.
            if (cards.isEmpty()) {
                null
            } else {
                DesiredRow(spec.internalId, spec.name, cards)
            }
        }

        if (desiredRows.isEmpty()) {
            clearRows()
            return
        }
        applyRows(desiredRows)
        val programs = desiredRows.sumOf { row -> row.cards.size }
        Log.i("TvHome", "Playlist rows synced: ${desiredRows.size} rows, $programs cards")
    }

    /**
     * Groups each source's visible channels by group id in first-appearance order. order counts
     * from 0 within each source and is the group's position there, which playlistIndex returns.
     */
    private fun buildGroups(
        sources: List<PlaylistSource>,
        channelsAll: List<Channel>,
        filter: ChannelList,
        settingsLive: LiveTvSettings
    ): List<GroupCandidate> {
        val groups = mutableListOf<GroupCandidate>()
        for (source in sources) {
            val byTitle = linkedMapOf<String, MutableList<Channel>>()
            for (channel in channelsAll) {
                if (channel.sourceId != source.sourceId) continue
                // Channels hidden one by one and channels in hidden groups never reach a group, so
                // they cannot appear in any row.
                if (filter.hidden.contains(channel.id)) continue
                val groupKey = channel.groupId
                if (filter.hiddenGroups.contains(groupKey)) continue
                byTitle.getOrPut(groupKey) { mutableListOf() }.add(channel)
            }
            var order = 0
            for ((groupId, channels) in byTitle) {
                if (channels.isEmpty()) continue
                // The store keeps no group renames, so a group shows the playlist's title.
                val groupTitle = channels.first().groupTitle
                groups.add(
                    GroupCandidate(
                        playlistId = source.sourceId,
                        playlistName = source.sourceName,
                        groupId = groupId,
                        name = groupTitle,
                        order = order,
                        channels = channels
                    )
                )
                order++
            }
        }
        return groups
    }

    /**
     * Two channels share a key when they share a non-blank tvg id, or, without one, when their
     * names match after lowercasing, dropping quality tags and collapsing spaces: "  Sport  One HD
     * " becomes "name:sport one".
     */
    private fun channelKey(item: Channel): String {
        val nonBlankId = item.tvgId?.takeIf { it.isNotBlank() }
        if (nonBlankId != null) return "tvg:$nonBlankId"

        val noQualityTags = QUALITY_TAG_PATTERN.replace(item.name.trim().lowercase(), "")
        val collapsed = Regex("\\s+").replace(noQualityTags, " ").trim()
        return "name:$collapsed"
    }

    /**
     * A first-seen time of 0 is never new; otherwise a channel stays new for STALE_MS after it was
     * first seen, e.g. seen 23 hours ago is new, 25 hours ago is not.
     */
    private fun isFresh(firstSeen: Long, now: Long): Boolean = firstSeen > 0L && now - firstSeen <= STALE_MS

    private fun playlistIndex(group: GroupCandidate, filter: ChannelList): Int {
        // The store keeps no group order of the user's yet, so groups keep their first-appearance
        // order.
        return group.order
    }

    /**
     * The text tags are matched against, lowercased so the lowercased tags match regardless of
     * case.
     */
    private fun tagsText(entry: EpgItem): String = listOf(entry.title, entry.description, entry.category)
        .joinToString(" ")
        .lowercase()


    /**
     * Keeps a channel when there are no tags or when it has no program airing now, so an unknown
     * schedule does not hide it; otherwise some tag must be a substring of the current program's
     * text.
     */
    private fun filterByTags(
        item: Channel,
        tags: List<String>,
        map: Map<String, List<EpgItem>>,
        now: Long
    ): Boolean {
        if (tags.isEmpty()) return true
        val entry = map[item.id]?.firstOrNull { now >= it.startMs && now < it.endMs } ?: return true
        val blob = tagsText(entry)
        return tags.any { blob.contains(it) }
    }

    /**
     * Unlike filterByTags, a channel without a current program counts as no match, so this is true
     * only for an actual tag hit somewhere in the group.
     */
    private fun hasSelectedTag(
        group: GroupCandidate,
        tags: List<String>,
        map: Map<String, List<EpgItem>>,
        now: Long
    ): Boolean {
        if (tags.isEmpty()) return false
        return group.channels.any { channel ->
            val entry = map[channel.id]?.firstOrNull { now >= it.startMs && now < it.endMs } ?: return@any false
            val blob = tagsText(entry)
            tags.any { tag -> blob.contains(tag) }
        }
    }

    /**
     * Same "playlist|key" format as the first-seen keys built in syncRows; the two must stay equal
     * or lookups in alive miss and fall back to 0.
     */
    private fun compositeKey(first: String, second: String): String {
        return "$first|$second"
    }

    /**
     * Reads this class's provider channels and their programs once, then diffs: removes channels
     * no longer desired, renames or inserts the rest, and per channel removes, inserts or updates
     * programs by internal id. Change notifications go out only when hasChanges was set.
     */
    private fun applyRows(rows: List<DesiredRow>) {
        val existingChannels = queryChannels()
        val programsByChannel = queryPrograms(existingChannels.map { it.id }.toSet())
            .groupBy { it.channelId }
        val desiredIds = rows.map { it.internalId }.toSet()
        var hasChanges = false

        // Удаляем каналы плейлистов, которых больше нет в desired
        for (channel in existingChannels) {
            // A channel's programs are deleted before the channel itself.
            if (channel.internalId !in desiredIds) {
                val programs = programsByChannel[channel.id].orEmpty()
                for (program in programs) deleteProgram(program.id)
                deleteChannel(channel.id)
                hasChanges = true
            }
        }

        val byInternal = existingChannels.associateBy { it.internalId }

        for (row in rows) {
            val existing = byInternal[row.internalId]
            val channelId = if (existing == null) {
                // When the provider insert yields no id, the row is skipped for this run; the next
                // run finds it missing and inserts again.
                insertChannel(row)
                    ?: continue
            } else {
                if (existing.name != row.name) {
                    updateChannelName(existing.id, row.name)
                    hasChanges = true
                }
                existing.id
            }

            // A newly inserted channel has no entry here, so all its cards are inserted below. A
            // program without internal id is keyed by an empty string, which matches no card id,
            // so it is deleted.
            val programsForChannel = programsByChannel[channelId]
                .orEmpty()
                .associateBy { it.internalId ?: "" }
            val cardIds = row.cards.map { it.internalId }.toSet()

            for ((internalId, program) in programsForChannel) {
                if (internalId !in cardIds) {
                    deleteProgram(program.id)
                    hasChanges = true
                }
            }

            for (card in row.cards) {
                val programValues = toProgramValues(card, channelId)
                val existingProgram = programsForChannel[card.internalId]
                // Updates only when a field read back differs from the card, so unchanged cards
                // cause no write.
                if (existingProgram == null) {
                    insertProgram(programValues)
                    hasChanges = true
                } else if (
                    existingProgram.title != card.title ||
                    existingProgram.description != card.description ||
                    existingProgram.poster != card.poster ||
                    existingProgram.intent != card.intent ||
                    existingProgram.weight != card.weight
                ) {
                    updateProgram(existingProgram.id, programValues)
                    hasChanges = true
                }
            }
        }

        if (hasChanges) {
            context.contentResolver.notifyChange(TvContract.PreviewPrograms.CONTENT_URI, null)
            context.contentResolver.notifyChange(TvContract.Channels.CONTENT_URI, null)
        }
    }

    /**
     * Removes every provider channel this class owns together with its programs; when there are
     * none it returns before notifying.
     */
    private fun clearRows() {
        val channels = queryChannels()
        if (channels.isEmpty()) return

        for (program in queryPrograms(channels.map { it.id }.toSet())) deleteProgram(program.id)
        for (channel in channels) deleteChannel(channel.id)

        context.contentResolver.notifyChange(TvContract.PreviewPrograms.CONTENT_URI, null)
        context.contentResolver.notifyChange(TvContract.Channels.CONTENT_URI, null)
    }

    /**
     * Queries every channel the provider returns and keeps only those whose internal provider id
     * has the prefix syncRows gives row ids, so other channels are never touched.
     */
    private fun queryChannels(): List<ExistingChannel> {
        val result = mutableListOf<ExistingChannel>()

        val projection = arrayOf(
            TvContract.Channels._ID,
            TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID,
            TvContract.Channels.COLUMN_DISPLAY_NAME
        )

        context.contentResolver.query(
            TvContract.Channels.CONTENT_URI,
            projection,
            null,
            null,
            null
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(TvContract.Channels._ID)
            val internalIndex = cursor.getColumnIndexOrThrow(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID)
            // The display name column is optional: a missing column gives -1 and a null name,
            // which differs from any row name and leads to a rename.
            val nameIndex = cursor.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME)
            while (cursor.moveToNext()) {
                val internal = cursor.getString(internalIndex)
                if (internal == null || !internal.startsWith("openstrm.row.playlist.")) continue
                result += ExistingChannel(
                    id = cursor.getLong(idIndex),
                    internalId = internal,
                    name = cursor.stringOrNull(nameIndex)
                )
            }
        }

        return result
    }

    /**
     * Returns nothing without querying when no channel ids are given; otherwise reads all preview
     * programs and keeps those of the given channels. Missing optional columns give null fields,
     * and weight defaults to 0.
     */
    private fun queryPrograms(channelIds: Set<Long>): List<ExistingProgram> {
        if (channelIds.isEmpty()) return emptyList()
        val result = mutableListOf<ExistingProgram>()

        val projection = arrayOf(
            TvContract.PreviewPrograms._ID,
            TvContract.PreviewPrograms.COLUMN_CHANNEL_ID,
            TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID,
            TvContract.PreviewPrograms.COLUMN_TITLE,
            TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION,
            TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI,
            TvContract.PreviewPrograms.COLUMN_INTENT_URI,
            TvContract.PreviewPrograms.COLUMN_WEIGHT
        )

        context.contentResolver.query(
            TvContract.PreviewPrograms.CONTENT_URI,
            projection,
            null,
            null,
            null
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(TvContract.PreviewPrograms._ID)
            val channelIndex = cursor.getColumnIndexOrThrow(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID)
            val internalIndex = cursor.getColumnIndex(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID)
            val titleIndex = cursor.getColumnIndex(TvContract.PreviewPrograms.COLUMN_TITLE)
            val descriptionIndex = cursor.getColumnIndex(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION)
            val posterIndex = cursor.getColumnIndex(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI)
            val intentIndex = cursor.getColumnIndex(TvContract.PreviewPrograms.COLUMN_INTENT_URI)
            val weightIndex = cursor.getColumnIndex(TvContract.PreviewPrograms.COLUMN_WEIGHT)

            while (cursor.moveToNext()) {
                val channelId = cursor.getLong(channelIndex)
                if (channelId !in channelIds) continue
                result += ExistingProgram(
                    id = cursor.getLong(idIndex),
                    channelId = channelId,
                    internalId = cursor.stringOrNull(internalIndex),
                    title = cursor.stringOrNull(titleIndex),
                    description = cursor.stringOrNull(descriptionIndex),
                    poster = cursor.stringOrNull(posterIndex),
                    intent = cursor.stringOrNull(intentIndex),
                    weight = if (weightIndex >= 0) cursor.getInt(weightIndex) else 0
                )
            }
        }

        return result
    }

    /**
     * Inserts a preview-type channel and returns its row id parsed from the returned URI's last
     * segment, or null when the insert or the parse fails.
     */
    private fun insertChannel(row: DesiredRow): Long? {
        val values = ContentValues().apply {
            put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW)
            put(TvContract.Channels.COLUMN_DISPLAY_NAME, row.name)
            put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, row.internalId)
        }

        val uri = context.contentResolver.insert(TvContract.Channels.CONTENT_URI, values) ?: return null
        return uri.lastPathSegment?.toLongOrNull()
    }

    private fun insertProgram(values: ContentValues) {
        context.contentResolver.insert(TvContract.PreviewPrograms.CONTENT_URI, values)
    }

    private fun updateProgram(id: Long, values: ContentValues) {
        val uri = ContentUris.withAppendedId(TvContract.PreviewPrograms.CONTENT_URI, id)
        context.contentResolver.update(uri, values, null, null)
    }

    private fun updateChannelName(id: Long, name: String) {
        val values = ContentValues().apply {
            put(TvContract.Channels.COLUMN_DISPLAY_NAME, name)
        }
        val uri = ContentUris.withAppendedId(TvContract.Channels.CONTENT_URI, id)
        context.contentResolver.update(uri, values, null, null)
    }

    private fun deleteProgram(id: Long) {
        val uri = ContentUris.withAppendedId(TvContract.PreviewPrograms.CONTENT_URI, id)
        context.contentResolver.delete(uri, null, null)
    }

    private fun deleteChannel(id: Long) {
        val uri = ContentUris.withAppendedId(TvContract.Channels.CONTENT_URI, id)
        context.contentResolver.delete(uri, null, null)
    }

    /**
     * The same full set is written on insert and update; applyRows compares title, description,
     * poster, intent and weight against it to decide an update.
     */
    private fun toProgramValues(card: CardSpec, channelId: Long): ContentValues {
        return ContentValues().apply {
            put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId)
            put(TvContract.PreviewPrograms.COLUMN_TITLE, card.title)
            put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, card.description)
            put(TvContract.PreviewPrograms.COLUMN_TYPE, 5)
            put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, card.poster)
            put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, card.intent)
            put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, card.internalId)
            put(TvContract.PreviewPrograms.COLUMN_WEIGHT, card.weight)
        }
    }

    /**
     * One group of one playlist after hidden filtering; name is the group title of its first
     * channel and order its position within that playlist.
     */
    private data class GroupCandidate(
        val playlistId: String,
        val playlistName: String,
        val groupId: String,
        val name: String,
        val order: Int,
        val channels: List<Channel>
    )

    /**
     * A group that passed tag filtering: channels holds only the matching ones, and the two flags
     * drive the default ranking.
     */
    private data class SelectedGroup(
        val group: GroupCandidate,
        val channels: List<Channel>,
        val hasEpgMatch: Boolean,
        val hasNew: Boolean
    )

    /**
     * One planned row; name may later get the playlist name appended.
     */
    private data class RowSpec(
        val internalId: String,
        val name: String,
        val selected: SelectedGroup
    )

    /**
     * order is the card's position in its row before sorting; firstSeen of 0 means not new.
     */
    private data class CardCandidate(
        val channel: Channel,
        val key: String,
        val firstSeen: Long,
        val order: Int,
        val isNew: Boolean
    )

    /**
     * weight runs from 5 down to 1 by position after sorting.
     */
    private data class CardSpec(
        val internalId: String,
        val title: String,
        val description: String,
        val poster: String,
        val intent: String,
        val weight: Int
    )

    /**
     * internalId becomes the provider channel's internal provider id.
     */
    private data class DesiredRow(
        val internalId: String,
        val name: String,
        val cards: List<CardSpec>
    )

    /**
     * id is the provider row id; name is null when the column is absent.
     */
    private data class ExistingChannel(
        val id: Long,
        val internalId: String,
        val name: String?
    )

    /**
     * Fields are as read back, null where the column or value is missing, and are compared with
     * CardSpec to decide an update.
     */
    private data class ExistingProgram(
        val id: Long,
        val channelId: Long,
        val internalId: String?,
        val title: String?,
        val description: String?,
        val poster: String?,
        val intent: String?,
        val weight: Int
    )

    /**
     * getColumnIndex returns -1 for a missing column; such an index gives null instead of a cursor
     * error.
     */
    private fun Cursor.stringOrNull(index: Int): String? {
        return if (index >= 0) getString(index) else null
    }

    companion object {
        /**
         * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        private const val STALE_MS = 24L * 60L * 60L * 1000L
        /**
         * Matched as whole words, so "hd" is removed from "sport hd" but not from "hdtv".
         */
        private val QUALITY_TAG_PATTERN = Regex("\\b(4k|uhd|fhd|hd|sd|raw|backup|hevc|h265|h264)\\b", RegexOption.IGNORE_CASE)
    }
}
