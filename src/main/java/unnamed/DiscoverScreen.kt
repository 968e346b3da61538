/*
 * Shows a TV browse screen: a header with a title count, a row of four filter chips (type,
 * catalog, genre, search) and a six-column poster grid, all read from
 * PlaybackViewModel.contentFlow. Choices made in the picker and search dialogs go back through
 * selectType, selectCatalog, selectGenre and setFilter. When the source, stream key, genre or
 * filter changes, the grid scrolls to the top and paging restarts; paging then calls
 * loadMoreIfNeeded as the last visible index or the item count changes. Focus is steered by hand
 * through FocusRequesters, with retries across frames when a target is not composed yet. The flags
 * restorePending, searchRestorePending and filtersLocked link focus restoration to changes in
 * isVisible and searchOpen.
 */
package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import java.util.LinkedHashMap

/**
 * One gap size is used both between rows and between columns of the poster grid.
 */
private val DiscoverGridSpacing = 16.dp

@Composable
fun DiscoverScreen(
    isVisible: Boolean,
    onOpenAddon: (CatalogItem) -> Unit,
    onPlayLive: suspend (CatalogItem) -> Unit,
    playbackViewModel: PlaybackViewModel,
) {
    // Keyed on Unit, so startPlayback runs once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        playbackViewModel.startPlayback()
    }
    // Lifecycle-aware collection pauses while the lifecycle is below STARTED; every read of state
    // below sees the latest emitted content.
    val state by playbackViewModel.contentFlow.collectAsStateWithLifecycle()
    val gridState = rememberLazyGridState()
    val navFocusRequester = LocalNavFocusRequester.current
    val onBack = LocalNavBack.current
    val navMenuOpen = LocalRailFocused.current
    var searchOpen by remember { mutableStateOf(false) }
    // Back is handled here only when the nav rail is not focused, isVisible is false and the
    // search dialog is closed; in any other case this handler stays disabled and other handlers
    // get the key.
    BackHandler(enabled = !navMenuOpen && !isVisible && !searchOpen) {
        onBack()
    }
    // Focus targets of the four filters: type, catalog, genre and search.
    val filterFocusRequesters = remember { List(4) { FocusRequester() } }
    // Requesters are created lazily by requesterFor and kept across recompositions, so the same
    // grid index always maps to the same requester.
    val itemFocusRequesters = remember { LinkedHashMap<Int, FocusRequester>() }
    // When this is null no picker is open; otherwise its value picks which OptionPickerDialog the
    // when block at the end shows.
    var activeTab by remember { mutableStateOf<DiscoverPicker?>(null) }
    // Set when a poster is opened. While it is true the filter chips cannot take focus and the
    // initial-focus effect does nothing; the isVisible restore effect clears it.
    var filtersLocked by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // getOrPut hands the card modifier and the focus helpers the same requester for an index;
    // requestFocus only works once that card is composed and attached.
    fun requesterFor(index: Int): FocusRequester =
        itemFocusRequesters.getOrPut(index) { FocusRequester() }

    // Returns whether focus moved, so a filter's down key is consumed only when a first item
    // exists and takes focus; runCatching turns a requestFocus failure (for example, a requester
    // not yet attached) into false.
    fun focusFirstItem(): Boolean {
        if (state.items.isEmpty()) {
            return false
        }
        return runCatching { requesterFor(0).requestFocus() }.isSuccess
    }

    // Indices outside the loaded list are ignored; with 14 items, focusItem(14) does nothing.
    fun focusItem(index: Int) {
        if (index >= 0 && index < state.items.size) {
            if (runCatching { requesterFor(index).requestFocus() }.isSuccess) {
                return
            }
            // The item may not be composed yet: scroll to it and retry on the next frame.
            scope.launch {
                // Scroll failures are swallowed. Waiting one frame lets the scrolled-to card
                // compose and attach its requester before the second request.
                runCatching { gridState.scrollToItem(index) }
                withFrameNanos { }
                runCatching { requesterFor(index).requestFocus() }
            }
        }
    }

    // Gives the Type chip first focus, trying at most twice with one frame between attempts,
    // because on the first frame the chip may not be attached yet.
    LaunchedEffect(Unit) {
        if (filtersLocked) {
            return@LaunchedEffect
        }
        repeat(2) {
            if (runCatching { filterFocusRequesters[0].requestFocus() }.isSuccess) {
                return@LaunchedEffect
            }
            withFrameNanos { }
        }
    }

    // Records that isVisible was true, so only a change from true to false restores focus, not a
    // first composition with false.
    var restorePending by remember { mutableStateOf(false) }
    // Updated by each card's onFocusChanged; it starts at 0, so a restore with no focus history
    // aims at the first card.
    var lastFocusedIndex by remember { mutableStateOf(0) }
    // Puts focus back on the last focused title once the screen is uncovered again.
    LaunchedEffect(isVisible) {
        if (isVisible) {
            restorePending = true
            return@LaunchedEffect
        }
        if (!restorePending) {
            return@LaunchedEffect
        }
        restorePending = false
        var focused = false
        // Three attempts, one frame apart; once one succeeds the remaining iterations do nothing.
        // If all three fail, focus falls back to the first item, and with an empty list it stays
        // wherever it was.
        repeat(3) {
            if (!focused) {
                focused = runCatching { requesterFor(lastFocusedIndex).requestFocus() }.isSuccess
                if (!focused) {
                    withFrameNanos { }
                }
            }
        }
        if (!focused) {
            focusFirstItem()
        }
        // The chips are unlocked only after the restore attempt, so they cannot take focus while a
        // card is being refocused.
        filtersLocked = false
    }

    var searchRestorePending by remember { mutableStateOf(false) }
    // Returns focus to the search filter after the search dialog closes.
    LaunchedEffect(searchOpen) {
        if (searchOpen) {
            searchRestorePending = true
            return@LaunchedEffect
        }
        if (!searchRestorePending) {
            return@LaunchedEffect
        }
        searchRestorePending = false
        // Waits 120 ms after the dialog closes before targeting the Search chip, giving the dialog
        // time to leave composition; a failed request is ignored.
        delay(120)
        runCatching { filterFocusRequesters[3].requestFocus() }
    }

    // A change to any of the four selectors restarts this effect, which cancels the previous
    // collection. The pair is (last visible index, loaded count), and distinctUntilChanged means
    // loadMoreIfNeeded runs only when one of them changes; before layout the index is -1.
    LaunchedEffect(state.selectedSource, state.selectedStreamKey, state.selectedGenre, state.filter) {
        runCatching { gridState.scrollToItem(0) }
        snapshotFlow {
            (gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) to state.items.size
        }
            .distinctUntilChanged()
            .collect { (lastVisible, total) ->
                playbackViewModel.loadMoreIfNeeded(lastVisible, total)
            }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(start = 32.dp, top = 18.dp, end = 40.dp, bottom = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvText("Discover", Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // The server total is preferred over the loaded count. With no total, more pages and
            // 40 loaded, the label reads "40+ titles"; a count of 1 reads "1 title"; 0 hides the
            // label.
            val count = state.totalCount ?: state.items.size
            val countText = if (state.totalCount == null && state.hasMore && count > 0) {
                "$count+ titles"
            } else if (count == 1) {
                "1 title"
            } else if (count > 0) {
                "$count titles"
            } else {
                ""
            }
            if (countText.length > 0) {
                TvText(countText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Type is the leftmost chip: it has no left neighbour, so pressing left runs onBack
            // instead of moving focus.
            DiscoverFilter(
                label = "Type",
                value = state.selectedSource.label,
                modifier = Modifier.weight(1f),
                focusRequester = filterFocusRequesters[0],
                canFocus = !filtersLocked,
                leftFocusRequester = null,
                rightFocusRequester = filterFocusRequesters[1],
                onLeftEdge = { onBack() },
                onDown = { focusFirstItem() },
                onClick = { activeTab = DiscoverPicker.TYPE },
            )
            // Uses the current source's name if there is one, a loading text while sources load,
            // and otherwise "Not selected".
            val catalogLabel = state.currentSource?.name
                ?: if (state.loadingSources) "Loading\u2026" else "Not selected"
            DiscoverFilter(
                label = "Catalog",
                value = catalogLabel,
                modifier = Modifier.weight(1f),
                focusRequester = filterFocusRequesters[1],
                canFocus = !filtersLocked,
                leftFocusRequester = filterFocusRequesters[0],
                rightFocusRequester = filterFocusRequesters[2],
                onDown = { focusFirstItem() },
                onClick = { activeTab = DiscoverPicker.CATALOG },
            )
            val genreLabel = state.selectedGenre ?: "Default"
            DiscoverFilter(
                label = "Genre",
                value = genreLabel,
                modifier = Modifier.weight(1f),
                focusRequester = filterFocusRequesters[2],
                canFocus = !filtersLocked,
                leftFocusRequester = filterFocusRequesters[1],
                rightFocusRequester = filterFocusRequesters[3],
                onDown = { focusFirstItem() },
                onClick = { activeTab = DiscoverPicker.GENRE },
            )
            // A blank filter is shown as "All"; any other filter is shown as typed.
            val searchLabel = if (state.filter.isBlank()) "All" else state.filter
            DiscoverFilter(
                label = "Search",
                value = searchLabel,
                modifier = Modifier.weight(1f),
                focusRequester = filterFocusRequesters[3],
                canFocus = !filtersLocked,
                leftFocusRequester = filterFocusRequesters[2],
                rightFocusRequester = null,
                onDown = { focusFirstItem() },
                onClick = { searchOpen = true },
            )
        }
        // The hint appears only for a non-blank query whose results were matched against titles
        // already loaded.
        if (state.isSearchResult && !state.filter.isBlank()) {
            Spacer(Modifier.height(6.dp))
            TvText(
                "Showing matches in loaded titles",
                color = MaterialTheme.colorScheme.outline,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(14.dp))
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // The loading text shows only when nothing is loaded yet. Loaded items are shown even
            // if an error is set; the error screen appears only when the list is empty and an
            // error exists.
            if (state.items.isEmpty() && (state.loading || state.loadingSources)) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    TvText(
                        "Loading titles\u2026",
                        color = MaterialTheme.colorScheme.outline,
                        fontSize = 15.sp,
                    )
                }
            } else if (!state.items.isEmpty() || state.error == null) {
                if (state.items.isEmpty()) {
                    // The first matching case wins: a local search result, then a filter on a
                    // VodCatalogSource, then a filter on any other source, then a VodCatalogSource
                    // with no filter, and finally the generic addon case.
                    val title = if (!state.filter.isBlank()) "No matches" else "No titles here"
                    val message = if (state.isSearchResult) {
                        "This catalog cannot search on its server, so only the titles it already returned were checked. Try another title, clear the search, or pick another catalog."
                    } else if (!state.filter.isBlank() && state.currentSource is VodCatalogSource) {
                        "No title in this playlist matches \"" + state.filter +
                            "\". Try another search, clear it, or change the genre."
                    } else if (!state.filter.isBlank()) {
                        "This catalog returned nothing for \"" + state.filter + "\". Try another search or clear it."
                    } else if (state.currentSource is VodCatalogSource) {
                        "This playlist has no titles for this filter. Add an Xtream playlist with On Demand, or pick another catalog."
                    } else {
                        "This addon returned nothing for this catalog and genre. Try another genre or catalog."
                    }
                    DiscoverMessage(title, message, onRetry = { playbackViewModel.reloadCatalog() })
                } else {
                    // The column count of 6 also appears in the focus logic below (index % 6,
                    // index < 6, index + 6); changing one without the others breaks navigation at
                    // the edges of the grid.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(6),
                        modifier = Modifier.fillMaxSize(),
                        state = gridState,
                        contentPadding = PaddingValues(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(DiscoverGridSpacing),
                        horizontalArrangement = Arrangement.spacedBy(DiscoverGridSpacing),
                    ) {
                        val items = state.items
                        // Stable item keys keep each card's state and position when new pages are
                        // appended.
                        itemsIndexed(items, key = { _, item -> item.key }) { index, item ->
                            AddonPosterCard(
                                item = item.meta,
                                modifier = Modifier
                                    .focusProperties {
                                        // Cards in the first column send left focus to the nav
                                        // rail; index 12, for example, is column 0 of the third
                                        // row.
                                        if (index % 6 == 0) {
                                            left = navFocusRequester
                                        }
                                    }
                                    .onFocusChanged {
                                        if (it.isFocused) {
                                            // Stored so the isVisible effect can return focus to
                                            // this card later.
                                            lastFocusedIndex = index
                                        }
                                    }
                                    .onPreviewKeyEvent { event ->
                                        if (event.type != KeyEventType.KeyDown) {
                                            return@onPreviewKeyEvent false
                                        }
                                        when (event.key) {
                                            // Up from the first row (indices 0 to 5) jumps to the
                                            // Type chip and is consumed even if the request fails;
                                            // from other rows it returns false and normal focus
                                            // search moves up.
                                            Key.DirectionUp -> if (index < 6) {
                                                runCatching { filterFocusRequesters[0].requestFocus() }
                                                true
                                            } else {
                                                false
                                            }
                                            // Down is handled through focusItem so an off-screen
                                            // target is scrolled in first. With 20 items, index 15
                                            // gives 21, which is not below 20, so the key falls
                                            // through to normal handling.
                                            Key.DirectionDown -> if (index + 6 < items.size) {
                                                focusItem(index + 6)
                                                true
                                            } else {
                                                false
                                            }
                                            else -> false
                                        }
                                    },
                                focusRequester = requesterFor(index),
                                enabled = true,
                                onClick = {
                                    filtersLocked = true
                                    onOpenAddon(item)
                                },
                                onLongClick = {
                                    scope.launch { onPlayLive(item) }
                                },
                            )
                        }
                        // Footer cells span a whole row. The loading row wins over the page error,
                        // so the error shows only when no further page is loading.
                        if (state.loadingMore) {
                            item(key = "discover-loading", span = { GridItemSpan(maxLineSpan) }) {
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 10.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    TvText(
                                        "Loading\u2026",
                                        color = MaterialTheme.colorScheme.outline,
                                        fontSize = 13.sp,
                                    )
                                }
                            }
                        } else if (state.loadMoreError != null) {
                            item(key = "discover-page-error", span = { GridItemSpan(maxLineSpan) }) {
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 40.dp)
                                        .padding(vertical = 10.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    TvText(
                                        state.loadMoreError ?: "",
                                        color = MaterialTheme.colorScheme.outline,
                                        fontSize = 13.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                DiscoverMessage(
                    "Could not load this catalog",
                    state.error ?: "",
                    onRetry = { playbackViewModel.reloadCatalog() },
                )
            }
        }
    }

    // The dialogs are composed after the main column. Each picker clears activeTab before calling
    // the view model, so the dialog closes whatever the call does.
    when (activeTab) {
        null -> Unit
        DiscoverPicker.TYPE -> {
            // Every DiscoverType entry becomes an option, using its label as the text.
            val options = DiscoverType.entries.map { PickerOption(it, it.label) }
            OptionPickerDialog(
                "Type",
                options,
                state.selectedSource,
                { type ->
                    activeTab = null
                    playbackViewModel.selectType(type)
                },
                { activeTab = null },
            )
        }
        DiscoverPicker.CATALOG -> {
            // Options are keyed by source key and later resolved back to the source object; a key
            // with no matching source leads to no selectCatalog call.
            val options = state.sources.map { PickerOption(it.key, it.name) }
            OptionPickerDialog(
                "Catalog",
                options,
                state.selectedStreamKey ?: "",
                { key ->
                    activeTab = null
                    state.sources.firstOrNull { it.key == key }?.let { playbackViewModel.selectCatalog(it) }
                },
                { activeTab = null },
            )
        }
        DiscoverPicker.GENRE -> {
            val options = buildList {
                // The null option stands for the default genre and matches a selectedGenre of
                // null.
                add(PickerOption(null, "Default"))
                for (genre in state.genres) {
                    add(PickerOption(genre, genre))
                }
            }
            OptionPickerDialog(
                "Genre",
                options,
                state.selectedGenre,
                { genre ->
                    activeTab = null
                    playbackViewModel.selectGenre(genre)
                },
                { activeTab = null },
            )
        }
    }

    // Closing the dialog by any path flips searchOpen to false, which sets off the effect that
    // refocuses the Search chip.
    if (searchOpen) {
        DiscoverSearchDialog(
            currentQuery = state.filter,
            onDismiss = { searchOpen = false },
            onSearch = { query ->
                searchOpen = false
                playbackViewModel.setFilter(query)
            },
        )
    }
}

/**
 * Draws a focusable chip with a small label, a single value and a dropdown arrow. Left and right
 * movement follows the given requesters, and a key handler covers the row edges and the down key.
 * The click has no ripple; the focused look comes from focusColors.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DiscoverFilter(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester,
    canFocus: Boolean = true,
    leftFocusRequester: FocusRequester?,
    rightFocusRequester: FocusRequester?,
    onLeftEdge: () -> Unit = {},
    onDown: () -> Boolean = { false },
    onClick: () -> Unit,
) {
    // Set by onFocusChanged and used to switch the background, border and text colors.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(4.dp)
    val colors = focusColors(focused, accentColor())
    Column(
        modifier
            .focusRequester(focusRequester)
            .focusProperties {
                // With canFocus false the chip leaves focus traversal; a missing neighbour maps to
                // FocusRequester.Default, meaning normal focus search.
                this.canFocus = canFocus
                left = leftFocusRequester ?: FocusRequester.Default
                right = rightFocusRequester ?: FocusRequester.Default
            }
            .clip(shape)
            .background(colors.background)
            .border(
                if (colors.border == Color.Transparent) 0.dp else 2.dp,
                colors.border,
                shape,
            )
            .onFocusChanged { focused = it.isFocused }
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    return@onKeyEvent false
                }
                when (event.key) {
                    // Without a left neighbour the key leaves the filter row.
                    Key.DirectionLeft -> if (leftFocusRequester == null) {
                        onLeftEdge()
                        true
                    } else {
                        false
                    }
                    // At the last chip, right is consumed so focus cannot leave the row; otherwise
                    // it returns false and the right focus property applies.
                    Key.DirectionRight -> rightFocusRequester == null
                    // Down is consumed only when onDown reports success; with an empty grid
                    // focusFirstItem returns false and normal handling moves focus.
                    Key.DirectionDown -> onDown()
                    else -> false
                }
            }
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        // When focused, the label uses the content color at 72% alpha, so it stays dimmer than the
        // value.
        val labelColor = if (focused) {
            colors.content.copy(alpha = 0.72f)
        } else {
            MaterialTheme.colorScheme.outline
        }
        TvText(label, color = labelColor, fontSize = 11.sp)
        Spacer(Modifier.height(2.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            val valueColor = if (focused) colors.content else MaterialTheme.colorScheme.onSurface
            TvText(
                value,
                Modifier.weight(1f),
                valueColor,
                15.sp,
                FontWeight.SemiBold,
                1,
            )
            Spacer(Modifier.width(8.dp))
            val iconColor = if (focused) colors.content else MaterialTheme.colorScheme.onSurfaceVariant
            Icon(
                Icons.Default.KeyboardArrowDown,
                null,
                Modifier.size(18.dp),
                iconColor,
            )
        }
    }
}

/**
 * Shows a centered info icon, a title, a message of up to three lines and a Retry button that
 * calls onRetry; it serves the empty and error states of the grid area.
 */
@Composable
fun DiscoverMessage(
    title: String,
    message: String,
    onRetry: () -> Unit,
) {
    val retryFocusRequester = remember { FocusRequester() }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Default.Info,
            null,
            Modifier.size(40.dp),
            MaterialTheme.colorScheme.outline,
        )
        Spacer(Modifier.height(12.dp))
        TvText(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // A fixed 520 dp width with centered text keeps long messages in a readable block of at
        // most three lines.
        TvText(
            message,
            Modifier.width(520.dp),
            MaterialTheme.colorScheme.onSurfaceVariant,
            14.sp,
            maxLines = 3,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        TvButton(
            Modifier
                .focusRequester(retryFocusRequester)
                .width(180.dp),
            onClick = onRetry,
        ) {
            TvText("Retry")
        }
    }
}

/**
 * Maps a PosterItem onto PosterCard: the release info becomes a formatted badge only when it is
 * non-blank, and the card shows an image or falls back to the title text.
 */
@Composable
fun AddonPosterCard(
    item: PosterItem,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester,
    enabled: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val releaseLabel = item.releaseInfo
        ?.takeUnless { it.isBlank() }
        ?.let { formatReleaseInfo(it) }
    PosterCard(
        title = item.title,
        subtitle = item.subtitle,
        badge = releaseLabel,
        modifier = modifier,
        focusRequester = focusRequester,
        enabled = enabled,
        onClick = onClick,
        onLongClick = onLongClick,
    ) {
        // The poster wins over the background whenever it is non-null. With no poster and a
        // background URL, the background loads; if the poster is non-null but blank, the title
        // text is shown instead of any image.
        val image = item.poster ?: item.background
        if (image != null && !image.isBlank()) {
            AsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            TvText(
                item.title,
                Modifier.padding(10.dp),
                MaterialTheme.colorScheme.onSurfaceVariant,
                13.sp,
                maxLines = 3,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Edits a local copy of the query that starts from currentQuery; because it is remembered, changes
 * to currentQuery while the dialog is open do not overwrite typing. Submitting the field and
 * pressing Search both pass the current text to onSearch.
 */
@Composable
fun DiscoverSearchDialog(
    currentQuery: String,
    onDismiss: () -> Unit,
    onSearch: (String) -> Unit,
) {
    var query by remember { mutableStateOf(currentQuery) }
    val fieldFocusRequester = remember { FocusRequester() }
    val clearFocusRequester = remember { FocusRequester() }
    val cancelFocusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Waits 80 ms so the dialog content is attached before focus moves into the text field; a
        // failed request is ignored.
        delay(80)
        runCatching { fieldFocusRequester.requestFocus() }
    }
    openTvDialog(
        onDismiss = onDismiss,
        title = "Search titles",
        width = 560.dp,
        footerContent = {},
    ) {
        DialogTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Type a title\u2026",
            focusRequester = fieldFocusRequester,
            downFocusRequester = clearFocusRequester,
            onSubmit = { onSearch(query) },
        )
        Box(Modifier.padding(top = 8.dp)) { settingsDialogActionRow {
            settingsDialogActionButton(
                "Clear",
                {
                    // Clear empties the local text and submits an empty search at once; in
                    // DiscoverScreen that closes the dialog and clears the filter.
                    query = ""
                    onSearch("")
                },
                modifier = Modifier.focusRequester(clearFocusRequester),
            )
            settingsDialogActionButton(
                "Cancel",
                onDismiss,
                modifier = Modifier.focusRequester(cancelFocusRequester),
            )
            // Search is the emphasized action and, unlike Clear and Cancel, has no focus requester
            // of its own.
            settingsDialogActionButton("Search", { onSearch(query) }, emphasize = true)
        } }
    }
}
