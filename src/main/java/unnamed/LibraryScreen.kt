/*
 * Shows the provider library as a poster grid driven by the catalogue view model. On entry it
 * picks the movie catalogue if none is set, then starts the view model. The kind buttons and the
 * category row, led by an All entry, change what the view model pages in. The body shows, in order
 * of precedence, an error with retry, loading text, an empty note or the grid, and the grid asks
 * for more as its last row composes. Focus goes to the first card whenever items exist and no
 * overlay is open.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Columns of the library's poster grid. */
private const val LIBRARY_COLUMNS = 6

/**
 * The `library` route's screen: the titles kept in the provider library, movies or series, by
 * category, as [catalogViewModel] pages them. [onSelect] opens a title's detail over the screen;
 * while [overlayOpen] the grid leaves focus alone.
 */
@Composable
fun LibraryScreen(overlayOpen: Boolean, onSelect: (VodItem) -> Unit, catalogViewModel: CatalogViewModel) {
    val state by catalogViewModel.uiState.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) {
        // Movies first, unless the view model already shows a catalogue.
        if (catalogViewModel.uiState.value.catalog == null) catalogViewModel.setCatalog(VodCatalog(VodKind.MOVIE))
        // Called each time the screen enters composition, after the catalogue is chosen.
        catalogViewModel.start()
    }
    val firstCard = remember { FocusRequester() }
    // Runs when the overlay closes or when items first appear. Closing a detail therefore puts
    // focus on the first card, not on the one that was opened.
    LaunchedEffect(overlayOpen, state.items.isNotEmpty()) {
        if (!overlayOpen && state.items.isNotEmpty()) runCatching { firstCard.requestFocus() }
    }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LiveText("Library", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            VodKind.entries.forEach { kind ->
                val chosen = state.catalogKey == VodCatalog(kind).key
                TvButton(onClick = { catalogViewModel.setCatalog(VodCatalog(kind)) }) {
                    TvText(if (kind == VodKind.MOVIE) "Movies" else "Series", fontWeight = if (chosen) FontWeight.Bold else null)
                }
            }
        }
        if (state.categories.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The null first entry stands for All and clears the category through
                // setCategory(null).
                val names = listOf<String?>(null) + state.categories
                items(names.size) { i ->
                    val name = names[i]
                    TvButton(onClick = { catalogViewModel.setCategory(name) }) {
                        // With no category chosen, state.category is null, so All is shown bold.
                        TvText(name ?: "All", fontWeight = if (state.category == name) FontWeight.Bold else null)
                    }
                }
            }
        }
        val error = state.errorMessage
        when {
            // An error replaces the body only while nothing is loaded; once items exist, the grid
            // stays and the error is not shown.
            error != null && state.items.isEmpty() -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LiveText(error, color = MaterialTheme.colorScheme.onSurfaceVariant)
                LiveFocusRow(onClick = { catalogViewModel.retry() }) { focused -> RetryLabel(focused) }
            }
            state.isLoading && state.items.isEmpty() -> LiveText("Loading…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            state.items.isEmpty() -> LiveText("Nothing kept here yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> LazyVerticalGrid(
                GridCells.Fixed(LIBRARY_COLUMNS),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(state.items.size, key = { state.items[it].id }) { i ->
                    val item = state.items[i]
                    // The last rows coming into view ask for the next page.
                    if (i >= state.items.size - LIBRARY_COLUMNS && state.hasMore && !state.isLoadingMore) {
                        // With 40 items and 6 columns, indices 34 to 39 ask for more. Keying on
                        // the size lets these cards ask again only after a page has grown the
                        // list.
                        LaunchedEffect(state.items.size) { catalogViewModel.loadMore() }
                    }
                    // Only index 0 uses the shared requester. The flag is true for the leftmost
                    // column, that is indices 0, 6, 12 and on.
                    PosterCard(item, Modifier, if (i == 0) firstCard else remember { FocusRequester() }, i % LIBRARY_COLUMNS == 0, {}) {
                        onSelect(item)
                    }
                }
            }
        }
    }
}
