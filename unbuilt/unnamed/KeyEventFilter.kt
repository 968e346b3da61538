package unnamed

import android.view.KeyEvent
import androidx.compose.runtime.MutableState

class KeyEventFilter(
    private val focusRequested: MutableState<Boolean>,
    private val selected: MutableState<Boolean>,
) : Function1<KeyEventWrapper, Boolean> {

    override fun invoke(p1: KeyEventWrapper): Boolean {
        return handleKey(p1.event)
    }

    fun handleKey(event: KeyEvent): Boolean {
        val key = event.keyCodeOf()
        val keys = KeyCodes
        // Only select, menu and back are handled; other keys pass through.
        if (!key.sameKey(keys.select()) &&
            !event.keyCodeOf().sameKey(keys.menu()) &&
            !event.keyCodeOf().sameKey(keys.back())
        ) return false
        // Once focus is requested, these keys are left unconsumed.
        if (focusRequested.value) return false
        val action = event.actionOf()
        return if (action.matches(KeyActions.down())) {
            selected.value = true
            true
        } else if (action.matches(KeyActions.up())) {
            // Setting this on key up makes every later key pass through.
            focusRequested.value = true
            true
        } else {
            false
        }
    }
}
