/*
 * Tests the full-screen live player's remote keys against channels loaded from the stub provider.
 * syncSource stores and loads the source, press sends a down and an up to the activity once the UI
 * is idle, and playing reads the name of the channel that the view model's monitor reports as
 * current. The first test composes LivePlayerScreen on its own and records onExit in a flag. The
 * second test composes the guide and enters full screen by clicking the channel that is already
 * playing.
 */
package unnamed

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.hilt.navigation.compose.hiltViewModel
import dev.iamdeepak.openstrm.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The full-screen live player's remote keys, on the stub provider's channels 1, 2, 10, 11 and 20. */
@Config(qualifiers = "w960dp-h540dp")
class LivePlayerKeysTest : StubServerTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var viewModel: CandidateProvider
    /**
     * Set by onExit; checked only after Back is handled.
     */
    private var exited = false

    private fun syncSource() = runBlocking {
        val source = playlistSource("x", server.baseUrl(), "demo", "secret")
        entryPoint.channelSource().playlistRepository().transformAll { it + source }
        entryPoint.channelSource().refreshSource(source)
    }

    /** A press and release, as the remote sends them, after the player showed. */
    private fun press(keyCode: Int) = rule.runOnIdle {
        val now = SystemClock.uptimeMillis()
        rule.activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
        rule.activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0))
    }

    /**
     * Null while nothing plays.
     */
    private fun playing() = viewModel.monitor.currentChannel.value?.name

    private fun awaitPlaying(name: String) = rule.awaitPlayer { playing() == name }

    @Test
    fun zapsTunesNumbersAfterThePauseGoesBackToTheLastChannelAndLeavesOnBack() {
        syncSource()
        rule.setContent {
            viewModel = hiltViewModel()
            LivePlayerScreen(viewModel, onExit = { exited = true })
        }
        // Selecting needs the channels to be loaded, so the test waits for them before looking up
        // News One.
        rule.awaitPlayer { viewModel.uiState.value.activeChannels.isNotEmpty() }
        val newsOne = viewModel.allChannels.value.first { it.name == "News One" }
        // Passes null as the second argument, which starts News One.
        rule.runOnIdle { viewModel.selectProgram(newsOne.id, null) }
        awaitPlaying("News One")

        // Up and then Down step to the neighbouring channel and back again.
        press(KeyEvent.KEYCODE_DPAD_UP)
        awaitPlaying("News Two")
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        awaitPlaying("News One")
        // "1", "1" is channel 11, tuned once no digit follows.
        press(KeyEvent.KEYCODE_1)
        press(KeyEvent.KEYCODE_1)
        awaitPlaying("Sport Extra HD")
        // Goes back to the channel that played before Sport Extra HD.
        press(KeyEvent.KEYCODE_LAST_CHANNEL)
        awaitPlaying("News One")
        // No channel has number 9: the channel stays, and the next number starts afresh.
        press(KeyEvent.KEYCODE_9)
        // Waits three seconds of app uptime, so the pending digit gets time to time out before the
        // channel is checked.
        val later = SystemClock.uptimeMillis() + 3_000
        rule.awaitPlayer { SystemClock.uptimeMillis() >= later }
        assertEquals("News One", playing())
        // A lone 2 tuning News Two shows that the earlier 9 was dropped; had it been kept, the
        // number would have been 92.
        press(KeyEvent.KEYCODE_2)
        awaitPlaying("News Two")

        assertFalse(exited)
        press(KeyEvent.KEYCODE_BACK)
        // runOnIdle makes the check run after Back has been handled.
        rule.runOnIdle { assertTrue(exited) }
    }

    /**
     * Substring match, so a label only needs to contain the text.
     */
    private fun awaitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun menuShowsTheOsdAndTheSettingsKeyOpensTheSideSheetWithQualityAndZoom() {
        syncSource()
        rule.setContent {
            viewModel = hiltViewModel()
            LiveTvGuideScreen({}, {}, {}, {}, viewModel)
        }
        // The guide plays the channel, and the playing channel chosen again fills the screen.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("News One") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText("News One") and hasClickAction()).onFirst().performClick()
        awaitPlaying("News One")
        // The first click starts the channel; a second click on the channel that plays fills the
        // screen.
        rule.onAllNodes(hasText("News One") and hasClickAction()).onFirst().performClick()

        // Menu brings up the OSD, which offers TV guide.
        press(KeyEvent.KEYCODE_MENU)
        awaitText("TV guide")
        // The Settings key opens the side sheet, recognised by its Sleep timer entry.
        press(KeyEvent.KEYCODE_SETTINGS)
        awaitText("Sleep timer")
        // Back, in the sheet's window, closes it and keeps the player.
        val now = SystemClock.uptimeMillis()
        rule.runOnIdle {
            // The sheet lives in a dialog window, so its keys go to the latest dialog rather than
            // to the activity.
            ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
            ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Sleep timer")).fetchSemanticsNodes().isEmpty() }
        press(KeyEvent.KEYCODE_SETTINGS)
        awaitText("Sleep timer")
        // Choosing Zoom changes the picture mode; reopening the sheet shows the new mode's label.
        rule.onAllNodes(hasText("Zoom") and hasClickAction()).onFirst().performClick()
        press(KeyEvent.KEYCODE_SETTINGS)
        awaitText("slight zoom")
        // Quality opens a list in which Auto is ticked.
        rule.onAllNodes(hasText("Quality") and hasClickAction()).onFirst().performClick()
        awaitText("✓  Auto")
        // None of these panels changed the channel.
        assertEquals("News One", playing())
    }
}
