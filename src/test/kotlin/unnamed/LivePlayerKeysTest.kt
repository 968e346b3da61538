package unnamed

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

/** The full-screen live player's remote keys, on the stub provider's channels 1, 2, 10, 11 and 20. */
@Config(qualifiers = "w960dp-h540dp")
class LivePlayerKeysTest : StubServerTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var viewModel: CandidateProvider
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

    private fun playing() = viewModel.monitor.currentChannel.value?.name

    private fun awaitPlaying(name: String) = rule.awaitPlayer { playing() == name }

    @Test
    fun zapsTunesNumbersAfterThePauseGoesBackToTheLastChannelAndLeavesOnBack() {
        syncSource()
        rule.setContent {
            viewModel = hiltViewModel()
            LivePlayerScreen(viewModel, onExit = { exited = true })
        }
        rule.awaitPlayer { viewModel.uiState.value.activeChannels.isNotEmpty() }
        val newsOne = viewModel.allChannels.value.first { it.name == "News One" }
        rule.runOnIdle { viewModel.selectProgram(newsOne.id, null) }
        awaitPlaying("News One")

        press(KeyEvent.KEYCODE_DPAD_UP)
        awaitPlaying("News Two")
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        awaitPlaying("News One")
        // "1", "1" is channel 11, tuned once no digit follows.
        press(KeyEvent.KEYCODE_1)
        press(KeyEvent.KEYCODE_1)
        awaitPlaying("Sport Extra HD")
        press(KeyEvent.KEYCODE_LAST_CHANNEL)
        awaitPlaying("News One")
        // No channel has number 9: the channel stays, and the next number starts afresh.
        press(KeyEvent.KEYCODE_9)
        val later = SystemClock.uptimeMillis() + 3_000
        rule.awaitPlayer { SystemClock.uptimeMillis() >= later }
        assertEquals("News One", playing())
        press(KeyEvent.KEYCODE_2)
        awaitPlaying("News Two")

        assertFalse(exited)
        press(KeyEvent.KEYCODE_BACK)
        rule.runOnIdle { assertTrue(exited) }
    }
}
