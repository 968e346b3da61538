/*
 * Syncs source x from the test server through the repository and checks counts, categories, item
 * ids and stream URLs. It then checks that removing the source empties the library, and that
 * series episodes, once loaded, come back from the database with the server stopped.
 */
package unnamed

import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.StubServer

/** Movies and series of a provider, as Hilt joins them, against the stub IPTV provider. */
class VodLibraryTest : StubServerTest() {
    private val repository = entryPoint.vodRepository()
    private val playlists = entryPoint.channelSource().playlistRepository()

    @Test
    fun syncImportsMoviesAndSeriesAndDropsRemovedSources() = runBlocking {
        playlists.transformAll { it + playlistSource("x", server.baseUrl(), "demo", "secret") }

        repository.syncVod()

        assertEquals(3, repository.vodCounts.value)
        assertEquals(2, repository.seriesCounts.value)
        assertEquals(listOf("Action Movies", "Dramas"), repository.getCategories(VodKind.MOVIE))
        val movies = repository.getItems(VodKind.MOVIE, "Action Movies", 60, 0)
        assertEquals(listOf("Alpha Movie", "Gamma Ray"), movies.map { it.title })
        val alpha = movies.first()
        assertEquals("x:movie:5001", alpha.id)
        // The stream URL is built from the server address, the kind, the source's user and
        // password, and the stream id.
        assertEquals("${server.baseUrl()}/movie/demo/secret/5001.mp4", alpha.streamUrl)
        assertEquals(2001, alpha.year)
        assertEquals(listOf("Laugh Lines", "Space Crew"), repository.getItems(VodKind.SERIES, null, 60, 0).map { it.title })

        // A source that leaves the list takes its movies and series with it on the next sync.
        playlists.transformAll { emptyList() }
        repository.syncVod()
        assertEquals(0, repository.vodCounts.value)
        assertEquals(0, repository.countItems(VodKind.SERIES, null))
    }

    @Test
    fun episodesLoadOnceAndComeFromTheStoreWithin12Hours() = runBlocking {
        playlists.transformAll { it + playlistSource("x", server.baseUrl(), "demo", "secret") }
        repository.syncVod()
        val series = repository.getItems(VodKind.SERIES, null, 60, 0).single { it.title == "Space Crew" }

        val episodes = repository.loadEpisodes(series)

        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1, 2 to 2), episodes.map { it.season to it.number })
        // Episode ids join the series id and the episode's own id with a colon.
        assertEquals("7001:700112", episodes[1].id)
        assertEquals("${server.baseUrl()}/series/demo/secret/700112.mp4", episodes[1].streamUrl)
        assertEquals(VodLookup.Episode(series, episodes[1]), repository.findVodItem("7001:700112"))
        // With the provider gone, a repository started afresh still has them from the store.
        server.stop()
        // A new repository over the same database, with no server to ask, must return the same
        // list.
        assertEquals(episodes, VodRepository(entryPoint.channelOverrides(), entryPoint.vodDatabase()).loadEpisodes(series))
        // Port 0 lets the system choose a free port; the restarted server is put back in the
        // shared field for whatever runs after the test.
        server = StubServer.start(0, Paths.get("stubs/data"))
    }
}
