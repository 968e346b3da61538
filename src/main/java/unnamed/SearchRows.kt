/*
 * Renders search results as up to four titled, horizontally scrolling rows (live channels,
 * programs, movies, series) inside one vertically scrolling column, and routes D-pad Up, Down and
 * Back between them. SearchResultRows builds two section lists from the results and keeps one
 * FocusRequester, BringIntoViewRequester and LazyListState per section in remembered maps. It
 * hands those maps to every tile's key handler. The first tile of each row carries its section's
 * FocusRequester, so focusing a section means focusing that tile. prefetchRows uses the same maps
 * to bring a section forward, reset its row to the start and retry focus over several frames.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package unnamed

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gap between neighbouring tiles inside every row.
 */
private val defaultSpacing = 12.dp
/**
 * Used as the corner radius of each card's RoundedCornerShape; nothing in this file uses it as a
 * width.
 */
private val guideColumnWidth = 6.dp

/**
 * CornerRadius is used as the width of a live channel tile and as the side of its square logo box;
 * the logo itself is drawn 16.dp smaller, at 80.dp.
 */
private val CornerRadius = 96.dp
/**
 * Movie and series cards have a 213 by 120 image area above their text lines.
 */
private val TitleCardWidth = 213.dp
private val TitleCardHeight = 120.dp
/**
 * Program cards have a fixed 107 by 160 size, with their text laid over the image.
 */
private val ProgramCardWidth = 107.dp
private val ProgramCardHeight = 160.dp

/**
 * Sections appear in a fixed order: Live TV, Programs, Movies, Series. Each click callback
 * receives the tapped item, and isEnabled is passed to program cards as use24Hour.
 */
@Composable
fun SearchResultRows(
    liveItems: LiveSection,
    vodResults: IptvSearchUiState,
    isEnabled: Boolean,
    searchQuery: String,
    onChannelClick: (LiveSearchItem) -> Unit,
    onProgramClick: (LiveSearchItem) -> Unit,
    onTitleClick: (MovieItem) -> Unit,
    onNavigateUp: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sections that can take focus
    val availableSections = buildList {
        // Only sections with items can receive focus, and indexes into this list drive Up/Down
        // navigation, so a section that is still loading with no items is skipped. Example:
        // channels and series present, programs empty, movies loading with none yet gives [LIVE,
        // SERIES].
        if (liveItems.channels.isNotEmpty()) add(Section.LIVE)
        if (liveItems.programs.isNotEmpty()) add(Section.PROGRAMS)
        if (vodResults.movies.isNotEmpty()) add(Section.MOVIES)
        if (vodResults.series.isNotEmpty()) add(Section.SERIES)
    }

    // Sections that are shown, including ones still loading
    val visibleSections = buildList {
        // Movies stay visible while vodResults.loading and series while vodResults.searching, so
        // their headers can show the Searching… label before any items arrive; with the example
        // above this list is [LIVE, MOVIES, SERIES].
        if (liveItems.channels.isNotEmpty()) {
            add(Section.LIVE)
        }
        if (liveItems.programs.isNotEmpty()) {
            add(Section.PROGRAMS)
        }
        if (vodResults.movies.isNotEmpty() || vodResults.loading) {
            add(Section.MOVIES)
        }
        if (vodResults.series.isNotEmpty() || vodResults.searching) {
            add(Section.SERIES)
        }
    }

    // These maps are filled lazily by the section* helpers below and survive recomposition because
    // they are remembered. They are plain maps, not Compose state, so adding an entry never
    // triggers recomposition, and nothing removes entries for sections that disappear.
    val focusRequesters = remember { LinkedHashMap<Section, FocusRequester>() }
    // Scope for the coroutines launched by navigation; rememberCoroutineScope cancels it when this
    // composable leaves composition.
    val scope = rememberCoroutineScope()
    val bringIntoViewRequesters = remember { LinkedHashMap<Section, BringIntoViewRequester>() }
    val listStates = remember { LinkedHashMap<Section, LazyListState>() }

    // verticalScroll is what lets the bringIntoViewRequester on each section scroll this column to
    // reveal that section.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        if (Section.LIVE in visibleSections) {
            // The section is shown according to visibleSections, but its index comes from
            // availableSections; index 0 means Up leaves the results through onNavigateUp.
            val sectionIndex = availableSections.indexOf(Section.LIVE)
            SearchSection(
                title = "Live TV",
                modifier = Modifier.bringIntoViewRequester(
                    sectionBringIntoViewRequester(bringIntoViewRequesters, Section.LIVE),
                ),
            ) {
                // The row's LazyListState lives in listStates so prefetchRows can scroll it back
                // to item 0; the 24.dp end padding leaves room after the last tile.
                LazyRow(
                    state = sectionListState(listStates, Section.LIVE),
                    contentPadding = PaddingValues(end = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(defaultSpacing),
                ) {
                    // Tiles are keyed by channel id, so scroll position and per-tile state follow
                    // the channel when the list changes.
                    itemsIndexed(
                        items = liveItems.channels,
                        key = { index, item -> liveItemKey(index, item) },
                    ) { index, item ->
                        LiveChannelTile(
                            item = item,
                            searchQuery = searchQuery,
                            modifier = Modifier
                                .then(
                                    if (index == 0) {
                                        // Only the first tile carries the section's
                                        // FocusRequester, so requesting focus on the section lands
                                        // here. That tile must be composed, which is why
                                        // prefetchRows scrolls the row to item 0 first.
                                        Modifier.focusRequester(sectionFocusRequester(focusRequesters, Section.LIVE))
                                    } else {
                                        Modifier
                                    },
                                )
                                .searchRowsKeyHandler(
                                    onUp = if (sectionIndex > 0) {
                                        StepDown(sectionIndex, availableSections, scope, bringIntoViewRequesters, listStates, focusRequesters)
                                    } else {
                                        // There is no section above, so Up from the first section
                                        // goes to whatever sits above the results.
                                        onNavigateUp
                                    },
                                    onDown = StepAhead(sectionIndex, availableSections, scope, bringIntoViewRequesters, listStates, focusRequesters),
                                    onBack = onBack,
                                ),
                            onClick = { onChannelClick(item) },
                        )
                    }
                }
            }
        }
        // Same layout and key handling as Live TV, except that program tiles pass onBack = null,
        // so Back on them is not consumed by this handler.
        if (Section.PROGRAMS in visibleSections) {
            val sectionIndex = availableSections.indexOf(Section.PROGRAMS)
            SearchSection(
                title = "Programs",
                modifier = Modifier.bringIntoViewRequester(
                    sectionBringIntoViewRequester(bringIntoViewRequesters, Section.PROGRAMS),
                ),
            ) {
                LazyRow(
                    state = sectionListState(listStates, Section.PROGRAMS),
                    contentPadding = PaddingValues(end = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(defaultSpacing),
                ) {
                    // Program keys join channel id and start time. Example: channel 42 with
                    // startMs 1000 gives "42:1000", and a missing program gives "42:null".
                    itemsIndexed(
                        items = liveItems.programs,
                        key = { index, item -> programItemKey(index, item) },
                    ) { index, item ->
                        ProgramCard(
                            item = item,
                            searchQuery = searchQuery,
                            use24Hour = isEnabled,
                            modifier = Modifier
                                .then(
                                    if (index == 0) {
                                        Modifier.focusRequester(sectionFocusRequester(focusRequesters, Section.PROGRAMS))
                                    } else {
                                        Modifier
                                    },
                                )
                                .searchRowsKeyHandler(
                                    onUp = if (sectionIndex > 0) {
                                        StepDown(sectionIndex, availableSections, scope, bringIntoViewRequesters, listStates, focusRequesters)
                                    } else {
                                        onNavigateUp
                                    },
                                    onDown = StepAhead(sectionIndex, availableSections, scope, bringIntoViewRequesters, listStates, focusRequesters),
                                    onBack = null,
                                ),
                            onClick = { onProgramClick(item) },
                        )
                    }
                }
            }
        }
        // This section is shown while loading even when empty, but its row, and with it every tile
        // that reads sectionIndex, is composed only once movies exist. As a result, the -1 that
        // indexOf returns for an empty section is never used.
        if (Section.MOVIES in visibleSections) {
            val sectionIndex = availableSections.indexOf(Section.MOVIES)
            SearchSection(
                title = "Movies",
                isLoading = vodResults.loading,
                modifier = Modifier.bringIntoViewRequester(
                    sectionBringIntoViewRequester(bringIntoViewRequesters, Section.MOVIES),
                ),
            ) {
                // While no movies have arrived, only the header with its Searching… label is
                // drawn.
                if (vodResults.movies.isNotEmpty()) {
                    LazyRow(
                        state = sectionListState(listStates, Section.MOVIES),
                        contentPadding = PaddingValues(end = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(defaultSpacing),
                    ) {
                        // Movie tiles are added by the LazyListScope extension below, which gets
                        // the same navigation inputs as the other rows.
                        addMovieItems(
                            vodResults = vodResults,
                            sectionIndex = sectionIndex,
                            onNavigateUp = onNavigateUp,
                            sections = availableSections,
                            scope = scope,
                            bringIntoViewRequesters = bringIntoViewRequesters,
                            listStates = listStates,
                            focusRequesters = focusRequesters,
                            onBack = onBack,
                            onTitleClick = onTitleClick,
                        )
                    }
                }
            }
        }
        // Series visibility and the header's loading label both follow vodResults.searching, while
        // the Movies section follows vodResults.loading.
        if (Section.SERIES in visibleSections) {
            val sectionIndex = availableSections.indexOf(Section.SERIES)
            SearchSection(
                title = "Series",
                isLoading = vodResults.searching,
                modifier = Modifier.bringIntoViewRequester(
                    sectionBringIntoViewRequester(bringIntoViewRequesters, Section.SERIES),
                ),
            ) {
                if (vodResults.series.isNotEmpty()) {
                    LazyRow(
                        state = sectionListState(listStates, Section.SERIES),
                        contentPadding = PaddingValues(end = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(defaultSpacing),
                    ) {
                        // Series tiles are keyed by item.key, like movies; Back is not consumed
                        // here either, because onBack is null.
                        itemsIndexed(
                            items = vodResults.series,
                            key = { index, item -> seriesItemKey(index, item) },
                        ) { index, item ->
                            TitleCard(
                                item = item,
                                kind = VodKind.SERIES,
                                modifier = Modifier
                                    .then(
                                        if (index == 0) {
                                            Modifier.focusRequester(sectionFocusRequester(focusRequesters, Section.SERIES))
                                        } else {
                                            Modifier
                                        },
                                    )
                                    .searchRowsKeyHandler(
                                        onUp = if (sectionIndex > 0) {
                                            StepDown(sectionIndex, availableSections, scope, bringIntoViewRequesters, listStates, focusRequesters)
                                        } else {
                                            onNavigateUp
                                        },
                                        onDown = StepAhead(sectionIndex, availableSections, scope, bringIntoViewRequesters, listStates, focusRequesters),
                                        onBack = null,
                                    ),
                                onClick = { onTitleClick(item) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * getOrPut returns the section's stored requester or creates and stores one on first use, so the
 * section's modifier and later navigation share one instance.
 */
internal fun sectionBringIntoViewRequester(
    map: MutableMap<Section, BringIntoViewRequester>,
    section: Section,
): BringIntoViewRequester {
    return map.getOrPut(section) { BringIntoViewRequester() }
}

private fun sectionFocusRequester(
    map: MutableMap<Section, FocusRequester>,
    section: Section,
): FocusRequester {
    // Same lazy per-section lookup, used both for the first tile's focusRequester and for
    // prefetchRows.
    return map.getOrPut(section) { FocusRequester() }
}

private fun sectionListState(
    map: MutableMap<Section, LazyListState>,
    section: Section,
): LazyListState {
    // A LazyListState created here outlives recompositions only because the map holding it is
    // remembered by SearchResultRows.
    return map.getOrPut(section) { LazyListState() }
}

/**
 * Stacks a bold title, an optional Searching… label beside it while isLoading, an 8.dp gap and
 * then the row content. The caller's modifier carries the bringIntoViewRequester, so
 * bring-into-view targets the whole section, title included.
 */
@Composable
private fun SearchSection(
    title: String,
    isLoading: Boolean = false,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LiveText(text = title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (isLoading) {
                Spacer(Modifier.width(10.dp))
                LiveText(
                    text = "Searching…",
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = 13.sp,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/**
 * Movie or series card with an image area (backdrop, blurred poster or icon) above the name and a
 * one-line subtitle. Colors switch to primary and onPrimary while focused, since clickable is
 * given no indication.
 */
@Composable
private fun TitleCard(
    item: MovieItem,
    kind: VodKind,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Set by onFocusChanged below; it drives every focus-dependent color and the tint overlay.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(guideColumnWidth)
    val colors = MaterialTheme.colorScheme
    val containerColor = if (isFocused) colors.primary else colors.surfaceVariant
    val titleColor = if (isFocused) colors.onPrimary else colors.onSurface
    val subtitleColor = if (isFocused) colors.onPrimary.copy(alpha = 0.78f) else colors.onSurfaceVariant

    val year = item.year
    val rating = item.rating
    // Rebuilt only when year or rating change, with blank values dropped. Example: year "2019" and
    // rating "7.4" give "2019  ·  ★ 7.4", a blank year gives "★ 7.4", and both missing give an
    // empty string, which hides the subtitle line.
    val subtitle = remember(year, rating) {
        listOfNotNull(
            year?.takeIf { it.isNotBlank() },
            rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
        ).joinToString("  ·  ")
    }

    // clip comes before background so the fill follows the rounded shape. onFocusChanged sits
    // ahead of clickable so it observes the focus target that clickable adds. The caller's
    // focusRequester and key handler, carried in modifier, come first of all.
    Column(
        modifier = modifier
            .width(TitleCardWidth)
            .clip(shape)
            .background(containerColor)
            .onFocusChanged { isFocused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
    ) {
        Box(
            modifier = Modifier
                .width(TitleCardWidth)
                .height(TitleCardHeight)
                .background(placeholderColor()),
            contentAlignment = Alignment.Center,
        ) {
            // A non-blank backdrop wins; otherwise a non-blank poster is used; blank strings count
            // as missing.
            val backdropUrl = item.backdropUrl?.takeIf { it.isNotBlank() }
            val imageUrl = backdropUrl ?: item.posterUrl?.takeIf { it.isNotBlank() }
            if (imageUrl != null) {
                // A backdrop fills the whole image area, cropped.
                if (backdropUrl != null) {
                    AsyncImage(
                        model = backdropUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Poster shown over a blurred, darkened copy of itself
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .blur(18.dp),
                        contentScale = ContentScale.Crop,
                    )
                    // Dims the blurred layer with 35% black so the sharp poster drawn on top
                    // stands out.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.35f)),
                    )
                    // Fit keeps the whole poster visible inside a 6.dp inset over the blurred
                    // background.
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(6.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            } else {
                // With no image at all, VodKind.MOVIE shows the Movie icon and any other kind
                // shows the Tv icon.
                Icon(
                    imageVector = if (kind == VodKind.MOVIE) Icons.Default.Movie else Icons.Default.Tv,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = colors.outline,
                )
            }
            // A light primary tint is drawn last in the box, so it covers every image layer while
            // the card is focused.
            if (isFocused) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(colors.primary.copy(alpha = 0.14f)),
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 7.dp, vertical = 6.dp),
        ) {
            LiveText(
                text = item.name,
                modifier = Modifier.fillMaxWidth(),
                color = titleColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                checked = isFocused,
            )
            if (subtitle.isNotEmpty()) {
                Spacer(Modifier.height(1.dp))
                LiveText(
                    text = subtitle,
                    modifier = Modifier.fillMaxWidth(),
                    color = subtitleColor,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Tile for a live channel: a square logo box above a centered name of up to two lines, with the
 * same focus coloring and modifier order as TitleCard.
 */
@Composable
private fun LiveChannelTile(
    item: LiveSearchItem,
    searchQuery: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(guideColumnWidth)
    val colors = MaterialTheme.colorScheme
    val containerColor = if (isFocused) colors.primary else colors.surfaceVariant
    val titleColor = if (isFocused) colors.onPrimary else colors.onSurface

    Column(
        modifier = modifier
            .width(CornerRadius)
            .clip(shape)
            .background(containerColor)
            .onFocusChanged { isFocused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(CornerRadius)
                .background(placeholderColor()),
            contentAlignment = Alignment.Center,
        ) {
            // The logo is sized CornerRadius - 16.dp, which is 80.dp, leaving an 8.dp margin on
            // each side of the 96.dp box.
            ChannelLogo(
                item.channel.logo,
                CornerRadius - 16.dp,
                alpha = 1f,
            )
        }
        Spacer(Modifier.height(4.dp))
        LiveText(
            text = item.channel.name,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            color = titleColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            textAlign = TextAlign.Center,
            checked = isFocused,
        )
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * Fixed-size card with the channel logo or an icon as its background, then a bottom gradient, with
 * the program title, channel name and timing laid over it.
 */
@Composable
private fun ProgramCard(
    item: LiveSearchItem,
    searchQuery: String,
    use24Hour: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(guideColumnWidth)
    val colors = MaterialTheme.colorScheme
    val containerColor = if (isFocused) colors.primary else colors.surfaceVariant

    val program = item.program
    // Read once per composition, so the live status and the time-left text change only when the
    // card recomposes.
    val now = System.currentTimeMillis()
    // Start is inclusive and end exclusive. Example: for a program running from 1000 to 2000 ms,
    // now = 1000 is live and now = 2000 is not. A null program is never live.
    val isLive = program != null && now >= program.startMs && now < program.endMs
    // The guide keeps no programme images.
    val imageUrl: String? = null
    val logoUrl = item.channel.logo

    Box(
        modifier = modifier
            .width(ProgramCardWidth)
            .height(ProgramCardHeight)
            .clip(shape)
            .background(containerColor)
            .onFocusChanged { isFocused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
    ) {
        if (imageUrl != null) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (!logoUrl.isNullOrBlank()) {
            // A non-blank channel logo is fitted inside a 14.dp inset; otherwise a centered LiveTv
            // icon stands in.
            AsyncImage(
                model = logoUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(14.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            Icon(
                imageVector = Icons.Default.LiveTv,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(36.dp),
                tint = colors.outline,
            )
        }
        // Box children draw in order: image, focus tint, gradient, then text. The gradient stays
        // clear over the top 42% and ramps to 92% black at the bottom, so the text always sits on
        // a dark area.
        if (isFocused) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(colors.primary.copy(alpha = 0.18f)),
            )
        }
        // Darkens the lower part so the text stays readable
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.42f to Color.Transparent,
                        1f to Color.Black.copy(alpha = 0.92f),
                    ),
                ),
        )
        // The text stack is pinned to the bottom-left corner, over the darkest part of the
        // gradient.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = 7.dp, vertical = 7.dp),
        ) {
            // A missing or blank title skips both the title and its spacer, so the channel name
            // comes first.
            val title = program?.title?.takeIf { it.isNotBlank() }
            if (title != null) {
                LiveText(
                    text = title,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                )
                Spacer(Modifier.height(2.dp))
            }
            LiveText(
                text = item.channel.name,
                color = Color.White.copy(alpha = 0.86f),
                fontSize = 10.sp,
                maxLines = 1,
            )
            Spacer(Modifier.height(2.dp))
            if (program != null) {
                // A live program shows its start–end range; any other program shows its start via
                // formatTimeWithDay, with the same now as reference.
                val timeText = if (isLive) {
                    formatTimeRange(program.startMs, program.endMs, use24Hour)
                } else {
                    formatTimeWithDay(program.startMs, now, use24Hour)
                }
                LiveText(
                    text = timeText,
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 10.sp,
                    maxLines = 1,
                )
                // Remaining time appears only for live programs and is computed from endMs and the
                // same now.
                if (isLive) {
                    Spacer(Modifier.height(1.dp))
                    LiveText(
                        text = formatTimeLeft(program.endMs, now),
                        color = Color(0xFFB9F6CA),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            } else {
                // Shown when the search item has no program attached.
                LiveText(
                    text = "No program information",
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 10.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Joins the two formatClock strings with an en dash; in 12-hour mode a trailing suffix shared by
 * both times is written only once.
 */
private fun formatTimeRange(startMillis: Long, endMillis: Long, use24Hour: Boolean): String {
    val startText = formatClock(startMillis, use24Hour)
    val endText = formatClock(endMillis, use24Hour)
    if (!use24Hour) {
        // Drop the AM/PM suffix from the start time when the end time repeats it
        val amPm = endText.substringAfterLast(' ', "")
        if (amPm.isNotEmpty() && startText.endsWith(" $amPm")) {
            return startText.removeSuffix(" $amPm") + " – " + endText
        }
    }
    return "$startText – $endText"
}

/**
 * Only KeyDown events act, so each press fires once and the matching KeyUp passes through. Up and
 * Down are always consumed, so the default focus search does not move focus as well. Every other
 * key, including Left, Right and select, returns false and is left to the row's own focus handling
 * and to clickable.
 */
private fun Modifier.searchRowsKeyHandler(
    onUp: () -> Unit,
    onDown: () -> Unit,
    onBack: (() -> Unit)?,
): Modifier {
    return onKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) {
            return@onKeyEvent false
        }
        when (event.key) {
            Key.DirectionUp -> {
                onUp()
                true
            }
            Key.DirectionDown -> {
                onDown()
                true
            }
            // With onBack null, Back returns false and the event continues to outer handlers.
            Key.Back -> {
                if (onBack != null) {
                    onBack()
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
}

/**
 * Adds movie tiles to a LazyRow in the same way as the live and series rows. The first tile holds
 * the MOVIES FocusRequester, and Up goes to onNavigateUp when this is the first focusable section.
 * Clicks go through MovieCallback, built from onTitleClick and the item.
 */
private fun LazyListScope.addMovieItems(
    vodResults: IptvSearchUiState,
    sectionIndex: Int,
    onNavigateUp: () -> Unit,
    sections: List<Section>,
    scope: CoroutineScope,
    bringIntoViewRequesters: MutableMap<Section, BringIntoViewRequester>,
    listStates: MutableMap<Section, LazyListState>,
    focusRequesters: MutableMap<Section, FocusRequester>,
    onBack: () -> Unit,
    onTitleClick: (MovieItem) -> Unit,
) {
    val movies = vodResults.movies
    itemsIndexed(
        items = movies,
        key = { index, item -> movieItemKey(index, item) },
    ) { index, item ->
        TitleCard(
            item = item,
            kind = VodKind.MOVIE,
            modifier = Modifier
                .then(
                    if (index == 0) {
                        Modifier.focusRequester(sectionFocusRequester(focusRequesters, Section.MOVIES))
                    } else {
                        Modifier
                    },
                )
                .searchRowsKeyHandler(
                    onUp = if (sectionIndex > 0) {
                        StepDown(sectionIndex, sections, scope, bringIntoViewRequesters, listStates, focusRequesters)
                    } else {
                        onNavigateUp
                    },
                    onDown = StepAhead(sectionIndex, sections, scope, bringIntoViewRequesters, listStates, focusRequesters),
                    onBack = onBack,
                ),
            onClick = MovieCallback(onTitleClick, item),
        )
    }
}

/**
 * Movie and series tiles are keyed by item.key, and LazyRow requires keys to be unique within a
 * row.
 */
private fun movieItemKey(index: Int, item: MovieItem): Any {
    return item.key
}

private fun seriesItemKey(index: Int, item: MovieItem): Any {
    return item.key
}

/**
 * The index parameter is not read; the key depends only on channel id and program start.
 */
private fun programItemKey(index: Int, item: LiveSearchItem): Any {
    return "${item.channel.id}:${item.program?.startMs}"
}

/**
 * Live rows are keyed by channel id alone.
 */
private fun liveItemKey(index: Int, item: LiveSearchItem): Any {
    return item.channel.id
}

// Scrolls the section at [index] into view and moves focus to it; false when there is no such section.
internal fun prefetchRows(
    sections: List<Section>,
    scope: CoroutineScope,
    bringIntoViewRequesters: MutableMap<Section, BringIntoViewRequester>,
    listStates: MutableMap<Section, LazyListState>,
    focusRequesters: MutableMap<Section, FocusRequester>,
    index: Int,
): Boolean {
    // An out-of-range index, such as -1 from indexOf or one past the last section, returns false
    // without launching anything. Otherwise true comes back right after the launch, before focus
    // has actually moved.
    if (index < 0 || index >= sections.size) {
        return false
    }
    val section = sections[index]
    // Work runs in the caller's scope, so cancelling that scope stops the remaining steps and
    // retries.
    scope.launch {
        runCatching {
            // withTimeoutOrNull gives loadSection at most 250 ms and then moves on without
            // throwing. runCatching absorbs any other failure, including cancellation, which is
            // why isActive is checked next.
            withTimeoutOrNull(250L) {
                loadSection(bringIntoViewRequesters, section)
            }
        }
        if (!isActive) {
            return@launch
        }
        runCatching {
            // Resets the row to its first item, so the tile holding the FocusRequester is composed
            // before focus is requested.
            sectionListState(listStates, section).scrollToItem(0)
        }
        // The row may not be laid out yet, so retry for a few frames
        repeat(6) {
            if (!isActive) {
                return@launch
            }
            // requestFocus throws while the tile is not composed yet; that counts as a miss.
            val focused = runCatching {
                sectionFocusRequester(focusRequesters, section).requestFocus()
            }.isSuccess
            if (focused) {
                return@launch
            }
            // Suspends until the next frame so layout can run; after six failed attempts it has
            // waited six frames and the coroutine ends without focusing anything.
            withFrameNanos { }
        }
    }
    return true
}
