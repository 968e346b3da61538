package unnamed

import android.view.KeyEvent

/**
 * A key handler that lets onKey decide only for key-down events, giving it the two captured
 * integers and the key code.
 */
class KeyFilterPredicate(
    private val onKey: Function3<Int, Int, Int, Boolean>,
    private val first: Int,
    private val second: Int,
) : Function1<androidx.compose.ui.input.key.KeyEvent, Boolean> {

    override fun invoke(p1: androidx.compose.ui.input.key.KeyEvent): Boolean {
        return matchesKey(p1.nativeKeyEvent)
    }

    fun matchesKey(event: KeyEvent): Boolean {
        // Key-up and other non-down actions return false without calling onKey.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return onKey.invoke(first, second, event.keyCode)
    }
}
