package unnamed

import androidx.compose.runtime.Composable

/**
 * The `library` route's screen: the titles the user keeps, as [catalogViewModel] gives them.
 * [overlayOpen] is true while a title's detail shows over it; [onSelect] opens a title's detail.
 */
@Composable
fun LibraryScreen(overlayOpen: Boolean, onSelect: (VodItem) -> Unit, catalogViewModel: CatalogViewModel) {
}
