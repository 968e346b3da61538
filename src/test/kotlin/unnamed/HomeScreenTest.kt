package unnamed

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.rememberNavController
import dev.iamdeepak.openstrm.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The `home` and `library` routes' screens on the stub provider's Xtream source and the stub
 * addon. The screen is tall, so every row of Home is laid out at once.
 */
@Config(qualifiers = "w960dp-h4000dp")
class HomeScreenTest : StubServerTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String) = rule.waitUntil(30_000) { shown(text) }

    @Before
    fun syncTheProvider() = runBlocking {
        val source = playlistSource("x", server.baseUrl(), "demo", "secret")
        entryPoint.channelSource().playlistRepository().transformAll { it + source }
        entryPoint.channelSource().refreshSource(source)
        entryPoint.vodRepository().syncVod()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun homeShowsEveryKindOfRowAndAFailingAddonOffersRetry() {
        installStubAddons("cinema")
        // A second addon whose server answers every catalog with HTTP 500.
        val cinema = entryPoint.addonRepository().addons.value.first { it.id.endsWith("/cinema") }
        entryPoint.addonStore().addAddon(cinema.copy(id = server.baseUrl() + "/broken"))
        val overrides = entryPoint.channelOverrides()
        runBlocking {
            val keys = entryPoint.pageDatabase().allChannels.associate { it.name to it.id }
            overrides.setFavorite(keys.getValue("Sport Extra HD"), true)
            overrides.saveLastChannel(keys.getValue("News One"))
            // Gamma Ray left part way.
            overrides.purgeStaleStreams("x:movie:5003", 30_000)
        }
        lateinit var home: HomeViewModel
        rule.setContent {
            home = hiltViewModel()
            HomeRoute(rememberNavController())
        }

        rule.waitUntil(30_000) { home.rows.value.any { row -> row.key == "continue" && row.items.any { it.title == "Gamma Ray" } } }
        listOf("Continue watching", "Favorite channels", "Sport Extra HD", "Recent channels", "News One",
            "Popular Movies · Stub Cinema", "Alpha Movie", "Dramas", "Beta Story").forEach { await(it) }
        // The broken addon's rows show Retry; the rest loaded beside them.
        await("Retry")
        assertTrue(home.rows.value.filter { it.key.contains("/broken") }.all { it.error != null })

        // OK held on a continued title, as a remote holds it, takes it off continue watching, the row with it.
        rule.onAllNodes(hasText("Gamma Ray") and hasClickAction()).onFirst().requestFocus()
            .performKeyInput { pressKey(Key.DirectionCenter, 1_000) }
        awaitState { home.rows.value.none { it.key == "continue" } }

        // Hiding the favourite channels removes their row.
        val favorites = home.rows.value.indexOfFirst { it.key == "favorites" }
        rule.onAllNodes(hasText("Hide") and hasClickAction())[favorites].performClick()
        rule.waitUntil(10_000) { !shown("Favorite channels") }
        assertFalse(shown("Sport Extra HD"))

        // Retry on the failing row asks again, and fails again; Reload fills a row anew.
        rule.onAllNodes(hasText("Retry") and hasClickAction()).onFirst().performClick()
        await("Retry")
        val recent = home.rows.value.indexOfFirst { it.key == "recent" }
        rule.onAllNodes(hasText("Reload") and hasClickAction())[recent].performClick()
        await("News One")

        // An addon's title opens the addon's detail (the addon rows come before the provider's).
        rule.onAllNodes(hasText("Alpha Movie") and hasClickAction()).onFirst().performClick()
        await("A courier races across the city.")
    }

    @Test
    fun libraryListsAKeptTitleAndOpensIt() {
        rule.setContent {
            val selection = remember { mutableStateOf<VodItem?>(null) }
            LibraryScreen(selection.value != null, { selection.value = it }, hiltViewModel())
            selection.value?.let { ItemDetailOverlay(it, { selection.value = null }, hiltViewModel()) }
        }
        await("Alpha Movie")
        rule.onAllNodes(hasText("Alpha Movie") and hasClickAction()).onFirst().performClick()
        // Its detail opens over the library, with Play.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Play") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    }
}
