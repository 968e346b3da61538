/*
 * A Compose key handler that consumes keys matching KeyCodes' select, menu or back codes until
 * focusRequested becomes true. A key-down sets selected, a key-up sets focusRequested, and after
 * that every key passes through unhandled.
 */
package unnamed

import android.view.KeyEvent
import androidx.compose.runtime.MutableState

class KeyEventFilter(
    private val focusRequested: MutableState<Boolean>,
    private val selected: MutableState<Boolean>,
) : Function1<androidx.compose.ui.input.key.KeyEvent, Boolean> {

    override fun invoke(p1: androidx.compose.ui.input.key.KeyEvent): Boolean {
        return handleKey(p1.nativeKeyEvent)
    }

    fun handleKey(event: KeyEvent): Boolean {
        val key = event.keyCode
        val keys = KeyCodes
        // Any other key code returns false, so other handlers still receive it.
        if (!keys.matches(key, keys.select()) &&
            !keys.matches(event.keyCode, keys.menu()) &&
            !keys.matches(event.keyCode, keys.back())
        ) return false
        // Once a key-up has set this flag, later presses of these keys are no longer consumed.
        if (focusRequested.value) return false
        val action = event.action
        return if (action == KeyEvent.ACTION_DOWN) {
            selected.value = true
            true
        } else if (action == KeyEvent.ACTION_UP) {
            // This write is what ends consumption for later events.
            focusRequested.value = true
            true
        } else {
            false
        }
    }
}
