/*
 * Hosts DiscoverRoute and VodRoute in MainActivity and drives them by clicking visible text:
 * choose a title, play a stream, press back. The view models are captured from hiltViewModel
 * inside setContent, so the player state can be watched while the routes run.
 */
package unnamed

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.media3.common.Player
import androidx.navigation.compose.rememberNavController
import dev.iamdeepak.openstrm.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

/** The Discover and Movies routes as the nav host shows them: pick a title, play it, go back. */
@Config(qualifiers = "w960dp-h540dp")
class VodRoutesTest : StubServerTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var player: PlayerViewModel
    private lateinit var playback: PlaybackViewModel

    /**
     * Matches on a substring and a click action together, so plain labels with the same text are
     * ignored.
     */
    private fun await(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onAllNodes(hasText(text, substring = true) and hasClickAction()).onFirst().performClick()

    private fun awaitReady() = rule.awaitPlayer { (playerOn(rule.activity)?.playbackState ?: 0) >= Player.STATE_READY }

    private fun back() {
        rule.activity.onBackPressedDispatcher.onBackPressed()
        // Back counts as done once the player's current item clears.
        rule.awaitPlayer { player.currentItemState.value == null }
    }

    @Test
    fun discoverPlaysAnAddonStreamAndAnExpiredOneFallsBackToAnotherAddon() {
        installStubAddons("cinema", "expired")
        rule.setContent {
            player = hiltViewModel()
            playback = hiltViewModel()
            DiscoverRoute()
        }
        await("Alpha Movie")
        click("Alpha Movie")

        // The expired link answers 401; the stream most like it, of the same quality, plays instead.
        rule.awaitPlayer { playback.selectedStreamFlow.value?.streams?.size == 4 }
        // The stream list is the scrollable node holding the Stub labels; scrolling brings the
        // wanted stream on screen before the click.
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Stub ", substring = true)))
            .performScrollToNode(hasText("Expired 1080p", substring = true))
        click("Expired 1080p")
        awaitReady()
        // The stream that plays comes from the other addon, at the same 1080 quality.
        assertTrue(player.currentItemState.value!!.streamUrl!!.contains("/tt0000001/1080.mp4"))
        // Back closes the player over the title's detail.
        back()
        // The detail's preview state stays Ready after the player closes.
        assertTrue(playback.playerFlow.value is PreviewState.Ready)
    }

    @Test
    fun moviesListsTheProvidersTitlesAndPlaysOneFromItsDetail() {
        runBlocking {
            entryPoint.channelSource().playlistRepository().transformAll { it + playlistSource("x", server.baseUrl(), "demo", "secret") }
            entryPoint.vodRepository().syncVod()
        }
        rule.setContent {
            player = hiltViewModel()
            VodRoute(rememberNavController(), VodKind.MOVIE)
        }
        // The category list showing Dramas means the catalogue has loaded.
        await("Dramas")
        click("Action Movies")
        await("Gamma Ray")
        click("Gamma Ray")

        await("Play")
        click("Play")
        awaitReady()
        assertEquals("Gamma Ray", player.currentItemState.value!!.origin.title)
        back()
        // The detail's Play button shows again once the player is gone.
        await("Play")
    }
}
