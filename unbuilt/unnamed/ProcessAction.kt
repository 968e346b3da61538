/*
 * Calls updateItemStateOf for the captured row's key with the values 3 and false, using the
 * captured view model and page cache.
 */
package unnamed

class ProcessAction(
    private val row: HomeRow,
    private val homeViewModel: HomeViewModel,
    private val pageCache: PageCache,
) : Function0<Unit> {

    override fun invoke() {
        updateItemStateOf(homeViewModel, pageCache, row.key, 3, false)
    }
}
