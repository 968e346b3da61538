/*
 * Drives the live TV guide with remote key events on the stub provider's source and checks the
 * results in the guide's view model. Each test starts with showGuide, which stores the source,
 * loads its channels (and its programme guide when asked), composes the guide and waits for News
 * One's row. Because showGuide is what sets viewModel, it must run before names() or any other
 * read of that field. Keys go to the activity on the idle main thread, either as a press (a down
 * and an up) or as a hold (a down, a repeat flagged as a long press, then the up).
 */
package unnamed

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.hilt.navigation.compose.hiltViewModel
import dev.iamdeepak.openstrm.MainActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The guide's own keys on its channel list (KeyHandler, GuideKeyEventHandler), on the stub provider's Xtream source. */
@Config(qualifiers = "w960dp-h540dp")
class GuideKeysTest : StubServerTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Set only inside setContent, when the Hilt view model is created for the composed guide.
     */
    private lateinit var viewModel: CandidateProvider

    private fun showGuide(withEpg: Boolean = false) {
        runBlocking {
            val source = playlistSource("x", server.baseUrl(), "demo", "secret")
            // Appends the source to the stored playlists before refreshSource loads that source's
            // channels.
            entryPoint.channelSource().playlistRepository().transformAll { it + source }
            entryPoint.channelSource().refreshSource(source)
            // The guide is loaded only for the now-playing test, which needs a programme title.
            if (withEpg) entryPoint.channelSource().syncEpg(true)
        }
        rule.setContent {
            viewModel = hiltViewModel()
            // The four empty lambdas leave the screen's other callbacks doing nothing.
            LiveTvGuideScreen({}, {}, {}, {}, viewModel)
        }
        rule.waitUntil(30_000) { rows("News One").isNotEmpty() }
        // OK right after Up or Down is swallowed; the run's clock starts near zero, as if one had been.
        awaitState(300) { true }
    }

    /**
     * Matches exact text and needs a click action, so labels that are not rows are left out; the
     * list is empty until the row is laid out.
     */
    private fun rows(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes()

    /** Focuses [name]'s row of the channel list, the first of its clickable nodes. */
    private fun focusRow(name: String) =
        rule.onAllNodes(hasText(name) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.RequestFocus)

    /**
     * runOnIdle dispatches once composition has settled, and sends the events in the order given.
     */
    private fun send(vararg events: KeyEvent) = rule.runOnIdle { events.forEach { rule.activity.dispatchKeyEvent(it) } }

    private fun press(code: Int) {
        val now = SystemClock.uptimeMillis()
        // The down and the up share one timestamp, so the guide sees a short press, not a hold.
        send(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0), KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
    }

    /** A held press: the first down, a repeat flagged long, the release. */
    private fun hold(code: Int) {
        val now = SystemClock.uptimeMillis()
        // The repeat comes 600 ms after the down, with repeat count 1, and the release comes at
        // 700 ms.
        send(
            KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0),
            KeyEvent(now, now + 600, KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS),
            KeyEvent(now, now + 700, KeyEvent.ACTION_UP, code, 0),
        )
    }

    private fun openChannelMenu(name: String, entry: String) {
        focusRow(name)
        // A held OK on the focused row opens that channel's menu.
        hold(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.waitUntil(10_000) { rows(entry).isNotEmpty() }
        rule.onAllNodes(hasText(entry) and hasClickAction()).onFirst().performClick()
    }

    /**
     * Channel names in the order the guide lists them now.
     */
    private fun names() = viewModel.uiState.value.activeChannels.map { it.name }

    @Test
    fun reorderModeMovesAChannelDownAndBackSavesTheOrder() {
        showGuide()
        // Clicks the first clickable node whose whole text is News, which narrows the list to News
        // One and News Two.
        rule.onAllNodes(hasText("News") and hasClickAction()).onFirst().performClick()
        rule.awaitPlayer { names() == listOf("News One", "News Two") }
        openChannelMenu("News One", "Move channel")
        // In reorder mode, Down moves News One one place down.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_BACK)
        rule.awaitPlayer { names() == listOf("News Two", "News One") }
    }

    @Test
    fun favouritesEditMarksTheFocusedChannelWithOkAndBackSavesIt() {
        showGuide()
        // The id is read before the edit so that the favourites set can be compared against it
        // afterwards.
        val newsOne = viewModel.allChannels.value.first { it.name == "News One" }
        openChannelMenu("News One", "Edit favourites")
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_BACK)
        rule.awaitPlayer { viewModel.filterFlow.value.favorites == setOf(newsOne.id) }
    }

    @Test
    fun downAndOkPlayTheNextChannelDigitsTuneByNumberAndAHeldBTunesWithThePopUp() {
        showGuide()
        focusRow("News One")
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // OK at once after a move is swallowed; a moment later it plays the focused channel.
        awaitState(300) { true }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.awaitPlayer { viewModel.monitor.currentChannel.value?.name == "News Two" }
        // Two 1s make the number 11, Sport Extra HD.
        press(KeyEvent.KEYCODE_1)
        press(KeyEvent.KEYCODE_1)
        rule.awaitPlayer { viewModel.monitor.currentChannel.value?.name == "Sport Extra HD" }

        focusRow("Sport Live")
        // Counts every node with that text, clickable or not, so a pop-up naming the channel
        // raises the count.
        val popUps = { rule.onAllNodes(hasText("Sport Live")).fetchSemanticsNodes().size }
        val before = popUps()
        hold(KeyEvent.KEYCODE_B)
        rule.awaitPlayer { viewModel.monitor.currentChannel.value?.name == "Sport Live" && popUps() > before }
    }

    @Test
    fun afterTwoMinutesWithoutAKeyThePopUpSaysWhatPlays() {
        showGuide(withEpg = true)
        rule.onAllNodes(hasText("News One") and hasClickAction()).onFirst().performClick()
        rule.awaitPlayer { viewModel.nowPlaying().programTitle != null }
        val title = viewModel.nowPlaying().programTitle!!
        val shown = { rule.onAllNodes(hasText(title)).fetchSemanticsNodes().size }
        val before = shown()
        // Moves the main looper's clock on two minutes with no key sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        rule.awaitPlayer { shown() > before }
    }
}
