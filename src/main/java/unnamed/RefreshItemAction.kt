/*
 * Passes the captured row's key to homeViewModel.updateRowShape when invoked.
 */
package unnamed

class RefreshItemAction(
    private val homeViewModel: HomeViewModel,
    private val row: HomeRow,
) : Function0<Unit> {

    override fun invoke() {
        homeViewModel.updateRowShape(row.key)
    }
}
