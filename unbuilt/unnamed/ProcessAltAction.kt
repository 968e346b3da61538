/*
 * Calls updateItemStateOf for the captured row's key with the values 2 and true, using the
 * captured view model and page cache.
 */
package unnamed

class ProcessAltAction(
    private val row: HomeRow,
    private val homeViewModel: HomeViewModel,
    private val pageCache: PageCache,
) : Function0<Unit> {

    override fun invoke() {
        updateItemStateOf(homeViewModel, pageCache, row.key, 2, true)
    }
}
