/*
 * Binds one index and its event so a zero-argument handler can pass both to onSelect.
 */
package unnamed

class ItemRefreshAction(
    private val onSelect: Function2<Int, ChannelEvent, Unit>,
    private val index: Int,
    private val event: ChannelEvent,
) : Function0<Unit> {

    override fun invoke() {
        onSelect.invoke(index, event)
    }
}
