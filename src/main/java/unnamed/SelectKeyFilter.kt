/*
 * Unwraps a Compose key event and returns true only for a key-down whose code matches
 * KeyCodes.select(); every other event gives false.
 */
package unnamed

import android.view.KeyEvent

object SelectKeyFilter : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    fun matches(event: KeyEvent): Boolean {
        return event.action == KeyEvent.ACTION_DOWN &&
            KeyCodes.matches(event.keyCode, KeyCodes.select())
    }

    override fun invoke(wrapper: androidx.compose.ui.input.key.KeyEvent): Boolean = matches(wrapper.nativeKeyEvent)
}
