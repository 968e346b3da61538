package unnamed

import android.view.KeyEvent

class KeyEventHandler : Callback1 {
    /**
     * Returns true for a select key-up with no recorded key-down and for a menu key-down; every
     * other event returns false.
     */
    fun handleKey(event: KeyEvent): Boolean {
        val keyCode = KeyEventKeyCode.keyOf(event)
        val keys = KeyCodes.KeyEventKeys
        val isSelectKey =
            keyCode == keys.confirmKey() || KeyEventKeyCode.keyOf(event) == keys.enterKey() ||
            KeyEventKeyCode.keyOf(event) == keys.keypadEnterKey()
        var consumed = true
        if (isSelectKey && KeyActions.isSame(KeyEventKeyCode.typeOf(event), KeyActions.Companion.keyDown())) {
            // Only the first press arms the hold, and auto-repeats leave it alone.
            if (event.repeatCount == 0) {
                holdState.setHeld(true)
            }
            consumed = false
        } else if (isSelectKey) {
            // Every non-down select event clears the hold, so each press pairs with one release.
            val wasHeld = holdState.isHeld()
            holdState.setHeld(false)
            if (wasHeld) {
                consumed = false
            }
        } else if (KeyActions.isSame(KeyEventKeyCode.typeOf(event), KeyActions.Companion.keyDown()) &&
            KeyEventKeyCode.keyOf(event) == keys.menuKey()
        ) {
            // Menu key-down runs onSelect and is consumed, while menu key-up falls through
            // unconsumed.
            onSelect.invoke()
        } else {
            consumed = false
        }
        return consumed
    }

    override fun invoke(value: Any?): Any? = handleKey(((value as KeyEventWrapper).unwrap()))

    private val holdState: KeyHoldState
    private val onSelect: Callback0

    constructor(
        holdState: KeyHoldState,
        onSelect: Callback0,
    ) : super() {
        this.holdState = holdState
        this.onSelect = onSelect
    }
}
