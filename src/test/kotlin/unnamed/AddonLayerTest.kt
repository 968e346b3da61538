/*
 * Tests the addon layer end to end. AddonRepository installs, validates, updates, disables and
 * refreshes addons, persists its list, and fetches catalogues, details and streams from the stub
 * server. AddonStreamProfileStore remembers a chosen stream, and AddonViewModel words each outcome
 * for the screen. Every test waits for the built-in addon's refresh and then adds addons by URL.
 * Persistence is checked by opening a fresh store on the same context. Failures come from a second
 * stub server stopped before use, or from stopping the shared server, which that test starts again
 * before it ends.
 */
package unnamed

import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.StubServer

/** The addon layer as Hilt joins it, against the stub addon server on 127.0.0.1. */
class AddonLayerTest : StubServerTest() {
    /**
     * The repository comes from the Hilt entry point of the base class. base is a getter, so it
     * follows server if a test replaces it.
     */
    private val repository = entryPoint.addonRepository()
    private val base: String get() = server.baseUrl()

    @Before
    fun waitForTheBuiltInAddon() {
        // Tests compare whole addon lists, so the built-in addon's refresh must finish before they
        // add their own.
        repository.awaitBuiltInRefresh()
    }

    @Test
    fun installsAnAddonByUrl() = runBlocking {
        // Installing by manifest URL stores the addon under its base URL, without manifest.json.
        val result = repository.addAddon("$base/cinema/manifest.json")

        val addon = result.addon!!
        assertEquals("$base/cinema", addon.id)
        assertEquals("Stub Cinema", addon.manifest!!.name)
        assertEquals(listOf("movie", "series", "tv"), addon.manifest!!.types)
        // The stub serves plain HTTP, so the install succeeds but carries this warning.
        assertEquals("Added over HTTP: this addon is not encrypted", result.warning)
        // The built-in addon stays first, and new installs are appended after it.
        assertEquals(listOf(CINEMETA, "$base/cinema"), repository.addons.value.map { it.id })
        // Kept: a store opened afresh reads the same list back.
        assertEquals(listOf(CINEMETA, "$base/cinema"), AddonStore(context).addons.value.map { it.id })
    }

    @Test
    fun installErrorsAreWorded() = runBlocking {
        // Blank and scheme-only inputs fail before any request. The HTTP status and JSON errors
        // come from the stub's broken, notmanifest and missing paths.
        assertEquals("Enter a valid addon URL", repository.addAddon("   ").errorMessage)
        assertEquals("Enter a valid addon URL", repository.addAddon("http://").errorMessage)
        assertEquals("The addon answered HTTP 500", repository.addAddon("$base/broken").errorMessage)
        assertEquals("The addon sent a response that is not valid JSON", repository.addAddon("$base/notmanifest").errorMessage)
        assertEquals("The addon answered HTTP 404", repository.addAddon("$base/nothing").errorMessage)
        repository.addAddon("$base/cinema")
        // An upper-case path with a trailing slash counts as the same addon as the lower-case base
        // URL, and the rejected duplicate leaves the list unchanged.
        assertEquals("This addon is already installed", repository.addAddon("$base/CINEMA/").errorMessage)
        assertEquals(listOf(CINEMETA, "$base/cinema"), repository.addons.value.map { it.id })
    }

    @Test
    fun normalizesAddonUrls() {
        // When no scheme is given, https is added. Surrounding spaces, manifest.json, the query,
        // the fragment and trailing slashes are removed.
        assertEquals("https://example.test/addon", AddonClient.normalizeAddonUrl(" example.test/addon/manifest.json/?x=1#top "))
        // An explicit http scheme is kept, and the doubled slash before manifest.json goes with
        // it.
        assertEquals("http://127.0.0.1:7000/a", AddonClient.normalizeAddonUrl("http://127.0.0.1:7000/a//manifest.json"))
        assertNull(AddonClient.normalizeAddonUrl(""))
        assertNull(AddonClient.normalizeAddonUrl("https://"))
    }

    @Test
    fun keepsInstalledAddons() = runBlocking {
        val cinema = repository.addAddon("$base/cinema").addon!!.id

        // Disabling is visible in the repository and in a freshly opened store.
        repository.setEnabled(cinema, false)
        assertFalse(repository.findAddon(cinema)!!.enabled)
        assertFalse(AddonStore(context).addons.value.first { it.id == cinema }.enabled)

        // Updating to another URL changes the addon's id to that URL, so the old id no longer
        // resolves and a second update under it is refused.
        val moved = repository.updateAddon(cinema, "$base/extra")
        assertEquals("$base/extra", moved.addon!!.id)
        assertEquals("Stub Extra", repository.findAddon("$base/extra")!!.manifest!!.name)
        assertNull(repository.findAddon(cinema))
        assertEquals("This addon is no longer installed", repository.updateAddon(cinema, "$base/cinema").errorMessage)

        // The built-in addon stays: it can be neither removed nor changed.
        assertFalse(repository.isInstalled(CINEMETA))
        // The built-in addon refuses updates with its own wording.
        assertEquals("Cinemeta is preinstalled and cannot be changed", repository.updateAddon(CINEMETA, "$base/cinema").errorMessage)
        assertTrue(repository.isInstalled("$base/extra"))
        assertEquals(listOf(CINEMETA), repository.addons.value.map { it.id })
        assertEquals(listOf(CINEMETA), AddonStore(context).addons.value.map { it.id })
    }

    @Test
    fun refreshRecordsFreshManifestsAndFailures() = runBlocking {
        // A second stub server is started only to install an addon and is then stopped, so the
        // forced refresh below cannot reach it.
        val other = StubServer.start(0, Paths.get("stubs/data"))
        val gone = repository.addAddon("${other.baseUrl()}/cinema").addon!!
        other.stop()
        val cinema = repository.addAddon("$base/cinema").addon!!
        // The refresh's lastUpdated is compared with a strict greater-than, so a few milliseconds
        // must pass after the install.
        Thread.sleep(5)

        // force refreshes both addons even though they were just installed.
        repository.refreshStale(force = true)

        val refreshed = repository.findAddon(cinema.id)!!
        assertTrue(refreshed.lastUpdated > cinema.lastUpdated)
        assertNull(refreshed.error)
        val failed = repository.findAddon(gone.id)!!
        // The failed addon keeps its manifest and fetch time, and tells why.
        assertEquals("Stub Cinema", failed.manifest!!.name)
        assertEquals(gone.lastUpdated, failed.lastUpdated)
        assertEquals("Could not reach the addon", failed.error)
    }

    @Test
    fun fetchesCatalogPagesAndDetails() = runBlocking {
        val addon = repository.addAddon("$base/cinema").addon!!
        // The cinema manifest has exactly one movie catalogue, and it supports genre, skip and
        // search.
        val movies = addon.manifest!!.catalogsFor("movie").single()
        assertTrue(movies.supportsGenre && movies.supportsSkip && movies.supportsSearch)

        // The stub pages the catalogue in threes. Skip 0 gives three titles and more to come, skip
        // 3 gives the last two, and skip 6 reports no more.
        val first = repository.fetchCatalog(addon, movies, null, 0)
        assertEquals(listOf("Alpha Movie", "Beta Story", "Gamma Ray"), first.items.map { it.name })
        assertTrue(first.hasMore)
        assertEquals(listOf("Delta Comedy", "Epsilon"), repository.fetchCatalog(addon, movies, null, 3).items.map { it.name })
        assertFalse(repository.fetchCatalog(addon, movies, null, 6).hasMore)
        // The genre filter keeps only the Action titles, checked by id. The last argument searches
        // by text.
        assertEquals(listOf("tt0000001", "tt0000003"), repository.fetchCatalog(addon, movies, "Action", 0).items.map { it.id })
        assertEquals(listOf("Gamma Ray"), repository.fetchCatalog(addon, movies, null, 0, "gamma").items.map { it.name })

        val series = repository.fetchMetadata(addon, "series", "tt1000001")
        assertEquals("Space Crew", series.name)
        // Episode ids take the form seriesId:season:episode. The last one is season 2, episode 2.
        assertEquals(listOf("tt1000001:1:1", "tt1000001:1:2", "tt1000001:2:1", "tt1000001:2:2"), series.videos.map { it.id })
        assertEquals(2, series.videos.last().season)
        assertEquals(2, series.videos.last().episode)
    }

    @Test
    fun catalogsAndDetailsAreCachedUntilForced() = runBlocking {
        val addon = repository.addAddon("$base/cinema").addon!!
        val movies = addon.manifest!!.catalogsFor("movie").single()
        repository.fetchCatalog(addon, movies, null, 0)
        repository.fetchMetadata(addon, "movie", "tt0000002")
        // With the server down, the unforced calls below can succeed only from the cache, while
        // force = true goes to the network and fails.
        server.stop()

        assertEquals(3, repository.fetchCatalog(addon, movies, null, 0).items.size)
        assertEquals("Beta Story", repository.fetchMetadata(addon, "movie", "tt0000002").name)
        val error = runCatching { repository.fetchMetadata(addon, "movie", "tt0000002", force = true) }.exceptionOrNull()
        assertEquals("Could not reach the addon", error?.message)
        // A new stub server is stored back in server, so base and any later use of it point at a
        // running one.
        server = StubServer.start(0, Paths.get("stubs/data"))
    }

    @Test
    fun unknownTitleHasNoDetails() = runBlocking {
        val addon = repository.addAddon("$base/cinema").addon!!
        // An unknown title fails with an AddonException whose own message is generic, while its
        // cause says that no details came back.
        val error = runCatching { repository.fetchMetadata(addon, "movie", "tt9999999") }.exceptionOrNull()
        assertTrue(error is AddonException)
        assertEquals("This addon's details could not be read", error!!.message)
        assertEquals("The addon returned no details for this title", error.cause!!.message)
    }

    @Test
    fun collectsStreamsFromEveryStreamAddon() = runBlocking {
        repository.addAddon("$base/cinema")
        repository.addAddon("$base/extra")
        val snapshots = mutableListOf<StreamsResult>()

        // Each snapshot is appended under a lock on the list itself.
        val result = repository.fetchStreams("movie", "tt0000001") { synchronized(snapshots) { snapshots += it } }

        assertNull(result.error)
        assertEquals(setOf("Stub 2160p", "Stub 1080p", "Stub 720p", "Extra 480p"), result.streams.map { it.name }.toSet())
        // One callback per addon, the last one holding every row.
        assertEquals(2, snapshots.size)
        // The order of the snapshots is not asserted, so only the fullest one must hold all four
        // rows.
        assertEquals(4, snapshots.maxOf { it.streams.size })
        val extra = result.streams.single { it.name == "Extra 480p" }
        assertEquals("Stub Extra", extra.addonName)

        // The extra addon serves movies only, so a series asks the cinema addon alone.
        assertEquals(3, repository.fetchStreams("series", "tt1000001:1:2").streams.size)
    }

    @Test
    fun streamRowsCarryHeadersKeysAndQuality() = runBlocking {
        repository.addAddon("$base/cinema")
        // Rows are keyed by name, so each stub quality can be checked on its own.
        val streams = repository.fetchStreams("movie", "tt0000003").streams.associateBy { it.name }

        val headers = streams.getValue("Stub 1080p").headers
        assertEquals(mapOf("Origin" to "http://example.test", "Referer" to "http://example.test/", "User-Agent" to "StubAgent"), headers.toSortedMap())
        assertEquals("en.srt", streams.getValue("Stub 1080p").subtitles.single().url.substringAfterLast('/'))
        val clearKey = streams.getValue("Stub 720p")
        // The clear key is two 32-digit hex halves joined by a colon, and the stream URL carries
        // the same halves as its kid and key parameters.
        assertEquals("0123456789abcdef0123456789abcdef:fedcba9876543210fedcba9876543210", clearKey.clearKey)
        assertTrue(clearKey.url!!.endsWith("/720/manifest.mpd?kid=0123456789abcdef0123456789abcdef&key=fedcba9876543210fedcba9876543210"))

        val best = streams.getValue("Stub 2160p")
        // The traits are read from the row's name, title and description together, and compared
        // whole against the expected TextTraits.
        val traits = TextTraits.fromStrings(best.name, best.title, best.description)
        assertEquals(TextTraits("2160p", "Atmos", "x265", 12_500_000_000L, 12.5), traits)
    }

    @Test
    fun streamErrorsGetOneLinePerAddon() = runBlocking {
        // The cinema addon comes from a server stopped right after the install, so it is installed
        // but unreachable, while the extra addon answers.
        val other = StubServer.start(0, Paths.get("stubs/data"))
        repository.addAddon("${other.baseUrl()}/cinema")
        other.stop()
        repository.addAddon("$base/extra")

        val result = repository.fetchStreams("movie", "tt0000002")

        // The reachable addon's rows still arrive, and the error line is prefixed with the failed
        // addon's name.
        assertEquals(listOf("Extra 480p"), result.streams.map { it.name })
        assertEquals("Stub Cinema: Could not reach the addon", result.error)
        // A disabled addon is not asked at all.
        repository.setEnabled("$base/extra", false)
        assertEquals(StreamsResult(emptyList(), "Stub Cinema: Could not reach the addon"), repository.fetchStreams("movie", "tt0000002"))
    }

    @Test
    fun remembersTheChosenStream() = runBlocking {
        val addon = repository.addAddon("$base/cinema").addon!!
        // The stream row is fetched first, because recordStream takes the row itself.
        val chosen = repository.fetchStreams("movie", "tt0000005").streams.single { it.name == "Stub 1080p" }

        // The profile is recorded under the movie's id, together with the addon's id and name.
        entryPoint.addonStreamProfileStore().recordStream("tt0000005", addon.id, addon.name, chosen)

        // The store writes in the background; a store opened afresh offers the choice again.
        waitFor { AddonStreamProfileStore(context).getProfile("tt0000005") != null }
        val profile = AddonStreamProfileStore(context).getProfile("tt0000005")!!
        assertEquals(addon.id, profile.addonId)
        assertEquals("Stub 1080p", profile.streamName)
        // The quality, audio and size are derived from the chosen row's texts.
        assertEquals("1080p", profile.quality)
        assertEquals("DD+", profile.audio)
        assertEquals(3_200_000_000L, profile.sizeBytes)
        // Only the recorded title gets a profile.
        assertNull(AddonStreamProfileStore(context).getProfile("tt0000001"))
    }

    @Test
    fun addonsTabAddsTogglesEditsAndRemoves() = runBlocking {
        // The view model is built directly on the test's repository.
        val viewModel = AddonViewModel(repository)

        // The view model rejects blank input itself, with wording different from the repository's,
        // before any add begins.
        viewModel.addAddon("  ")
        assertEquals("Enter an addon URL", viewModel.errorStateFlow.value)
        viewModel.addAddon("$base/cinema")
        // Adding runs asynchronously, so the test waits until isAdding clears.
        awaitState { !viewModel.isAdding.value }
        // The repository's warning wins over the plain confirmation.
        assertEquals("Added over HTTP: this addon is not encrypted", viewModel.errorStateFlow.value)
        viewModel.addAddon("$base/broken")
        awaitState { !viewModel.isAdding.value }
        assertEquals("The addon answered HTTP 500", viewModel.errorStateFlow.value)

        // New installs are appended, so the last addon is the cinema one.
        val cinema = viewModel.addons.value.last()
        // Toggling takes effect at once and clears the previous message.
        viewModel.toggleEnabled(cinema)
        assertFalse(viewModel.addons.value.last().enabled)
        assertNull(viewModel.errorStateFlow.value)

        // AddonEditResult holds the new id or an error message. The manifest URL below is
        // normalised to the addon's base URL.
        assertEquals(AddonViewModel.AddonEditResult(null, "Enter an addon URL"), viewModel.updateAddon(cinema, ""))
        assertEquals(AddonViewModel.AddonEditResult("$base/extra", null), viewModel.updateAddon(cinema, "$base/extra/manifest.json"))
        assertEquals("Updated over HTTP: this addon is not encrypted", viewModel.errorStateFlow.value)

        // The first addon is the built-in one, which cannot be removed. The removal message names
        // the addon by its manifest name.
        viewModel.removeAddon(viewModel.addons.value.first())
        assertEquals("Cinemeta is preinstalled and cannot be removed", viewModel.errorStateFlow.value)
        viewModel.removeAddon(viewModel.addons.value.last())
        assertEquals("Removed Stub Extra", viewModel.errorStateFlow.value)
        assertEquals(listOf(CINEMETA), viewModel.addons.value.map { it.url })
    }

    /**
     * The built-in addon's id, which the lists are compared against.
     */
    private companion object {
        const val CINEMETA = "https://v3-cinemeta.strem.io"
    }
}
