/*
 * Renders a VOD catalog as a category rail beside a poster grid whose items load in windows of 60.
 * vodCatalogContent owns the state: the category names from viewModel.fetchList, the selected
 * query, and the loaded window with its offset and total. A LaunchedEffect loads the first page,
 * then feeds the grid's visible range through snapshotFlow into PagedItemCollector, which grows or
 * trims the window. Clicking a category sets the query, which restarts that effect, and resets the
 * grid to the top. Focus moves through FocusRequesters kept per index in maps, created on demand
 * and requested after short delays so the target has been laid out.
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
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * CardWidth also sets the width of the category column, and CardHeight and GridSpacing feed the
 * column count in VodItemGrid.
 */
val CardWidth = 280.dp
val CardHeight = 150.dp
val GridSpacing = 16.dp
val GridPadding = 16.dp

/**
 * Catalog for one VOD section (movies or shows): a category column beside a paged poster grid.
 */
@Composable
fun VodCatalogScreen(
    kind: VodKind,
    onItemSelected: (VodItem) -> Unit,
    onBack: () -> Unit,
    viewModel: PlayerViewModel = viewModel(),
    ) {
    vodCatalogContent(kind, onItemSelected, onBack, viewModel)
}

/**
 * Objects remembered under (query, kind) are replaced when either key changes. A new category
 * therefore starts from empty items, a zero total and loadingPage set to true.
 */
@Composable
fun vodCatalogContent(
    kind: VodKind,
    onItemSelected: (VodItem) -> Unit,
    onBack: () -> Unit,
    viewModel: PlayerViewModel,
) {
    // With Unit as its key, refresh runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refresh()
    }
    // isLoading is the view model's own flag; together with loadingPage it chooses between the
    // loading text and the empty message below.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val version by viewModel.catalogVersion.collectAsStateWithLifecycle()
    val movies = kind == VodKind.MOVIE

    // Refilled from fetchList whenever kind or catalogVersion changes. It is keyed by kind, so
    // switching sections starts from an empty list.
    var cachedItems by remember(kind) { mutableStateOf<List<String>>(emptyList()) }

    LaunchedEffect(kind, version) {
        cachedItems = viewModel.fetchList(kind)
    }
    // The first entry (null) stands for "All".
    val categories = remember(cachedItems) { listOf<String?>(null) + cachedItems }
    val queryState = remember(kind) { mutableStateOf<String?>(null) }
    var query by queryState
    // If a refreshed category list no longer holds the selected category, the query falls back to
    // null, which is All.
    LaunchedEffect(cachedItems) {
        if (query != null && query !in cachedItems) query = null
    }
    // indexOf gives -1 for a query that is not in the list, and coerceAtLeast turns that into 0,
    // the All entry.
    val selectedindex = remember(categories, query) { categories.indexOf(query).coerceAtLeast(0) }
    val currentItems = remember(query, kind) { mutableStateOf<List<VodItem>>(emptyList()) }
    val totalCount = remember(query, kind) { mutableIntStateOf(0) }
    val loadingPage = remember(query, kind) { mutableStateOf(true) }
    val windowOffset = remember(query, kind) { mutableIntStateOf(0) }

    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val onMoveLeft = LocalOnMoveLeft.current
    val contentRequester = LocalContentFocusRequester.current
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    // Category index 0 always resolves to firstCategoryRequester. Other category and poster
    // indices get requesters from these maps on first use, keyed by position.
    val firstCategoryRequester = remember { FocusRequester() }
    val categoryRequesters = remember { mutableMapOf<Int, FocusRequester>() }
    val itemRequesters = remember { mutableMapOf<Int, FocusRequester>() }

    // Restarts on any change of kind, query or catalogVersion, and restarting cancels the previous
    // collection. It resets the window, reads the total and loads items 0 to 59. It then turns
    // each change in the grid's visible range, loaded size or offset into a WindowPage for
    // PagedItemCollector. distinctUntilChanged skips repeated pages, and collect suspends until
    // the next restart.
    LaunchedEffect(kind, query, version) {
        currentItems.value = emptyList()
        windowOffset.intValue = 0
        loadingPage.value = true
        totalCount.intValue = viewModel.countItems(kind, query)
        val firstPage = viewModel.loadPage(kind, query, 0, 60)
        currentItems.value = firstPage
        loadingPage.value = false
        snapshotFlow {
            val visible = gridState.layoutInfo.visibleItemsInfo
            // Built from the first and last visible indices, which are 0 when nothing is laid out,
            // together with the loaded size and the window offset.
            WindowPage(
                visible.firstOrNull()?.index ?: 0,
                visible.lastOrNull()?.index ?: 0,
                currentItems.value.size,
                windowOffset.intValue,
            )
        }
            .distinctUntilChanged()
            .collect(PagedItemCollector(viewModel, kind, queryState, currentItems, windowOffset, totalCount, loadingPage))
    }

    // Gives the rail 150 ms to compose before focusing the first category. runCatching swallows
    // the exception that requestFocus throws when the requester is not yet attached.
    LaunchedEffect(Unit) {
        delay(150)
        runCatching {
            firstCategoryRequester.requestFocus()
        }
    }

    // While the side rail has focus, Back is left to its handlers.
    val backEnabled = !LocalRailFocused.current
    BackHandler(enabled = backEnabled) {
        onBack()
    }

    Row(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(CardWidth)
                .padding(start = GridPadding, top = 14.dp, end = 8.dp, bottom = 14.dp)
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown) {
                        val key = event.key
                        // Up and Down are consumed whether or not moveFocus succeeds. The wrap
                        // scrolls before focusing because the far end of the lazy list may not be
                        // composed yet.
                        if (key == Key.DirectionUp || key == Key.DirectionDown) {
                            val direction = if (event.key == Key.DirectionUp) FocusDirection.Up else FocusDirection.Down
                            // At either end of the list, wrap around to the other end.
                            if (!focusManager.moveFocus(direction)) {
                                val lastIndex = categories.lastIndex
                                if (lastIndex >= 0) {
                                    launchScrollToItem(
                                        categories,
                                        scope,
                                        listState,
                                        firstCategoryRequester,
                                        categoryRequesters,
                                        if (direction == FocusDirection.Up) lastIndex else 0,
                                    )
                                }
                            }
                            true
                        } else if (key == Key.DirectionRight) {
                            // Right skips default focus search: it scrolls the grid to the top and
                            // focuses the first poster.
                            scheduleScrollReset(scope, gridState, itemRequesters)
                            true
                        } else if (key == Key.DirectionLeft) {
                            // Left goes to the LocalOnMoveLeft callback instead of default focus
                            // search.
                            onMoveLeft()
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                }
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                LazyCategoryList(
                    categories,
                    contentRequester,
                    queryState,
                    scope,
                    gridState,
                    itemRequesters,
                    firstCategoryRequester,
                    categoryRequesters,
                )
            }
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(top = 18.dp, end = 40.dp, bottom = 8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LiveText(if (movies) "Movies" else "Shows", Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // The singular is used only for exactly 1: a total of 0 shows "0 titles", and 1
                // shows "1 title".
                LiveText(
                    "${totalCount.intValue} ${if (totalCount.intValue == 1) "title" else "titles"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
            }

            when {
                // Order matters. An empty window shows the loading text while either the view
                // model or the page load is busy, and shows the empty message only once both have
                // finished.
                currentItems.value.isEmpty() && (isLoading || loadingPage.value) -> {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        LiveText(
                            if (movies) "Loading movies\u2026" else "Loading shows\u2026",
                            color = MaterialTheme.colorScheme.outline,
                            fontSize = 15.sp,
                        )
                    }
                }

                currentItems.value.isEmpty() -> {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            LiveText(
                                if (movies) "No movies found" else "No shows found",
                                fontSize = 20.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(8.dp))
                            LiveText(
                                "Add an Xtream playlist with On Demand, or an M3U that includes movies.",
                                Modifier.widthIn(max = 460.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 14.sp,
                                maxLines = 2,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }

                else -> {
                    // BoxWithConstraints supplies the maxWidth from which VodItemGrid derives its
                    // column count.
                    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                        VodItemGrid(
                            gridState,
                            currentItems,
                            itemRequesters,
                            categories,
                            scope,
                            listState,
                            categoryRequesters,
                            selectedindex,
                            onItemSelected,
                            firstCategoryRequester,
                        )
                    }
                }
            }
        }
    }
}
/**
 * Chip for one category. Null means All and is selected while the query is null. The chip at index
 * 0 also carries contentRequester, so requesting that requester focuses the first chip.
 */
@Composable
private fun CategoryItemRow(
    category: String?,
    index: Int,
    contentRequester: FocusRequester,
    queryState: MutableState<String?>,
    scope: CoroutineScope,
    gridState: LazyGridState,
    itemRequesters: MutableMap<Int, FocusRequester>,
    firstCategoryRequester: FocusRequester,
    categoryRequesters: MutableMap<Int, FocusRequester>,
) {
    val label = category ?: "All"
    val selected = category == queryState.value
    val modifier = Modifier
        .focusRequester(getOrCreateItemState(firstCategoryRequester, categoryRequesters, index))
        .then(if (index == 0) Modifier.focusRequester(contentRequester) else Modifier)
    CategoryChip(
        text = label,
        isSelected = selected,
        modifier = modifier,
        onClick = { selectCategoryAndReset(category, queryState, scope, gridState, itemRequesters) },
    )
}

/**
 * Items are keyed by position rather than by name, so index i always pairs with the requester that
 * getOrCreateItemState returns for i.
 */
private fun LazyListScope.LazyCategoryList(
        categories: List<String?>,
        contentRequester: FocusRequester,
        queryState: MutableState<String?>,
        scope: CoroutineScope,
        gridState: LazyGridState,
        itemRequesters: MutableMap<Int, FocusRequester>,
        firstCategoryRequester: FocusRequester,
        categoryRequesters: MutableMap<Int, FocusRequester>,){
    categories.forEachIndexed { i, category ->
        item(key = i) {
            CategoryItemRow(
                category,
                i,
                contentRequester,
                queryState,
                scope,
                gridState,
                itemRequesters,
                firstCategoryRequester,
                categoryRequesters,
            )
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.VodItemGrid(
    gridState: LazyGridState,
    currentItems: MutableState<List<VodItem>>,
    itemRequesters: MutableMap<Int, FocusRequester>,
    categories: List<String?>,
    scope: CoroutineScope,
    listState: LazyListState,
    categoryRequesters: MutableMap<Int, FocusRequester>,
    selectedindex: Int,
    onItemSelected: (VodItem) -> Unit,
    firstCategoryRequester: FocusRequester,
) {
    // Column count is (maxWidth + GridSpacing) / (CardHeight + GridSpacing), truncated and at
    // least 1. With a maxWidth of 800.dp that is 816 / 166 = 4.9, so 4 columns.
    val columns = ((maxWidth + GridSpacing) / (CardHeight + GridSpacing)).toInt().coerceAtLeast(1)

    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(GridSpacing),
    ) {
        buildGridItems(
            currentItems,
            columns,
            categories,
            scope,
            listState,
            categoryRequesters,
            selectedindex,
            onItemSelected,
            itemRequesters,
            firstCategoryRequester,
        )
    }
}

/**
 * Posters are keyed by item.id, which must be unique within the window because lazy grid keys must
 * be unique. Focus requesters are keyed by position in the window, so after a trim index 0 belongs
 * to a different item.
 */
private fun LazyGridScope.buildGridItems(
        currentItems: MutableState<List<VodItem>>,
        columns: Int,
        categories: List<String?>,
        scope: CoroutineScope,
        listState: LazyListState,
        categoryRequesters: MutableMap<Int, FocusRequester>,
        selectedindex: Int,
        onItemSelected: (VodItem) -> Unit,
        itemRequesters: MutableMap<Int, FocusRequester>,
        firstCategoryRequester: FocusRequester,
    ){
    val list1 = currentItems.value
    itemsIndexed(list1, key = { _, item -> item.id }) { index, item ->
        val scrollToCategory = remember(categories, scope, listState, categoryRequesters, selectedindex) {
            ScrollToItemAction(selectedindex, categories, scope, listState, firstCategoryRequester, categoryRequesters)
        }
        val onClick = remember(onItemSelected, item) { RowClickAction(onItemSelected, item) }
        // The fourth argument is true for cards in the first column (index % columns == 0), for
        // example 0, 4 and 8 with 4 columns.
        PosterCard(
            item,
            Modifier.fillMaxWidth(),
            getOrCreateStateFor(itemRequesters, index),
            index % columns == 0,
            scrollToCategory,
            onClick,
        )
    }
}

/**
 * Colours come from focusColors, given the current focus flag and the background and text colours
 * chosen by selection.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CategoryChip(
    text: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Focus state drives focusColors and LiveText, replacing the ripple, which indication = null
    // turns off.
    var hasFocus by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(4.dp)
    val checked = hasFocus
    val bg = if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent
    val textColor = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    val colors = focusColors(checked, bg, textColor)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(42.dp)
            .clip(shape)
            .background(colors.background)
            .border(if (colors.border != Color.Transparent) 2.dp else 0.dp, colors.border, shape)
            .onFocusChanged { hasFocus = it.isFocused }
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(start = 14.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LiveText(text, Modifier.weight(1f), color = colors.content, fontSize = 15.sp, checked = hasFocus)
    }
}

/**
 * Scrolls the grid to its first item, then waits 60 ms so that item can compose and attach its
 * requester, then focuses it. Each step is wrapped in runCatching, so a failed scroll or an
 * unattached requester is dropped silently.
 */
fun scheduleScrollReset(scope: CoroutineScope, gridState: LazyGridState, itemRequesters: MutableMap<Int, FocusRequester>) {
    scope.launch {
        runCatching {
            gridState.scrollToItem(0)
        }
        delay(60)
        runCatching {
            getOrCreateStateFor(itemRequesters, 0).requestFocus()
        }
    }
}

/**
 * Scrolls the category list to index, clamped into range (for example, 7 with five categories
 * becomes 4), and after 50 ms focuses that row's requester. Does nothing when the list is empty.
 */
fun launchScrollToItem(
    categories: List<String?>,
    scope: CoroutineScope,
    listState: LazyListState,
    firstRequester: FocusRequester,
    requesters: MutableMap<Int, FocusRequester>,
    index: Int,
) {
    if (categories.isEmpty()) return

    val target = index.coerceIn(0, categories.lastIndex)
    scope.launch {
        runCatching {
            listState.scrollToItem(target)
        }
        delay(50)
        runCatching {
            getOrCreateItemState(firstRequester, requesters, target).requestFocus()
        }
    }
}

/**
 * Index 0 maps to the shared first requester, so the first chip in the rail and
 * firstCategoryRequester are one object. Other indices get a requester created on first use and
 * reused afterwards.
 */
fun getOrCreateItemState(first: FocusRequester, map: MutableMap<Int, FocusRequester>, index: Int): FocusRequester {
    if (index == 0) return first
    return map.getOrPut(index) { FocusRequester() }
}

/**
 * Same lazy lookup for poster requesters, with no special case for index 0.
 */
fun getOrCreateStateFor(map: MutableMap<Int, FocusRequester>, index: Int): FocusRequester = map.getOrPut(index) { FocusRequester() }

/**
 * Setting the query restarts the loading effect in vodCatalogContent and renews its remembered
 * window states. The grid is then reset to its first poster.
 */
private fun selectCategoryAndReset(
    category: String?,
    queryState: MutableState<String?>,
    scope: CoroutineScope,
    gridState: LazyGridState,
    itemRequesters: MutableMap<Int, FocusRequester>,
) {
    queryState.value = category
    scheduleScrollReset(scope, gridState, itemRequesters)
}
