/*
 * Unwraps a Compose key event to the platform KeyEvent and returns true only for a key-down whose
 * code matches play/pause, enter, select or mediaNext.
 */
package unnamed

import android.view.KeyEvent

object MediaKeyPressFilter : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    fun matches(event: KeyEvent): Boolean {
        return event.action == KeyEvent.ACTION_DOWN &&
            (KeyCodes.matches(event.keyCode, KeyCodes.playPause()) ||
                KeyCodes.matches(event.keyCode, KeyCodes.enter()) ||
                KeyCodes.matches(event.keyCode, KeyCodes.select()) ||
                KeyCodes.matches(event.keyCode, KeyCodes.mediaNext()))
    }

    override fun invoke(wrapper: androidx.compose.ui.input.key.KeyEvent): Boolean = matches(wrapper.nativeKeyEvent)
}
