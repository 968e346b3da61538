/*
 * Binds a VodItem to its click callback as a parameterless function.
 */
package unnamed

class RowClickAction(
    private val onClick: (VodItem) -> Unit,
    private val item: VodItem,
) : () -> Unit {
    fun invokeRow() {
        onClick(item)
    }

    override fun invoke() {
        invokeRow()
    }
}
