package unnamed

import android.view.KeyEvent

object MediaKeyPressFilter : Callback1<KeyEventWrapper, Boolean> {
    fun matches(event: KeyEvent): Boolean {
        // Requires key-down. Any of play/pause, enter, select or media-next then matches, and
        // key-up events never do.
        return KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.keyDown()) &&
            (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.playPause()) ||
                KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.enter()) ||
                KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.select()) ||
                KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.mediaNext()))
    }

    override fun invoke(wrapper: KeyEventWrapper): Boolean = matches(wrapper.event)
}
