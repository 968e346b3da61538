package unnamed

import android.view.KeyEvent

object SelectKeyFilter : Callback1<KeyEventWrapper, Boolean> {
    fun matches(event: KeyEvent): Boolean {
        // Only a select key-down matches. Enter and key-up events return false.
        return KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.keyDown()) &&
            KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.select())
    }

    override fun invoke(wrapper: KeyEventWrapper): Boolean = matches(wrapper.event)
}
