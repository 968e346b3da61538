/*
 * Compose key handler that records select-key presses in SideSheetFocusState and turns a Menu
 * key-down into onSelect. invoke passes the platform event to handleKey, where true means the
 * event is consumed. A select-key release passes through only after a recorded press, so a release
 * with no matching press is swallowed.
 */
package unnamed

import android.view.KeyEvent

class KeyEventHandler : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    fun handleKey(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val isSelectKey =
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        var consumed = true
        if (isSelectKey && event.action == KeyEvent.ACTION_DOWN) {
            // Auto-repeat downs leave the held state alone.
            if (event.repeatCount == 0) {
                holdState.setHeld(true)
            }
            consumed = false
        } else if (isSelectKey) {
            val wasHeld = holdState.isHeld()
            holdState.setHeld(false)
            if (wasHeld) {
                consumed = false
            }
        } else if (event.action == KeyEvent.ACTION_DOWN &&
            event.keyCode == KeyEvent.KEYCODE_MENU
        ) {
            onSelect.invoke()
        } else {
            // Menu key-up and all other keys pass through.
            consumed = false
        }
        return consumed
    }

    override fun invoke(value: androidx.compose.ui.input.key.KeyEvent): Boolean = handleKey(value.nativeKeyEvent)

    private val holdState: SideSheetFocusState
    private val onSelect: () -> Unit

    constructor(
        holdState: SideSheetFocusState,
        onSelect: () -> Unit,
    ) : super() {
        this.holdState = holdState
        this.onSelect = onSelect
    }
}
