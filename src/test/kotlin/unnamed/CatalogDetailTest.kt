package unnamed

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.hilt.navigation.compose.hiltViewModel
import dev.iamdeepak.openstrm.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

/** An addon title's detail over the Discover route, on both stub addons. */
@Config(qualifiers = "w960dp-h540dp")
class CatalogDetailTest : StubServerTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var cinema: String
    private lateinit var playback: PlaybackViewModel
    private lateinit var player: PlayerViewModel

    @Before
    fun installTheStubAddons() {
        cinema = installStubAddons("cinema", "extra").first()
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun open(preview: MetaPreview) = rule.setContent {
        playback = hiltViewModel()
        player = hiltViewModel()
        // A remote control's keys, not touch, so the rows can take focus.
        val inputMode = LocalInputModeManager.current
        LaunchedEffect(Unit) {
            inputMode.requestInputMode(InputMode.Keyboard)
            playback.loadAndSelect(cinema, preview)
        }
        DiscoverRoute()
    }

    private fun await(matcher: SemanticsMatcher) =
        rule.waitUntil(30_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The stream list: the list whose rows name the stub addons' streams. */
    private fun streams() = rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Stub ", substring = true)))

    private fun row(text: String) = hasText(text, substring = true) and hasClickAction()

    @Test
    fun aSeriesShowsItsSeasonsAndAnEpisodesStreamsWithTheirBadges() {
        open(MetaPreview("tt1000001", "series", "Space Crew", null, null, "2019", "8.3", null))
        await(row("E2  Space Crew S1E2"))
        assertTrue(shown("Season 1") && shown("Season 2") && shown("E1  Space Crew S1E1"))

        rule.onNode(row("Season 2")).performClick()
        await(row("E1  Space Crew S2E1"))
        rule.onNode(row("E1  Space Crew S2E1")).performClick()
        await(row("Stub 2160p"))
        val best = rule.onNode(row("Stub 2160p")).assert(hasText("Space Crew S2E1 2160p", substring = true))
        listOf("4K", "DV", "HDR", "Atmos", "12.5 GB").forEach { best.assert(hasText(it)) }
        // The other addon has movie streams only.
        streams().performScrollToNode(row("Stub 720p"))
        assertTrue(!shown("Extra 480p"))
    }

    @Test
    fun aMovieListsEveryAddonsStreamsAndTheStreamPickedBeforeComesFirst() {
        val movie = MetaPreview("tt0000001", "movie", "Alpha Movie", null, null, "2001", "7.1", null)
        open(movie)
        // The addons answer in either order; with nothing picked before, the first row has focus.
        rule.awaitPlayer { playback.selectedStreamFlow.value?.streams?.size == 4 }
        await(isFocused() and (hasText("Stub ", substring = true) or hasText("Extra ", substring = true)))
        assertTrue(shown("101 min") && shown("Action"))
        streams().performScrollToNode(row("Extra 480p")).performScrollToNode(row("Stub 2160p"))
            .performScrollToNode(row("Stub 720p"))
        // Picked once, the 720p stream is remembered for the title; it opens the player.
        rule.onNode(row("Stub 720p")).performClick()
        rule.awaitPlayer { player.currentItemState.value != null }
        // Back closes the player, then the detail; the title is opened again from its poster.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.awaitPlayer { player.currentItemState.value == null }
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.awaitPlayer { playback.playerFlow.value == null }
        rule.onAllNodes(row("Alpha Movie")).onFirst().performClick()
        await(isFocused() and hasText("Stub 720p", substring = true))
    }
}
