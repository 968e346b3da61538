package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import dagger.hilt.android.EntryPointAccessors

/**
 * An addon title's detail over Discover: its meta, a series' seasons and episodes, and the
 * streams of the movie or the picked episode from every stream addon, with the provider's copy
 * first when the playlist has the title. The stream remembered for the title is chosen and
 * focused first. [initialIndex] is the season it starts on; [detailItem] is the provider's copy
 * whose saved position is [resumePosition].
 */
@Composable
fun CatalogDetailScreen(
    detail: PreviewState,
    tracks: SelectedStream?,
    isPlaying: Boolean,
    initialIndex: Int,
    detailItem: VodItem?,
    resumePosition: Long,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onOpenItem: (VodItem) -> Unit,
    onPlayItem: (MetaVideo?) -> Unit,
    onClose: () -> Unit,
    onPlayStream: (VodItem, EpisodeRecord?, List<StreamInfo>) -> Unit,
    onStreamOption: (StreamInfo) -> Unit,
) {
    val ready = detail as? PreviewState.Ready
    val meta = ready?.detail
    val isSeries = meta != null && meta.videos.isNotEmpty()
    // The player above handles Back while it shows. A series' open stream list closes first.
    BackHandler(enabled = !isPlaying) {
        if (isSeries && tracks != null) onClose() else onBack()
    }
    val preview = detail.preview
    DetailFrame(200.dp, {
        val poster = meta?.poster ?: preview.poster
        if (poster != null && !poster.isBlank()) {
            AsyncImage(model = poster, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            TvText(preview.name, Modifier.padding(10.dp), MaterialTheme.colorScheme.onSurfaceVariant, 13.sp, maxLines = 3, textAlign = TextAlign.Center)
        }
    }) {
        Column(Modifier.weight(1f)) {
            TvText(meta?.name ?: preview.name, fontSize = 28.sp, fontWeight = FontWeight.Bold, maxLines = 2)
            Spacer(Modifier.height(6.dp))
            val releaseInfo = meta?.releaseInfo ?: preview.releaseInfo
            val rating = meta?.rating ?: preview.rating
            val line = listOfNotNull(
                releaseInfo?.takeUnless { it.isBlank() }?.let { formatReleaseInfo(it) },
                meta?.runtime?.takeUnless { it.isBlank() },
                rating?.takeUnless { it.isBlank() }?.formatRating(),
            ).joinToString("  \u00b7  ")
            if (line.isNotEmpty()) TvText(line, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
            if (meta != null && meta.genres.isNotEmpty()) {
                TvText(meta.genres.joinToString(", "), color = MaterialTheme.colorScheme.outline, fontSize = 14.sp)
            }
            val overview = meta?.description ?: preview.description
            if (overview != null && !overview.isBlank()) {
                Spacer(Modifier.height(8.dp))
                TvText(overview, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, maxLines = 3)
            }
            Spacer(Modifier.height(16.dp))
            when (detail) {
                is PreviewState.Ready -> DetailBody(
                    detail, tracks, isPlaying, initialIndex, detailItem, resumePosition,
                    onOpenItem, onPlayItem, onPlayStream, onStreamOption,
                )
                is PreviewState.Error -> DetailError(detail.message, onRetry)
                else -> TvText("Loading\u2026", color = MaterialTheme.colorScheme.outline, fontSize = 15.sp)
            }
        }
    }
}

@Composable
private fun DetailError(message: String, onRetry: () -> Unit) {
    val retryRequester = remember { FocusRequester() }
    LaunchedEffect(message) {
        withFrameNanos { }
        runCatching { retryRequester.requestFocus() }
    }
    TvText("Could not load this title", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    TvText(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, maxLines = 3)
    Spacer(Modifier.height(16.dp))
    TvButton(Modifier.focusRequester(retryRequester).width(180.dp), onClick = onRetry) { TvText("Retry") }
}

/** The loaded title: a series' seasons and episodes beside the picked episode's streams, or a movie's streams. */
@Composable
private fun ColumnScope.DetailBody(
    detail: PreviewState.Ready,
    tracks: SelectedStream?,
    isPlaying: Boolean,
    initialIndex: Int,
    detailItem: VodItem?,
    resumePosition: Long,
    onOpenItem: (VodItem) -> Unit,
    onPlayItem: (MetaVideo?) -> Unit,
    onPlayStream: (VodItem, EpisodeRecord?, List<StreamInfo>) -> Unit,
    onStreamOption: (StreamInfo) -> Unit,
) {
    val meta = detail.detail
    // The copy the view model found by the title's history, else the one matched by its meta.
    val providerItem = detailItem ?: detail.match
    if (providerItem != null) {
        TvButton(onClick = { onOpenItem(providerItem) }) { TvText("Open in playlist") }
        Spacer(Modifier.height(12.dp))
    }
    if (meta.videos.isEmpty()) {
        // A movie has one set of streams, asked for as soon as its meta is there.
        LaunchedEffect(meta.id) {
            if (tracks == null) onPlayItem(null)
        }
        if (tracks != null) {
            StreamList(meta.id, tracks, isPlaying, providerItem, resumePosition, onPlayItem, onPlayStream, onStreamOption, Modifier.weight(1f))
        }
        return
    }
    // Seasons 1, 2, … first and specials (season 0) last, the order selectedIndexFor counts in.
    val seasons = remember(meta) {
        meta.videos.map { it.season ?: 1 }.distinct().sortedWith(compareBy<Int>({ it <= 0 }, { it }))
    }
    var seasonIndex by remember(meta.id) { mutableIntStateOf(initialIndex.coerceIn(0, seasons.lastIndex)) }
    // The last episode picked, to return to when its stream list closes.
    var lastPicked by remember(meta.id) { mutableStateOf<MetaVideo?>(null) }
    // An episode picked from elsewhere (continue watching) shows its own season.
    LaunchedEffect(tracks?.video) {
        val video = tracks?.video ?: return@LaunchedEffect
        lastPicked = video
        seasons.indexOf(video.season ?: 1).takeIf { it >= 0 }?.let { seasonIndex = it }
    }
    val season = seasons[seasonIndex]
    val episodes = remember(meta, season) {
        meta.videos.filter { (it.season ?: 1) == season }.sortedBy { it.episode ?: 0 }
    }
    val episodeRequesters = remember(meta.id) { HashMap<String, FocusRequester>() }
    fun episodeRequester(video: MetaVideo) = episodeRequesters.getOrPut(video.id) { FocusRequester() }
    val episodeList = rememberLazyListState()
    LaunchedEffect(meta.id, tracks == null) {
        if (tracks != null) return@LaunchedEffect
        val target = lastPicked?.takeIf { it in episodes } ?: episodes.firstOrNull() ?: return@LaunchedEffect
        focusRow(episodeRequester(target), episodeList, episodes.indexOf(target))
    }

    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        seasons.forEachIndexed { index, number ->
            val label = if (number <= 0) "Specials" else "Season $number"
            TvButton(onClick = { seasonIndex = index }) {
                TvText(if (index == seasonIndex) "\u2713 $label" else label, fontSize = 14.sp)
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(Modifier.weight(1f)) {
            TvText("Episodes", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            LazyColumn(state = episodeList, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(episodes, key = { it.id }) { video ->
                    val title = video.title?.takeUnless { it.isBlank() } ?: ("Episode " + (video.episode ?: 1))
                    DetailRow(
                        Modifier.focusRequester(episodeRequester(video)),
                        selected = tracks?.video == video,
                        onClick = { onPlayItem(video) },
                    ) { color ->
                        TvText("E${video.episode ?: 1}  $title", color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        video.overview?.takeUnless { it.isBlank() }?.let { TvText(it, color = color.copy(alpha = 0.75f), fontSize = 13.sp, maxLines = 2) }
                    }
                }
            }
        }
        if (tracks != null) {
            StreamList(meta.id, tracks, isPlaying, providerItem, resumePosition, onPlayItem, onPlayStream, onStreamOption, Modifier.weight(1f))
        }
    }
}

/**
 * The streams of the movie or the picked episode: the provider's copy first, then the playable
 * streams (`source:<index>` rows), then those that open elsewhere. When they arrive, the stream
 * most like the one picked for the title before is chosen and focused; after playback, focus
 * returns to the stream chosen last.
 */
@Composable
private fun StreamList(
    metaId: String,
    tracks: SelectedStream,
    isPlaying: Boolean,
    providerItem: VodItem?,
    resumePosition: Long,
    onPlayItem: (MetaVideo?) -> Unit,
    onPlayStream: (VodItem, EpisodeRecord?, List<StreamInfo>) -> Unit,
    onStreamOption: (StreamInfo) -> Unit,
    modifier: Modifier,
) {
    val playable = tracks.streams.filter { it.externalUrl == null && !it.url.isNullOrBlank() }
    val external = tracks.streams.filter { it !in playable }
    // A series' copy plays the episode the provider matched; it shows once that is known.
    val provider = providerItem?.takeIf { tracks.video == null || tracks.episode != null }
    val selectedSource = remember(tracks.video) { mutableStateOf("") }
    val requesters = remember(tracks.video) { HashMap<String, FocusRequester>() }
    fun requesterFor(key: String) = requesters.getOrPut(key) { FocusRequester() }
    val listState = rememberLazyListState()
    val context = LocalContext.current
    val profiles = remember { EntryPointAccessors.fromApplication(context.applicationContext, AppEntryPoint::class.java).addonStreamProfileStore() }

    LaunchedEffect(tracks.video, tracks.isStreamsLoading, isPlaying) {
        if (tracks.isStreamsLoading || isPlaying || playable.isEmpty()) return@LaunchedEffect
        if (selectedSource.value.isEmpty()) {
            val preferred = profiles.getProfile(metaId)?.let { selectPreferredStream(playable, it) }
            selectedSource.value = "source:" + playable.indexOf(preferred).coerceAtLeast(0)
        }
        val index = selectedSource.value.removePrefix("source:").toIntOrNull() ?: 0
        focusRow(requesterFor(selectedSource.value), listState, index + (if (provider != null) 1 else 0))
    }

    Column(modifier) {
        val heading = if (tracks.video == null) "Streams" else "Streams \u00b7 " + tracks.title
        TvText(heading, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        if (tracks.isStreamsLoading && tracks.streams.isEmpty()) {
            TvText("Loading streams\u2026", color = MaterialTheme.colorScheme.outline, fontSize = 15.sp)
        } else if (tracks.streams.isEmpty() && provider == null) {
            TvText("No streams found", color = MaterialTheme.colorScheme.outline, fontSize = 15.sp)
            Spacer(Modifier.height(12.dp))
            // Asks the addons again; an episode skips their cached answers.
            TvButton(onClick = { onPlayItem(tracks.video) }) { TvText("Retry") }
        }
        LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (provider != null) {
                item(key = "provider") {
                    DetailRow(Modifier, selected = false, onClick = { onPlayStream(provider, tracks.episode, playable) }) { color ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TvText(provider.title, Modifier.weight(1f, fill = false), color, 15.sp, FontWeight.SemiBold)
                            MediaTagParser.getProviderLabel(provider)?.let { Spacer(Modifier.width(8.dp)); StreamBadge(it, color) }
                        }
                        val resume = if (resumePosition > 0L && tracks.video == null) "Resume from " + MediaTagParser.formatDuration(resumePosition) else "Play from playlist"
                        TvText(resume, color = color.copy(alpha = 0.75f), fontSize = 13.sp)
                    }
                }
            }
            itemsIndexed(playable) { index, stream ->
                // The row's key doubles as the chosen-source value and its focus requester's key.
                val key = "source:$index"
                StreamRow(
                    stream,
                    Modifier.fillMaxWidth().focusRequester(requesterFor(key)),
                    ItemClickAction(key, onStreamOption, stream, selectedSource),
                )
            }
            items(external) { stream -> ExternalStreamRow(stream) }
        }
    }
}

/** A playable stream: its name and addon, its description, and the badges read from its texts. */
@Composable
fun StreamRow(stream: StreamInfo, modifier: Modifier, onClick: () -> Unit) {
    DetailRow(modifier, selected = false, onClick = onClick) { color -> StreamTexts(stream, color) }
}

/** A stream that opens outside the app: shown, with its badges, but not playable here. */
@Composable
fun ExternalStreamRow(stream: StreamInfo) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        StreamTexts(stream, MaterialTheme.colorScheme.outline, "External")
    }
}

@Composable
private fun StreamTexts(stream: StreamInfo, color: Color, extraBadge: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TvText(stream.name ?: stream.addonDisplayName ?: "", Modifier.weight(1f), color, 15.sp, FontWeight.SemiBold)
        stream.addonDisplayName?.let { TvText(it, color = color.copy(alpha = 0.75f), fontSize = 12.sp) }
    }
    val description = listOfNotNull(stream.title, stream.description).filter { !it.isBlank() }.joinToString("\n")
    if (description.isNotEmpty()) TvText(description, color = color.copy(alpha = 0.75f), fontSize = 13.sp, maxLines = 2)
    val badges = streamBadges(stream) + listOfNotNull(extraBadge)
    if (badges.isNotEmpty()) {
        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { badges.forEach { StreamBadge(it, color) } }
    }
}

/** Resolution, HDR and codec tags, audio, then size ("12.5 GB"), as the stream's texts tell them. */
fun streamBadges(stream: StreamInfo): List<String> {
    val texts = arrayOf(stream.name, stream.title, stream.description)
    val size = TextTraits.fromStrings(stream.name, stream.title, stream.description).sizeGb
    return listOfNotNull(MediaTagParser.getResolution(*texts)) +
        MediaTagParser.getHdrFormats(*texts) +
        listOfNotNull(MediaTagParser.getAudioCodec(*texts), size?.let { String.format(java.util.Locale.US, "%.1f GB", it) })
}

@Composable
private fun StreamBadge(text: String, color: Color) {
    TvText(
        text,
        Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color,
        11.sp,
        FontWeight.SemiBold,
    )
}

/** A focusable row of the detail's lists: the theme's primary colour when focused, faint when [selected]. */
@Composable
private fun DetailRow(
    modifier: Modifier,
    selected: Boolean,
    onClick: () -> Unit,
    content: @Composable ColumnScope.(Color) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val colors = focusColors(focused, if (selected) accentColor() else Color.Transparent)
    Column(
        modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(6.dp))
            .background(colors.background)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        content(colors.content)
    }
}

/**
 * Focuses a list row. A row not laid out yet has no node to focus, so the list is scrolled to
 * [index]; its row is composed in the layout after the scroll, so the request is tried again on
 * the next frames.
 */
private suspend fun focusRow(requester: FocusRequester, listState: LazyListState, index: Int) {
    repeat(3) { attempt ->
        withFrameNanos { }
        if (runCatching { requester.requestFocus() }.isSuccess) return
        if (attempt == 0) runCatching { listState.scrollToItem(index) }
    }
}
