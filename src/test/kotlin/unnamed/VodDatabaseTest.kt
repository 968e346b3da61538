/*
 * Exercises the VOD database directly through the Hilt entry point: replacing a source's movies
 * and series from iterators along with per-kind categories, paging and filtering, duplicate
 * merging across sources, literal title search, best title matching and episode storage per
 * series. Each call returns plain results, so the tests compare lists, counts and the SourceCounts
 * pairs that imports and totals return.
 */
package unnamed

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dagger.hilt.android.EntryPointAccessors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The VOD store the movie and series jobs rest on: import, paging, search, matching, episodes. */
@RunWith(AndroidJUnit4::class)
class VodDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<App>()
    private val database = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).vodDatabase()

    @Test
    fun importsPagesAndFiltersASource() {
        val movies = listOf(item("m1", "beta", "Action"), item("m2", "Alpha", "Drama"), item("m3", "Gamma", "Action"))
        val series = listOf(item("s1", "Space Crew", "Drama", VodKind.SERIES, seriesId = "7001"))

        // The call returns the stored counts as movies then series; the category lists are passed
        // per kind, movies first.
        assertEquals(SourceCounts(3, 1), database.replaceSource("x", listOf("Drama", "Action"), listOf("Drama"), movies.iterator(), series.iterator()))

        // Paging arguments read as offset then limit: offset 0 with limit 2 gives the first two
        // titles in case-insensitive order, Alpha before beta.
        assertEquals(listOf("Alpha", "beta"), database.listItemsPage(VodKind.MOVIE, "x", null, 0, 2, false).map { it.title })
        // Offset 2 leaves only Gamma; a null source spans all sources.
        assertEquals(listOf("Gamma"), database.listItemsPage(VodKind.MOVIE, null, null, 2, 2, false).map { it.title })
        assertEquals(listOf("beta", "Gamma"), database.listItemsPage(VodKind.MOVIE, null, "Action", 0, 60, false).map { it.title })
        assertEquals(2, database.countItemsSafe(VodKind.MOVIE, null, "Action", false))
        // Categories come back sorted, not in the order they were passed.
        assertEquals(listOf("Action", "Drama"), database.listCategoriesSafe(null, VodKind.MOVIE))
        // The stored item reads back equal, headers included.
        assertEquals(movies[0], database.findItemSafe("m1"))

        // A slice passed as null keeps its rows and count; the other is replaced.
        assertEquals(SourceCounts(1, 1), database.replaceSource("x", listOf("Drama"), emptyList(), listOf(movies[1]).iterator(), null))
        assertEquals(listOf("Space Crew"), database.listItemsPage(VodKind.SERIES, "x", null, 0, 60, false).map { it.title })
        // The totals span every source: one movie from the new slice plus the series that was
        // kept.
        assertEquals(SourceCounts(1, 1), database.loadCountsSafe())

        database.deleteSource("x")
        assertEquals(SourceCounts(0, 0), database.loadCountsSafe())
        assertEquals(emptyList<String>(), database.listSourceIdsSafe())
    }

    @Test
    fun mergesDuplicatesAcrossSourcesWhenAsked() {
        database.replaceSource("x", emptyList(), emptyList(), listOf(item("x1", "Alpha"), item("x2", "Beta")).iterator(), null)
        database.replaceSource("y", emptyList(), emptyList(), listOf(item("y1", "ALPHA", source = "y")).iterator(), null)

        assertEquals(3, database.countItemsSafe(VodKind.MOVIE, null, null, false))
        // With merging on, Alpha and ALPHA from different sources count once, so 3 becomes 2.
        assertEquals(2, database.countItemsSafe(VodKind.MOVIE, null, null, true))
        assertEquals(2, database.listItemsPage(VodKind.MOVIE, null, null, 0, 60, true).size)
        // Sorted because the order of source ids is not part of what is checked.
        assertEquals(listOf("x", "y"), database.listSourceIdsSafe().sorted())
    }

    @Test
    fun searchesTitlesLiterally() {
        database.replaceSource("x", emptyList(), emptyList(),
            listOf(item("a", "50% Off"), item("b", "500 Days"), item("c", "Under_score"), item("d", "Underscore")).iterator(), null)

        // The query is trimmed and % is matched as a plain character, so 500 Days is left out.
        assertEquals(listOf("50% Off"), database.searchItemsSafe(VodKind.MOVIE, null, " 50% ", 0, 60, false).map { it.title })
        assertEquals(listOf("Under_score"), database.searchItemsSafe(VodKind.MOVIE, null, "r_s", 0, 60, false).map { it.title })
        assertEquals(2, database.countByQuerySafe(VodKind.MOVIE, null, "under", false))
        // A blank query matches nothing rather than everything.
        assertEquals(emptyList<VodItem>(), database.searchItemsSafe(VodKind.MOVIE, null, "  ", 0, 60, false))
    }

    @Test
    fun findsTheBestTitleMatch() {
        database.replaceSource("x", emptyList(), emptyList(), listOf(
            item("a", "Matrix Reloaded", year = 2003),
            item("b", "The Matrix (1999)", year = 1999),
            item("c", "Matrix", year = 2021),
        ).iterator(), null)

        // normalizeTitle drops a leading The and a bracketed year, so b and c both normalise to
        // matrix; the year 2021 then picks c.
        assertEquals("c", database.findItem(VodKind.MOVIE, "the matrix", 2021)!!.id)
        // Equal titles after normalising fall to the year.
        assertEquals("b", database.findItem(VodKind.MOVIE, "Matrix", 1999)!!.id)
        // The trailing ! does not stop the match with Matrix Reloaded, and no year is needed when
        // only one title fits.
        assertEquals("a", database.findItem(VodKind.MOVIE, "matrix reloaded!", null)!!.id)
        assertNull(database.findItem(VodKind.MOVIE, "Inception", null))
        assertEquals("matrix", database.normalizeTitle("The Matrix (1999)"))
    }

    @Test
    fun keepsEpisodesWithTheirSeries() {
        // Only the series slice is given; the episodes below are stored under x:7001, the source
        // and series id together.
        database.replaceSource("x", emptyList(), emptyList(), null, listOf(item("x:series:7001", "Space Crew", kind = VodKind.SERIES, seriesId = "7001")).iterator())
        val episodes = listOf(episode("700121", 2, 1), episode("700111", 1, 1), episode("700112", 1, 2))

        assertNull(database.latestFetchedSafe("x:7001"))
        database.replaceEpisodesSafe("x:7001", "x", episodes)

        // Episodes come back ordered by season then number, whatever order they were stored in.
        assertEquals(listOf("700111", "700112", "700121"), database.listEpisodesSafe("x:7001").map { it.id })
        // Storing episodes records a fetch time where there was none before.
        assertEquals(true, database.latestFetchedSafe("x:7001")!! > 0)
        val (series, episode) = database.loadEpisodePairSafe("700112")!!
        assertEquals("Space Crew", series.title)
        assertEquals(episodes[2], episode)
        assertNull(database.loadEpisodePairSafe("999"))
    }

    @Test
    fun playlistMoviesTakeTheirCategoriesFromTheItems() {
        val items = listOf(item("p1", "Alpha", "Drama"), item("p2", "Beta", " "), item("p3", "Gamma", "Action"), item("p4", "Delta", "Drama"))

        // Returns the number of items stored.
        assertEquals(4, database.replaceSourceItems("m3u", items.iterator()))

        // Categories are taken from the items themselves: the blank one is dropped, Drama appears
        // once and the rest are sorted.
        assertEquals(listOf("Action", "Drama"), database.listCategoriesSafe("m3u", VodKind.MOVIE))
        assertEquals(SourceCounts(4, 0), database.loadCountsSafe())
    }

    /**
     * Fills only the VodItem fields these tests use; the header map makes the round trip through
     * findItemSafe check headers too.
     */
    private fun item(
        id: String,
        title: String,
        category: String? = null,
        kind: VodKind = VodKind.MOVIE,
        source: String = "x",
        year: Int? = null,
        seriesId: String? = null,
    ) = VodItem(id, source, kind, title, category, null, year, null, 0L, null, null, "http://127.0.0.1/$id.mp4", seriesId,
        mapOf("User-Agent" to "Test"))

    /**
     * Every episode runs 2_700_000 ms, which is 45 minutes.
     */
    private fun episode(id: String, season: Int, number: Int) =
        EpisodeRecord(id, "Episode $number", season, number, 2_700_000L, null, null, "http://127.0.0.1/$id.mp4", emptyMap())
}
