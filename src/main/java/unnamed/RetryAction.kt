/*
 * Passes the captured row's key to homeViewModel.reloadRow when invoked.
 */
package unnamed

class RetryAction(
    private val homeViewModel: HomeViewModel,
    private val row: HomeRow,
) : Function0<Unit> {

    override fun invoke() {
        homeViewModel.reloadRow(row.key)
    }
}
