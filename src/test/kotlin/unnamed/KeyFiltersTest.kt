package unnamed

import android.view.KeyEvent
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules of the remote-key filters and the held select key, fed Compose key events as the key modifiers pass them. */
@RunWith(AndroidJUnit4::class)
class KeyFiltersTest {
    private fun key(action: Int, code: Int, repeat: Int = 0) =
        androidx.compose.ui.input.key.KeyEvent(KeyEvent(0L, 0L, action, code, repeat))

    private fun down(code: Int, repeat: Int = 0) = key(KeyEvent.ACTION_DOWN, code, repeat)
    private fun up(code: Int) = key(KeyEvent.ACTION_UP, code)

    @Test
    fun mediaKeyPressFilterTakesOnlyPressesOfItsKeys() {
        assertTrue(MediaKeyPressFilter(down(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
        assertTrue(MediaKeyPressFilter(down(KeyEvent.KEYCODE_NUMPAD_ENTER)))
        // The release of the same key, and a media key it does not list, pass through.
        assertFalse(MediaKeyPressFilter(up(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
        assertFalse(MediaKeyPressFilter(down(KeyEvent.KEYCODE_MEDIA_PREVIOUS)))
        // The select filter takes the centre button only, not Enter.
        assertTrue(SelectKeyFilter(down(KeyEvent.KEYCODE_DPAD_CENTER)))
        assertFalse(SelectKeyFilter(down(KeyEvent.KEYCODE_ENTER)))
    }

    @Test
    fun selectionKeyFilterKeepsFocusInsideTheList() {
        val items = listOf("a", "b", "c")
        assertTrue(SelectionKeyFilter(0, items)(down(KeyEvent.KEYCODE_DPAD_UP)))
        assertFalse(SelectionKeyFilter(0, items)(down(KeyEvent.KEYCODE_DPAD_DOWN)))
        assertTrue(SelectionKeyFilter(2, items)(down(KeyEvent.KEYCODE_DPAD_DOWN)))
        assertFalse(SelectionKeyFilter(1, items)(down(KeyEvent.KEYCODE_DPAD_UP)))
        assertFalse(SelectionKeyFilter(0, items)(up(KeyEvent.KEYCODE_DPAD_UP)))
    }

    @Test
    fun heldSelectReleasePassesOnlyAfterItsPress() {
        var menus = 0
        val handler = KeyEventHandler(SideSheetFocusState()) { menus++ }
        // A release whose press came before this handler saw any is consumed.
        assertTrue(handler(up(KeyEvent.KEYCODE_ENTER)))
        // A press passes on and arms the hold; its repeats leave it armed; its release passes.
        assertFalse(handler(down(KeyEvent.KEYCODE_DPAD_CENTER)))
        assertFalse(handler(down(KeyEvent.KEYCODE_DPAD_CENTER, repeat = 3)))
        assertFalse(handler(up(KeyEvent.KEYCODE_DPAD_CENTER)))
        // Each press pairs with one release: a second release is consumed again.
        assertTrue(handler(up(KeyEvent.KEYCODE_DPAD_CENTER)))
        // Menu acts and is consumed on its press only.
        assertTrue(handler(down(KeyEvent.KEYCODE_MENU)))
        assertFalse(handler(up(KeyEvent.KEYCODE_MENU)))
        assertEquals(1, menus)
    }
}
