/*
 * Runs DiscoverRoute inside MainActivity against the stub addon server from StubServerTest, with
 * the cinema addon installed before each test. Catalogs load asynchronously, so the tests wait on
 * visible texts such as the title count before checking which titles show. The second test stops
 * the server and starts a new one on the same port from stubs/data, so the installed addon reaches
 * it again when Retry is pressed.
 */
package unnamed

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import dev.iamdeepak.openstrm.MainActivity
import java.nio.file.Paths
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import stubs.StubServer

/** The Discover route, browsing the stub addon's movie catalog. */
class DiscoverScreenTest : StubServerTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun installTheStubAddon() {
        installStubAddons("cinema")
        rule.setContent { DiscoverRoute() }
    }

    /**
     * Unlike shown, this matches exact text only, and it waits up to 30 s.
     */
    private fun await(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Opens search, replaces the field's whole text and submits with the IME action. A single node
     * is expected to offer set-text.
     */
    private fun search(query: String) {
        rule.onNodeWithText("Search").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    @Test
    fun browsesPagesFiltersAndSearches() {
        // The stub answers pages of three; the grid asks for the rest as its end comes into view.
        await("5 titles")
        listOf("Alpha Movie", "Beta Story", "Gamma Ray", "Delta Comedy", "Epsilon").forEach { assertTrue(it, shown(it)) }

        rule.onNodeWithText("Genre").performClick()
        rule.onNodeWithText("Drama").performClick()
        await("2 titles")
        assertTrue(shown("Beta Story") && shown("Epsilon") && !shown("Alpha Movie"))

        search("eps")
        await("1 title")
        assertTrue(shown("Epsilon") && !shown("Beta Story"))

        search("zzz")
        await("No matches")
    }

    @Test
    fun aCatalogThatFailsShowsWhyAndRetryLoadsIt() {
        await("5 titles")
        // The port is kept so that the restarted server answers at the address the addon was
        // installed with.
        val port = server.port()
        server.stop()
        // Choosing another genre makes a new catalog request, which now fails.
        rule.onNodeWithText("Genre").performClick()
        rule.onNodeWithText("Comedy").performClick()
        await("Could not load this catalog")
        assertTrue(shown("Could not reach the addon"))

        // The new server replaces the field, so the tear-down acts on the running one.
        server = StubServer.start(port, Paths.get("stubs/data"))
        rule.onNodeWithText("Retry").performClick()
        await("Delta Comedy")
    }
}
