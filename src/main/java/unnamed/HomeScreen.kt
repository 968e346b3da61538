package unnamed

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * The `home` route's screen: rows of continue watching, favourite and recent channels, the
 * installed addons' catalogs and the provider's categories. A channel plays in the guide; a
 * provider title opens its detail, an addon title the addon's detail, and a continued title
 * resumes. The player and the details stack over the rows as on the other routes.
 */
@Composable
fun HomeRoute(navController: NavController) {
    val homeViewModel = hiltViewModel<HomeViewModel>()
    val playerViewModel = hiltViewModel<PlayerViewModel>()
    val playbackViewModel = hiltViewModel<PlaybackViewModel>()
    val selectionState = remember { mutableStateOf<VodItem?>(null) }
    val catalogDetail by playbackViewModel.playerFlow.collectAsStateWithLifecycle()
    val trackState by playbackViewModel.selectedStreamFlow.collectAsStateWithLifecycle()
    val currentSource by playerViewModel.currentItemState.collectAsStateWithLifecycle()

    val isPlaying = currentSource != null
    DisposableEffect(isPlaying) { registerLoadingFlag(isPlaying) }

    // Coming to Home from the rail or by Back closes an open detail, unless the player shows.
    val resetCount by HomeScreenEvents.resetCount.collectAsStateWithLifecycle()
    LaunchedEffect(resetCount) {
        if (resetCount > 0 && currentSource == null) {
            selectionState.value = null
            playbackViewModel.clearDetail()
        }
    }

    // An addon title opens by the row it is in: the card there gives its type, name and poster.
    val itemOpener = ItemOpener { rowKey, itemId, positionMs, _, addonId, _, autoPlay ->
        val card = homeViewModel.rows.value.firstOrNull { it.key == rowKey }?.items?.firstOrNull {
            (it is ChannelEvent.Item && it.itemId == itemId) || (it is ChannelEvent.Filter && it.itemId == itemId)
        }
        val entry = (card as? ChannelEvent.Filter)?.playlist
        val type = entry?.type ?: rowKey.substringAfter('|').substringBefore('|')
        val addon = addonId ?: rowKey.removePrefix("addon:").substringBefore('|')
        val preview = MetaPreview(itemId, type, card?.title ?: "", card?.image, entry?.background, entry?.releaseInfo, entry?.rating, null)
        playbackViewModel.loadAndSelect(addon, preview, positionMs, entry?.season, entry?.episode, autoPlay)
    }

    Box(Modifier.fillMaxSize()) {
        HomeScreen(
            homeViewModel,
            overlayOpen = selectionState.value != null || catalogDetail != null,
            onPlayChannel = { key ->
                // The guide plays a channel asked for this way, as it does one from the TV home screen.
                TvPlaybackUtils.PendingRequestHolder.publish(TvPlaybackUtils.OpenRequest(key))
                navController.navigate("guide") { launchSingleTop = true }
            },
            onResume = { event ->
                if (event is ChannelEvent.Refresh) playerViewModel.play(event.request, event.episode, emptyList(), event.token)
            },
            onOpenTitle = { selectionState.value = it },
            itemOpener = itemOpener,
        )

        val selection = selectionState.value
        if (selection != null) {
            ItemDetailOverlay(selection, { selectionState.value = null }, playerViewModel)
        }

        catalogDetail?.let { detail ->
            AddonTitleDetail(detail, trackState, isPlaying, playbackViewModel, playerViewModel) { selectionState.value = it }
        }

        val entry = currentSource
        if (entry != null) {
            PlayerOverlay(entry, { playerViewModel.closePlayer() }, { playerViewModel.restartPlayback() }, viewModel = playerViewModel)
        }
    }
}

/**
 * The rows of Home. Each row has Reload and Hide; a catalog row can switch its cards between
 * posters and wide cards; a row whose load failed shows why and Retry. A long press on a card of
 * continue watching removes that title from it.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HomeScreen(
    homeViewModel: HomeViewModel,
    overlayOpen: Boolean,
    onPlayChannel: (String) -> Unit,
    onResume: (ChannelEvent) -> Unit,
    onOpenTitle: (VodItem) -> Unit,
    itemOpener: ItemOpener,
) {
    val rows by homeViewModel.rows.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The key of the row last used, and the card index in it, so focus can return there.
    val focusedRow = remember { mutableStateOf("") }
    val focusedIndex = remember { mutableIntStateOf(0) }
    val firstCard = remember { FocusRequester() }
    val skipFocus = remember { mutableStateOf(false) }
    val focusRequested = remember { mutableStateOf(false) }
    // The rows show at once, still loading: the first card is there once the first row has cards.
    val firstCardShown = rows.firstOrNull()?.items?.isNotEmpty() == true
    LaunchedEffect(firstCardShown, overlayOpen) {
        skipFocus.value = overlayOpen
        if (firstCardShown && !overlayOpen) prefetchCoroutine(firstCard, skipFocus, focusRequested)
    }
    LazyColumn(
        Modifier
            .fillMaxSize()
            // Focus coming in from the rail goes to the first row's first card while it is there:
            // a request made on entering redirects the move, and without the card it enters as usual.
            .focusProperties { onEnter = { runCatching { firstCard.requestFocus() } } }
            .focusGroup(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        items(rows.size, key = { rows[it].key }, contentType = IndexedKeyMapper(rows)) { index ->
            val row = rows[index]
            val onCard = ResultDispatcher(row, onPlayChannel, onResume, onOpenTitle, itemOpener, focusedRow, focusedIndex)
            // Only continue watching lets a long press remove a card.
            val onCardLongPress = ResultForwarder(row, { event ->
                if (row.shape == RowShape.CONTINUE) scope.launch { syncChannels(event, homeViewModel) }
            }, focusedRow, focusedIndex)
            HomeRowContent(homeViewModel, row, if (index == 0) firstCard else null, onCard, onCardLongPress)
        }
    }
}

@Composable
private fun HomeRowContent(
    homeViewModel: HomeViewModel,
    row: HomeRow,
    firstCard: FocusRequester?,
    onCard: (Int, ChannelEvent) -> Unit,
    onCardLongPress: (Int, ChannelEvent) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LiveText(row.title, Modifier.weight(1f, fill = false), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            TvButton(onClick = RetryAction(homeViewModel, row)) { TvText("Reload", fontSize = 13.sp) }
            TvButton(onClick = DismissAction(homeViewModel, row)) { TvText(if (row.hidden) "Show" else "Hide", fontSize = 13.sp) }
            if (row.shape == RowShape.POSTER || row.shape == RowShape.WIDE) {
                TvButton(onClick = RefreshItemAction(homeViewModel, row)) { TvText(if (row.shape == RowShape.POSTER) "Wide cards" else "Posters", fontSize = 13.sp) }
            }
        }
        val error = row.error
        when {
            error != null && row.items.isEmpty() -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LiveText(error, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                LiveFocusRow(onClick = RetryAction(homeViewModel, row)) { focused -> RetryLabel(focused) }
            }
            row.loading && row.items.isEmpty() -> LiveText("Loading…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            else -> LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(
                    row.items.size,
                    key = { i -> "$i:${row.items[i].title}" },
                    // Cards of one kind (channel, provider title, addon title) share a content type.
                    contentType = IndexedResultMapper({ _, event -> event::class }, row.items),
                ) { i ->
                    val event = row.items[i]
                    HomeCard(
                        row.shape,
                        event,
                        if (i == 0 && firstCard != null) firstCard else remember { FocusRequester() },
                        ItemSelectAction(onCard, i, event),
                        ItemLongClickAction(onCardLongPress, i, event),
                    )
                }
            }
        }
    }
}

/** The label of a row's Retry, in the focused text colour while it has focus. */
@Composable
fun RowScope.RetryLabel(focused: Boolean) {
    LiveText(
        "Retry",
        color = if (focused) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** One card: a channel's logo and name, or a poster (wide in a wide row) with its progress. */
@Composable
private fun HomeCard(shape: RowShape, event: ChannelEvent, focusRequester: FocusRequester, onClick: () -> Unit, onLongClick: () -> Unit) {
    if (shape == RowShape.CHANNELS) {
        LiveFocusRow(Modifier.focusRequester(focusRequester), onClick = onClick, onLongClick = onLongClick) { focused ->
            ChannelLogo(event.image, 36.dp)
            LiveText(event.title, color = if (focused) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
        }
        return
    }
    val progress = event.progressFraction
    PosterCard(
        event.title,
        null,
        null,
        Modifier.width(if (shape == RowShape.WIDE) 260.dp else 140.dp),
        focusRequester,
        true,
        onClick,
        onLongClick,
    ) {
        val image = event.image
        if (!image.isNullOrBlank()) {
            AsyncImage(image, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        if (progress != null) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(4.dp),
            )
        }
    }
}

/**
 * An addon title's detail over a screen, as the Discover route shows it, with its streams played
 * by [playerViewModel]; [onOpenItem] shows the provider's copy of the title. Home and Search both
 * show it.
 */
@Composable
fun AddonTitleDetail(
    detail: PreviewState,
    trackState: SelectedStream?,
    isPlaying: Boolean,
    playbackViewModel: PlaybackViewModel,
    playerViewModel: PlayerViewModel,
    onOpenItem: (VodItem) -> Unit,
) {
    CatalogDetailScreen(
        detail,
        trackState,
        isPlaying,
        0,
        null,
        0L,
        onBack = { clearDownloads(playbackViewModel) },
        onRetry = { dismissPlayer(playbackViewModel) },
        onOpenItem = { item ->
            playbackViewModel.clearDetail()
            onOpenItem(item)
        },
        onPlayItem = { item -> playItem(playbackViewModel, item) },
        onClose = { stopPlayback(playbackViewModel) },
        onPlayStream = { item, episode, streams -> playerViewModel.play(item, episode, streams) },
        onStreamOption = { option ->
            val request = playbackViewModel.playStream(option)
            if (request != null) playerViewModel.play(request.item, request.episode, emptyList(), request.positionMs)
        },
    )
}
