/*
 * Renders the movie catalogue content and a series detail overlay inside MainActivity after
 * importing source x's movies and series from the test server, then asserts on visible text and on
 * the callbacks each composable is given.
 */
package unnamed

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.hilt.navigation.compose.hiltViewModel
import dev.iamdeepak.openstrm.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

/** The Movies and Shows catalogue and a title's detail, over the stub provider's movies and series. */
// A TV-sized screen: on the default phone one the category column leaves the grid no width.
@Config(qualifiers = "w960dp-h540dp")
class VodCatalogScreenTest : StubServerTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun importProvider() = runBlocking {
        entryPoint.channelSource().playlistRepository().transformAll { it + playlistSource("x", server.baseUrl(), "demo", "secret") }
        entryPoint.vodRepository().syncVod()
    }

    /** Waits on the real clock: the catalogue reads the library on another thread. */
    private fun await(matcher: SemanticsMatcher) =
        rule.waitUntil(30_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun moviesListCategoriesAndPagesAndChooseATitle() {
        var chosen: VodItem? = null
        rule.setContent { vodCatalogContent(VodKind.MOVIE, { chosen = it }, {}, hiltViewModel<PlayerViewModel>()) }

        // The count text is plural for three titles and turns singular for one once a category is
        // picked.
        await(hasText("3 titles"))
        listOf("All", "Action Movies", "Dramas", "Alpha Movie", "Beta Story", "Gamma Ray").forEach { await(hasText(it)) }
        await(hasText("⭐ 7.1"))

        rule.onNodeWithText("Dramas").performClick()
        await(hasText("1 title"))
        await(hasText("Beta Story"))
        rule.onAllNodes(hasText("Alpha Movie")).assertCountEquals(0)
        rule.onNodeWithText("Beta Story").performClick()
        rule.waitForIdle()
        // The click hands the item to the selection callback; its id has the form
        // source:kind:number, as the library test also shows.
        assertEquals("x:movie:5002", chosen?.id)
    }

    @Test
    fun aSeriesDetailShowsItsSeasonsAndEpisodesAndBackClosesIt() {
        // Fetched straight from the repository, so the overlay is tested without going through the
        // catalogue.
        val series = runBlocking { entryPoint.vodRepository().getItems(VodKind.SERIES, null, 60, 0) }.single { it.title == "Space Crew" }
        var closed = false
        rule.setContent { ItemDetailOverlay(series, { closed = true }, hiltViewModel<PlayerViewModel>()) }

        // The header joins year, rating and category with spaced dots.
        await(hasText("2019  ·  ⭐ 8.3  ·  Drama Series"))
        await(hasText("A freighter crew drifts far from home."))
        await(hasText("Season 2"))
        // Episodes from both seasons must show, each with its number, title and runtime.
        await(hasText("E2  Space Crew S1E2  ·  45m"))
        await(hasText("E2  Space Crew S2E2  ·  45m"))

        // The back press goes through the activity's dispatcher on the UI thread; the overlay must
        // answer it by calling its close callback.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertTrue(closed)
    }
}
