/*
 * Passes the captured row's key to homeViewModel.markRowLoading each time it is invoked.
 */
package unnamed

class CancelAction(
    private val homeViewModel: HomeViewModel,
    private val row: HomeRow,
) : Function0<Unit> {

    override fun invoke() {
        homeViewModel.markRowLoading(row.key)
    }
}
