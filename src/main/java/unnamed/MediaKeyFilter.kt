/*
 * Unwraps a Compose key event to the platform KeyEvent and accepts it only on key-down when the
 * code matches play/pause, enter, select or mediaNext; key-up events always give false.
 */
package unnamed

import android.view.KeyEvent

object MediaKeyFilter : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    fun matches(event: KeyEvent): Boolean {
        return event.action == KeyEvent.ACTION_DOWN &&
            (
                KeyCodes.matches(event.keyCode, KeyCodes.playPause()) ||
                    KeyCodes.matches(event.keyCode, KeyCodes.enter()) ||
                    KeyCodes.matches(event.keyCode, KeyCodes.select()) ||
                    KeyCodes.matches(event.keyCode, KeyCodes.mediaNext())
                )
    }

    override fun invoke(wrapper: androidx.compose.ui.input.key.KeyEvent): Boolean = matches(wrapper.nativeKeyEvent)
}
