/*
 * A zero-argument callback that forwards the captured row's key to homeViewModel.toggleRowFlag.
 */
package unnamed

class DismissAction(
    private val homeViewModel: HomeViewModel,
    private val row: HomeRow,
) : Function0<Unit> {

    override fun invoke() {
        homeViewModel.toggleRowFlag(row.key)
    }
}
