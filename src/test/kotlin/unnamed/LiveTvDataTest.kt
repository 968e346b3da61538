/*
 * Checks how playlist sources are stored, how Xtream, M3U and addon sources are fetched from the
 * base class's local server into the channel database, how the guide is built, and how overrides,
 * settings and watch positions are kept. Most tests build sources with playlistSource, save them
 * with transformAll, call refreshSource, then read back the database, the channel store or a flow.
 * JUnit makes a new instance per test, so each test gets its own channelSource and repository from
 * the entry point. Suspending calls run inside runBlocking.
 */
package unnamed

import androidx.datastore.preferences.core.edit
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Playlist sources, channel sync and the guide, as Hilt joins them, against the stub IPTV provider. */
class LiveTvDataTest : StubServerTest() {
    private val channelSource = entryPoint.channelSource()
    /**
     * Taken from the channel source, and later handed unchanged to the second ChannelSource in the
     * start-up test.
     */
    private val playlists = channelSource.playlistRepository()

    @Test
    fun keepsPlaylistSources() = runBlocking {
        val xtream = playlistSource("x", server.baseUrl(), "demo", "secret")
        val m3u = playlistSource("m", url = "${server.baseUrl()}/playlist.m3u")
        // transformAll stores whatever its lambda returns from the stored list, so appending keeps
        // the order xtream then m3u that the next assertion checks.
        playlists.transformAll { it + xtream + m3u }

        assertEquals(listOf(xtream, m3u), playlists.loadPlaylists())
        // Filtering by id drops only "x"; the playlists flow's first value already shows the
        // write.
        playlists.transformAll { list -> list.filter { it.id != "x" } }
        assertEquals(listOf(m3u), playlists.playlists.first())
    }

    @Test
    fun syncsAnXtreamSourceIntoTheDatabase() = runBlocking {
        val xtream = playlistSource("x", server.baseUrl(), "demo", "secret")
        playlists.transformAll { it + xtream }

        // refreshSource returns how many channels it wrote; this account lists five.
        assertEquals(5, channelSource.refreshSource(xtream))

        val stored = entryPoint.pageDatabase().allChannels
        assertEquals(listOf("News One", "News Two", "Sport Live", "Sport Extra HD", "Cinema Loop"), stored.map { it.name })
        // The provider's numbers are kept as given, gaps included, not renumbered from 1.
        assertEquals(listOf(1, 2, 10, 11, 20), stored.map { it.number })
        assertEquals(listOf("News", "News", "Sports", "Sports", "Movies 24/7"), stored.map { it.groupTitle })
        // A group's key is the source id and group title joined by "|", so "x|Sports" counts the
        // two sports channels.
        assertEquals(2, entryPoint.pageDatabase().countInGroup("x|Sports"))
        val news = stored.first()
        assertEquals("news1.stub", news.tvgId)
        assertEquals("${server.baseUrl()}/live/demo/secret/101.ts", news.url)
        // Catchup type "xc" with 3 as its days; the fallback test reads the same days from the
        // catchup's days field.
        assertEquals(CatchupConfig("xc", null, 3), news.catchup)
        // Cinema Loop has no guide id; the guide test later expects it to have no programmes.
        assertNull(stored.last().tvgId)
        // observeChannels already holds the refreshed rows, with no wait.
        assertEquals(stored, channelSource.observeChannels().value)
        // The provider's timezone is kept on the source.
        assertEquals("Europe/London", playlists.loadPlaylists().single().serverTimezone)
    }

    @Test
    fun fallsBackToGetPhpWhenThePlayerApiFails() = runBlocking {
        // The stub's provider on "localhost" answers player_api.php with HTTP 500.
        val xtream = playlistSource("x", "http://localhost:${server.port()}", "demo", "secret")

        // The fallback still yields the same five channels, with the stream URL built on the
        // "localhost" host that was passed in.
        assertEquals(5, channelSource.refreshSource(xtream))

        val news = entryPoint.pageDatabase().allChannels.first()
        assertEquals("News One", news.name)
        assertEquals("http://localhost:${server.port()}/live/demo/secret/101.ts", news.url)
        // The fallback path reports catchup type "default" but keeps the three days.
        assertEquals("default", news.catchup!!.type)
        assertEquals(3, news.catchup!!.days)
    }

    @Test
    fun importsAPlainM3uUrlNextToOtherSources() = runBlocking {
        // This source is refreshed without being saved to the repository first; its channels are
        // still stored.
        channelSource.refreshSource(playlistSource("x", server.baseUrl(), "demo", "secret"))
        val m3u = playlistSource("m", url = "${server.baseUrl()}/playlist.m3u")

        // The M3U source adds its own five rows beside the Xtream ones, giving ten, told apart by
        // sourceId.
        assertEquals(5, channelSource.refreshSource(m3u))

        val stored = entryPoint.pageDatabase().allChannels
        assertEquals(10, stored.size)
        assertEquals("${server.baseUrl()}/free/101.ts", stored.first { it.sourceId == "m" }.url)
        // The playlist's guide URL is kept under the source id in embeddedEpgUrls.
        assertEquals(listOf("${server.baseUrl()}/epg.xml"), entryPoint.pageDatabase().embeddedEpgUrls["m"])
    }

    @Test
    fun providerRefusalsKeepTheirMessages() = runBlocking {
        // The first refresh stores five channels, which every refused refresh below must leave in
        // place.
        channelSource.refreshSource(playlistSource("x", server.baseUrl(), "demo", "secret"))

        // refusal gives the thrown exception's message, or null if the refresh succeeded.
        assertEquals("Login failed: check the username and password", refusal(playlistSource("x", server.baseUrl(), "demo", "wrong")))
        assertEquals("Account Banned", refusal(playlistSource("x", server.baseUrl(), "banned", "secret")))
        val expired = refusal(playlistSource("x", server.baseUrl(), "old", "secret"))!!
        assertTrue(expired, expired.startsWith("Account expired on "))
        // The text after the prefix is parsed with the default locale's date format, so the
        // message must be written in that format; the parsed day has to lie in the past.
        val expiry = DateFormat.getDateInstance().parse(expired.removePrefix("Account expired on "))!!
        assertTrue(expiry.before(Date()))
        // A refused refresh leaves the stored channels alone.
        assertEquals(5, entryPoint.pageDatabase().countChannels())
    }

    @Test
    fun guideGivesNowAndNextAtAFixedClock() = runBlocking {
        val xtream = playlistSource("x", server.baseUrl(), "demo", "secret")
        playlists.transformAll { it + xtream }
        channelSource.refreshSource(xtream)

        channelSource.syncEpg(true)
        val channels = channelSource.observeChannels().value
        // buildPrograms fills programs, a map from channel id to that channel's programmes.
        channelSource.buildPrograms(LiveTvSettings(), channels)

        // The stub lays 30-minute slots on UTC half hours around its current time.
        val slot = 30 * 60_000L
        // Floors the real time to a half hour and adds ten minutes: at 14:47 UTC the clock is
        // 14:40, inside the 14:30 to 15:00 slot, so now is titled "News One at 14:30" and next
        // "News One at 15:00".
        val clock = System.currentTimeMillis() / slot * slot + 10 * 60_000L
        val programmes = channelSource.programs.value.getValue(channels.first().id)
        val now = programmes.first { clock >= it.startMs && clock < it.endMs }
        // Taking the first programme that starts at or after now's end relies on the list being
        // sorted, which the assertion on sortKey below checks.
        val next = programmes.first { it.startMs >= now.endMs }
        assertEquals("News One at ${hhmm(clock - 10 * 60_000L)}", now.title)
        assertEquals("News One at ${hhmm(clock + 20 * 60_000L)}", next.title)
        assertEquals("News", now.category)
        assertEquals(programmes.sortedBy { it.sortKey }, programmes)
        // A channel without a guide id has no programmes.
        assertEquals(emptyList<EpgItem>(), channelSource.programs.value.getValue(channels.last().id))
    }

    @Test
    fun aNewProcessSyncsTheSourcesMarkedToUpdateOnStartThenLoadsTheGuide() = runBlocking {
        val xtream = playlistSource("x", server.baseUrl(), "demo", "secret")
        // Marked not to update on start, and never refreshed here, so its lastUpdatedMs stays 0.
        val kept = playlistSource("m", url = "${server.baseUrl()}/playlist.m3u").copy(updateOnStart = false)
        playlists.transformAll { it + xtream + kept }
        channelSource.refreshSource(xtream)

        // As a new process has it: the stored sources and channels, no guide loaded.
        val started = ChannelSource(context, entryPoint.pageDatabase(), playlists, AddonTvFetcher(entryPoint.addonRepository()))
        started.syncOnStart()
        val channels = started.observeChannels().value
        started.buildPrograms(LiveTvSettings(), channels)

        val now = System.currentTimeMillis()
        val programmes = started.programs.value.getValue(channels.first().id)
        // Checked against the real clock: some programme must span the current moment.
        assertTrue(programmes.any { now >= it.startMs && now < it.endMs })
        // The source not marked to update on start was not fetched.
        val (synced, notSynced) = playlists.loadPlaylists()
        assertTrue(synced.lastUpdatedMs > 0)
        assertEquals(0L, notSynced.lastUpdatedMs)
        assertEquals(setOf("x"), channels.map { it.sourceId }.toSet())
    }

    @Test
    fun userOverridesShowInTheChannelStore() = runBlocking {
        channelSource.refreshSource(playlistSource("x", server.baseUrl(), "demo", "secret"))
        val overrides = entryPoint.channelOverrides()
        val keys = entryPoint.pageDatabase().allChannels.associate { it.name to it.id }

        // The name is given with surrounding spaces; the store shows it trimmed as "Headlines".
        overrides.setChannelName(keys.getValue("News One"), " Headlines ")
        overrides.setChannelNumber(keys.getValue("Sport Live"), 99)
        overrides.setHidden(keys.getValue("News Two"), true)
        // Hiding a group by its "sourceId|group" key hides Cinema Loop, the only channel in
        // "Movies 24/7".
        overrides.setGroupHidden("x|Movies 24/7", true)
        overrides.setFavorite(keys.getValue("Sport Extra HD"), true)
        // News One, Sport Live, News One: the recent list expected below is News One then Sport
        // Live, newest first with the repeat not listed twice.
        listOf("News One", "Sport Live", "News One").forEach { overrides.saveLastChannel(keys.getValue(it)) }

        val store = entryPoint.liveTvChannelStore()
        // The store updates its channels asynchronously, so the test polls; three is five minus
        // News Two and the hidden group.
        waitFor { store.channels.value.size == 3 }
        // Sport Live shows 99 but still sits before Sport Extra HD (11), so the overridden number
        // does not reorder the list.
        assertEquals(listOf("Headlines" to 1, "Sport Live" to 99, "Sport Extra HD" to 11), store.channels.value.map { it.name to it.number })
        val list = overrides.observeChannelList().first()
        assertEquals(setOf(keys.getValue("Sport Extra HD")), list.favorites)
        assertEquals(listOf(keys.getValue("News One"), keys.getValue("Sport Live")), list.recent)

        // Undoing an override brings the channel back as the playlist has it.
        overrides.setChannelName(keys.getValue("News One"), null)
        overrides.setHidden(keys.getValue("News Two"), false)
        // Unhiding brings back four, not five: Cinema Loop's group is still hidden.
        waitFor { store.channels.value.size == 4 }
        assertEquals(listOf("News One", "News Two"), store.channels.value.take(2).map { it.name })
    }

    @Test
    fun settingsComeFromTheStoreWithDefaultsAndBounds() = runBlocking {
        val overrides = entryPoint.channelOverrides()
        // With nothing stored, the flow gives exactly AppSettings() defaults.
        assertEquals(AppSettings(), overrides.observeSettings().first())

        entryPoint.liveTvSettingsStore().edit {
            it[ChannelOverrides.Keys.SHOW_CHANNEL_NAMES] = false
            // Out-of-range or unknown values are stored raw: the port above 65535 is clamped to
            // 65535, "SIDEWAYS" falls back to ZapMode.GROUP and "huge" to "medium", while known
            // values ("EPG", "top_left") are kept.
            it[ChannelOverrides.Keys.UDP_PROXY_PORT] = 70_000
            it[ChannelOverrides.Keys.ZAP_KEY_CHANNELS] = "SIDEWAYS"
            it[ChannelOverrides.Keys.LOGO_SOURCE] = "EPG"
            it[ChannelOverrides.Keys.PIP_SIZE] = "huge"
            it[ChannelOverrides.Keys.PIP_POSITION] = "top_left"
        }

        val settings = overrides.observeSettings().first()
        assertEquals(false, settings.showChannelNames)
        assertEquals(65535, settings.udpProxyPort)
        assertEquals(ZapMode.GROUP, settings.zapKeyChannels)
        assertEquals(LogoSource.EPG, settings.logoSource)
        assertEquals("medium", settings.pipSize)
        assertEquals("top_left", settings.pipPosition)
    }

    @Test
    fun keepsContinueWatchingAndCatchupPositions() = runBlocking {
        val entry = ChannelItem("tt1000001", "stub.cinema", "tt1000001", "series", "Space Crew", null, null, "2019", "8.3",
            "S1E2", 1, 2, "Space Crew S1E2", 2_700_000L, 1_000L)
        entryPoint.continueWatchingStore().replaceEntry(entry)
        // Same entry under another id with a later updatedAt, so it is listed first.
        entryPoint.continueWatchingStore().replaceEntry(entry.copy(id = "tt0000001", metaId = "tt0000001", updatedAt = 2_000L))

        assertEquals(listOf("tt0000001", "tt1000001"), entryPoint.continueWatchingStore().entriesFlow.value.map { it.id })
        // Gives the season stored on the entry, 1.
        assertEquals(1, entryPoint.continueWatchingStore().getLatestSeason("tt1000001"))
        // The store writes in the background; a store opened afresh reads the entries back.
        waitFor { ContinueWatchingStore(context).entriesFlow.value.size == 2 }
        assertEquals(entry, ContinueWatchingStore(context).findLatestEntry("tt1000001"))

        val resume = CatchupResumeStore.CatchupResume("x|news", 1_700_000_000_000L, "News One at 14:00", 600_000L, 1_800_000L, 5L)
        entryPoint.catchupResumeStore().save(resume)
        assertEquals(resume, entryPoint.catchupResumeStore().resumeFlow.first())
    }

    @Test
    fun addonTvCatalogBecomesAPlaylist() = runBlocking {
        // The built-in refresh is awaited before adding the addon by its URL; the added addon's id
        // then names it in the source.
        val cinema = entryPoint.addonRepository().awaitBuiltInRefresh().addAddon("${server.baseUrl()}/cinema").addon!!
        val addonSource = playlistSource("a", addon = cinema.id)

        // fetchChannels returns the catalog as M3U text, which refreshSource later parses like any
        // playlist.
        val m3u = AddonTvFetcher(entryPoint.addonRepository()).fetchChannels(addonSource, forceRefresh = false)!!

        // The catalog needs a genre, so each genre is crawled: News, then Sports.
        val lines = m3u.lines()
        assertEquals("#EXTM3U", lines.first())
        assertEquals("openstrm-addon://ch001", lines[2])
        assertTrue(lines[1].contains("group-title=\"News\""))
        // The channel name is the text after the last comma of each #EXTINF line.
        assertEquals(listOf("News One", "News Two", "Sport Live", "Sport Extra"), lines.filter { it.startsWith("#EXTINF") }.map { it.substringAfterLast(',') })

        assertEquals(4, channelSource.refreshSource(addonSource))
        val channel = entryPoint.pageDatabase().allChannels.first()
        // The addon's streams for the channel come through the addon layer.
        val streams = entryPoint.addonStreamResolver().resolveStreams(channel)
        // Streams come back in the addon's order, highest resolution first, each tagged with the
        // addon's manifest id.
        assertEquals(listOf("Stub 2160p", "Stub 1080p", "Stub 720p"), streams.map { it.name })
        assertEquals("stub.cinema", streams.first().addonManifestId)

        // A catalog whose genre is optional is listed once, whole.
        val movies = AddonTvFetcher(entryPoint.addonRepository())
            .fetchChannels(playlistSource("m", addon = cinema.id, catalog = "popular", type = "movie"), forceRefresh = false)!!
        // Reads each group-title attribute's value; a catalog with an optional genre puts every
        // channel in "All channels".
        val groups = movies.lines().filter { it.startsWith("#EXTINF") }.map { it.substringAfter("group-title=\"").substringBefore('"') }
        assertEquals(setOf("All channels"), groups.toSet())
    }

    @Test
    fun addonPlaylistErrorsAreReported() = runBlocking {
        // Passing the addon URL where an id is expected, before anything is installed, is refused
        // as not installed.
        assertEquals("The addon is not installed any more", refusal(playlistSource("a", addon = "${server.baseUrl()}/cinema")))
        val cinema = entryPoint.addonRepository().awaitBuiltInRefresh().addAddon("${server.baseUrl()}/cinema").addon!!
        assertEquals("The addon no longer offers this catalog", refusal(playlistSource("a", addon = cinema.id, catalog = "gone")))
    }

    private suspend fun refusal(source: PlaylistSource): String? =
        runCatching { channelSource.refreshSource(source) }.exceptionOrNull()?.message

    /**
     * Formats in UTC, as the guide's titles use UTC half hours.
     */
    private fun hhmm(ms: Long) = java.text.SimpleDateFormat("HH:mm").apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(Date(ms))
}
