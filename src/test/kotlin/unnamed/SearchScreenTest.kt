package unnamed

import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.hilt.navigation.compose.hiltViewModel
import dev.iamdeepak.openstrm.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

/** The `search` route's screen on the stub provider's Xtream source, its guide and the stub addon. */
@Config(qualifiers = "w960dp-h540dp")
class SearchScreenTest : StubServerTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String) = rule.waitUntil(30_000) { shown(text) }

    private fun click(text: String) = rule.onAllNodes(hasText(text, substring = true) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private fun type(query: String) = rule.onNode(hasSetTextAction()).performTextReplacement(query)

    @Before
    fun syncTheProvider() = runBlocking {
        val source = playlistSource("x", server.baseUrl(), "demo", "secret")
        entryPoint.channelSource().playlistRepository().transformAll { it + source }
        entryPoint.channelSource().refreshSource(source)
        entryPoint.channelSource().syncEpg(true)
        entryPoint.vodRepository().syncVod()
    }

    @Test
    fun findsChannelsProgrammesAndTitlesAndOpensThem() {
        installStubAddons("cinema")
        lateinit var live: CandidateProvider
        rule.setContent {
            live = hiltViewModel()
            LiveTvSearchScreen {}
        }

        // "ra": the channel Sport Extra HD, its programmes, and the movie Gamma Ray.
        type("ra")
        listOf("Live TV", "Sport Extra HD", "Programs", "Sport Extra HD at ", "Movies", "Gamma Ray").forEach { await(it) }
        // The series, from the provider and the addon's search catalogue.
        type("Crew")
        await("Space Crew")
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Space Crew") and hasClickAction()).fetchSemanticsNodes().size == 2 }
        type("zzqx")
        await("No results for \u201czzqx\u201d")

        // A channel plays full screen; Back returns to the results.
        type("ra")
        await("Sport Extra HD at ")
        click("Sport Extra HD")
        rule.awaitPlayer { live.monitor.currentChannel.value?.name == "Sport Extra HD" }
        rule.activity.onBackPressedDispatcher.onBackPressed()
        // A programme opens its menu; a title opens its detail: the provider's, then the addon's.
        click("Sport Extra HD at ")
        await("Watch")
        click("Cancel")
        click("Gamma Ray")
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Play") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Gamma Ray") and hasClickAction()).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(hasText("Gamma Ray") and hasClickAction())[1].performSemanticsAction(SemanticsActions.OnClick)
        await("A physicist's \"accident\" goes very wrong.")
    }

    @Test
    fun upAndDownMoveBetweenSectionsToTheirFirstItem() {
        rule.setContent { LiveTvSearchScreen {} }
        // "Sport": two channels, and their programmes (the one on now on Sport Live first).
        type("Sport")
        await("Sport Extra HD at ")
        fun focused(node: SemanticsNodeInteraction) = node.fetchSemanticsNode().config.getOrNull(SemanticsProperties.Focused) == true
        val firstChannel = rule.onAllNodes(hasText("Sport Live") and hasClickAction())[0]
        val secondChannel = rule.onAllNodes(hasText("Sport Extra HD") and hasClickAction())[0]
        val firstProgramme = rule.onAllNodes(hasText("Sport Live at ", substring = true) and hasClickAction())[0]
        secondChannel.performSemanticsAction(SemanticsActions.RequestFocus)
        // Down goes to the first card of the next row, not the one below; Up to the first channel.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        rule.waitUntil(5_000) { focused(firstProgramme) }
        press(KeyEvent.KEYCODE_DPAD_UP)
        rule.waitUntil(5_000) { focused(firstChannel) }
        // Up from the first section goes back to the query field.
        press(KeyEvent.KEYCODE_DPAD_UP)
        rule.onNode(hasSetTextAction()).assertIsFocused()
    }

    private fun press(keyCode: Int) = rule.runOnIdle {
        val now = SystemClock.uptimeMillis()
        rule.activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
        rule.activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0))
    }
}
