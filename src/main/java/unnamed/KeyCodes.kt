package unnamed

import android.view.KeyEvent

/**
 * The remote's keys as the key handlers group them. Each member is the set of Android key codes
 * (`KeyEvent.keyCode`) that the handlers treat as one key, because remotes differ: one sends ENTER
 * where another sends DPAD_CENTER, one has page keys where another has channel keys.
 */
object KeyCodes {
    /** True when [code], an Android key code, is one of [keys]. */
    fun matches(code: Int, keys: Set<Int>): Boolean = code in keys

    /** The D-pad's centre button. */
    fun select(): Set<Int> = setOf(KeyEvent.KEYCODE_DPAD_CENTER)

    /** Enter on a keyboard or keypad; kept apart from [select] as the filters list them apart. */
    fun enter(): Set<Int> = setOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER)

    fun playPause(): Set<Int> = setOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)

    fun mediaNext(): Set<Int> = setOf(KeyEvent.KEYCODE_MEDIA_NEXT)

    fun menu(): Set<Int> = setOf(KeyEvent.KEYCODE_MENU)

    /** Back, and Escape on a keyboard, which Android also treats as back. */
    fun back(): Set<Int> = setOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE)

    fun up(): Set<Int> = setOf(KeyEvent.KEYCODE_DPAD_UP)

    fun down(): Set<Int> = setOf(KeyEvent.KEYCODE_DPAD_DOWN)

    fun left(): Set<Int> = setOf(KeyEvent.KEYCODE_DPAD_LEFT)

    fun right(): Set<Int> = setOf(KeyEvent.KEYCODE_DPAD_RIGHT)

    /** Page up, and channel up, which remotes without page keys send for the same step. */
    fun pageUp(): Set<Int> = setOf(KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP)

    /** Page down, and channel down. */
    fun pageDown(): Set<Int> = setOf(KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN)

    fun rewind(): Set<Int> = setOf(KeyEvent.KEYCODE_MEDIA_REWIND)

    fun fastForward(): Set<Int> = setOf(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
}
