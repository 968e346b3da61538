package unnamed

import android.view.KeyEvent

object MediaKeyFilter : Callback1<KeyEventWrapper, Boolean> {
    fun matches(event: KeyEvent): Boolean {
        // Only key-down events match, so key-up of the same keys returns false. Play/pause, enter,
        // select and media-next are all accepted.
        return KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.keyDown()) &&
            (
                KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.playPause()) ||
                    KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.enter()) ||
                    KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.select()) ||
                    KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.mediaNext())
                )
    }

    override fun invoke(wrapper: KeyEventWrapper): Boolean = matches(wrapper.event)
}
