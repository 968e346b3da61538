package unnamed

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The live player's side sheet with options as its host passes them, driven by clicks and keys. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class LiveSideSheetTest {
    @get:Rule
    val compose = createComposeRule()

    private val chosen = mutableListOf<String>()
    private var visible by mutableStateOf(true)
    private var dismissals = 0
    private val focusState = SideSheetFocusState()

    private fun option(label: String, subtitle: String? = null) = SideSheetItem(label, subtitle) { chosen += label }

    /** A header (a divider row) sits between the track options and the channel's. */
    private val items = listOf(
        option("Audio", "English"),
        option("Subtitles", "Off"),
        SideSheetItem("Channel", isDivider = true),
        option("Add to favourites"),
        option("Sleep timer"),
    )

    /** Shows the sheet and lets its focus retries (about 240 ms) finish, as a viewer's first key would. */
    private fun show() {
        compose.setContent {
            LiveSideSheet(visible, "News One", "Morning Show", items, focusState, onDismiss = { visible = false; dismissals++ })
        }
        compose.mainClock.advanceTimeBy(300)
    }

    @Test
    fun showsTheOptionsAndRunsTheChosenOne() {
        show()
        listOf("News One", "Audio", "English", "Channel", "Sleep timer").forEach {
            compose.onNodeWithText(it).assertIsDisplayed()
        }
        // OK's key-up left from the press that opened the sheet is consumed before it reaches a row.
        val lateUp = KeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_UP, NativeKeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(SideSheetKeyHandler(focusState) {}(lateUp))
        compose.onNodeWithText("Audio").performKeyInput { pressKey(Key.DirectionCenter) }
        assertEquals(listOf("Audio"), chosen)
        // A header runs nothing.
        compose.onNodeWithText("Channel").performClick()
        assertEquals(listOf("Audio"), chosen)
    }

    @Test
    fun downSkipsTheHeaderToTheNextOption() {
        show()
        compose.onNodeWithText("Audio").assertIsFocused()
        compose.onNodeWithText("Audio").performKeyInput { pressKey(Key.DirectionDown) }
        compose.onNodeWithText("Subtitles").performKeyInput { pressKey(Key.DirectionDown) }
        compose.onNodeWithText("Add to favourites").assertIsFocused()
        // The row reached is kept for the next opening.
        assertEquals(3, focusState.index)
    }

    @Test
    fun backClosesTheSheet() {
        show()
        compose.onNodeWithText("Audio").assertIsFocused()
        compose.onNodeWithText("Audio").performKeyInput { pressKey(Key.Back) }
        assertFalse(visible)
        // Back's key-down closes it; its key-up does not close it a second time.
        assertEquals(1, dismissals)
        compose.onNodeWithText("Audio").assertDoesNotExist()
        assertEquals(emptyList<String>(), chosen)
    }
}
