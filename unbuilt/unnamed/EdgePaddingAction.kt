/*
 * Adds a before action to the first item and an after action to the last item unless bottomPadded
 * is set; a single item at index 0 gets both.
 */
package unnamed

class EdgePaddingAction(
    private val index: Int,
    private val items: List<Any?>,
    private val bottomPadded: Boolean,
) : Callback1<LazyListBuilder, Unit> {
    fun addPadding(lazy: LazyListBuilder) {
        if (index == 0) {
            lazy.before(ActionHolder.Companion.create())
        }
        // For an empty list lastIndex is -1, which no non-negative index matches.
        if (index == items.lastIndex && !bottomPadded) {
            lazy.after(ActionHolder.Companion.create())
        }
    }

    override fun invoke(lazy: LazyListBuilder) = addPadding(lazy)
}
