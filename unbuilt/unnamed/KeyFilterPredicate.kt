package unnamed

import android.view.KeyEvent

class KeyFilterPredicate(
    private val onKey: Function3<Int, Int, Int, Boolean>,
    private val first: Int,
    private val second: Int,
) : Function1<KeyEventWrapper, Boolean> {

    override fun invoke(p1: KeyEventWrapper): Boolean {
        return matchesKey(p1.event)
    }

    fun matchesKey(event: KeyEvent): Boolean {
        // Only key-down events reach onKey; every other action returns false unconsumed.
        if (!event.actionOf().matches(KeyActions.down())) return false
        return onKey.invoke(first, second, event.keyCodeOf().toIndex())
    }
}
