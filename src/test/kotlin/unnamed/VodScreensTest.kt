/*
 * Builds CatalogViewModel and IptvSearchViewModel by hand over the app's VOD repository and
 * addons, then polls their uiState. The tests cover catalogue paging past one page, category and
 * text filters, merged provider and addon search results, and a catalogue error cleared by retry.
 * Each test adds source x from the test server first, except the error test, which gives the
 * repository its own settings store.
 */
package unnamed

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The catalogue and title search view models over the VOD library and the addons. */
class VodScreensTest : StubServerTest() {

    @Test
    fun catalogPagesFiltersAndSearches() {
        addSource()
        // Playlist movies fill the library past one page.
        entryPoint.vodRepository().storeM3uMovies((1..70).map { movie("m$it", "Movie %03d".format(it)) })
        val viewModel = CatalogViewModel(entryPoint.vodRepository())

        viewModel.start()
        viewModel.setCatalog(VodCatalog(VodKind.MOVIE))
        // 73 is the 70 playlist movies plus source x's three.
        awaitState { with(viewModel.uiState.value) { !isLoading && total == 73 } }

        val first = viewModel.uiState.value
        // One page holds 60 items; loadMore brings in the other 13.
        assertEquals(60, first.items.size)
        assertEquals(true, first.hasMore)
        assertEquals(listOf("Action Movies", "Dramas", "Playlist"), first.categories)
        viewModel.loadMore()
        awaitState { viewModel.uiState.value.items.size == 73 }
        assertEquals(false, viewModel.uiState.value.hasMore)

        viewModel.setCategory("Action Movies")
        awaitState { with(viewModel.uiState.value) { !isLoading && total == 2 } }
        assertEquals(listOf("Alpha Movie", "Gamma Ray"), viewModel.uiState.value.items.map { it.title })
        viewModel.setSearchText(" gam ")
        // The search text is trimmed and applied within the chosen category.
        awaitState { with(viewModel.uiState.value) { !isLoading && total == 1 } }
        assertEquals(listOf("Gamma Ray"), viewModel.uiState.value.items.map { it.title })
        assertNull(viewModel.uiState.value.errorMessage)
    }

    @Test
    fun titleSearchMergesProviderAndAddonResults() {
        addSource()
        val addons = entryPoint.addonRepository().awaitBuiltInRefresh()
        runBlocking { addons.addAddon("${server.baseUrl()}/cinema") }
        // The built-in addon cannot be reached here.
        addons.setEnabled("https://v3-cinemeta.strem.io", false)
        val viewModel = IptvSearchViewModel(entryPoint.vodRepository(), addons)
        awaitState { entryPoint.vodRepository().vodCounts.value == 3 }

        viewModel.search("g")
        awaitState(400) { true }
        // After the pause, a one-letter query has produced nothing beyond the query itself.
        assertEquals(IptvSearchUiState(query = "g"), viewModel.uiState.value)

        viewModel.search(" gam")
        awaitState { with(viewModel.uiState.value) { activeQuery == "gam" && !loading && !searching } }
        val movies = viewModel.uiState.value.movies
        // Provider results come first as Request items, then the addon's as Entry items tagged
        // with the addon URL.
        assertEquals("Gamma Ray", (movies[0] as MovieItem.Request).item.title)
        assertEquals(MovieItem.Entry("${server.baseUrl()}/cinema", (movies[1] as MovieItem.Entry).channel), movies[1])
        assertEquals("tt0000003", (movies[1] as MovieItem.Entry).channel.id)
        assertEquals(2, movies.size)

        viewModel.search("space")
        awaitState { with(viewModel.uiState.value) { activeQuery == "space" && !loading && !searching } }
        // Both the library's series and the addon's entry named Space Crew are listed.
        assertEquals(listOf("Space Crew", "Space Crew"), viewModel.uiState.value.series.map {
            when (it) {
                is MovieItem.Request -> it.item.title
                is MovieItem.Entry -> it.channel.name
            }
        })
    }

    @Test
    fun catalogShowsItsErrorAndRetries() {
        // The settings that every page read consults are unreadable: a store over a file that is
        // not a preferences file (the app's own store is read when it starts).
        val settings = java.io.File(context.filesDir, "datastore/unreadable.preferences_pb")
        settings.parentFile!!.mkdirs()
        settings.writeText("not a preferences file")
        val store = PreferenceDataStoreFactory.create(produceFile = { settings })
        // The repository gets overrides and playlists over the unreadable store, while sharing the
        // app's database.
        val viewModel = CatalogViewModel(VodRepository(ChannelOverrides(store, PlaylistRepository(store)), entryPoint.vodDatabase()))

        viewModel.start()
        viewModel.setCatalog(VodCatalog(VodKind.MOVIE))
        awaitState { viewModel.uiState.value.errorMessage != null }
        assertEquals(false, viewModel.uiState.value.isLoading)

        // With the file deleted the store reads as empty, so retry succeeds; no source is added in
        // this test, so the total is 0.
        settings.delete()
        viewModel.retry()
        awaitState { with(viewModel.uiState.value) { !isLoading && errorMessage == null } }
        assertEquals(0, viewModel.uiState.value.total)
    }

    private fun addSource() = runBlocking {
        entryPoint.channelSource().playlistRepository().transformAll { it + playlistSource("x", server.baseUrl(), "demo", "secret") }
    }

    /**
     * Playlist movies belong to source m3u and share the category Playlist.
     */
    private fun movie(id: String, title: String) =
        VodItem(id, "m3u", VodKind.MOVIE, title, "Playlist", null, null, null, 0L, null, null, "http://127.0.0.1/$id.mp4", null, emptyMap())
}
