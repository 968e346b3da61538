/*
 * Tests the data under the settings screen against the stub server: syncing playlist sources while
 * keeping each one's channel count or error, the live-TV settings store and its reset, and
 * writing, restoring and refusing backups. channelSource and overrides are taken lazily from the
 * Hilt entry point. Each test runs in runBlocking, so every suspending call ends before the
 * asserts that follow it.
 */
package unnamed

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the settings screen rests on: source syncs, the live-TV store, and backups. */
class SettingsDataTest : StubServerTest() {
    private val channelSource by lazy { entryPoint.channelSource() }
    private val overrides by lazy { entryPoint.channelOverrides() }

    @Test
    fun syncKeepsEachSourcesCountOrErrorAndDropsRemovedSources() = runBlocking {
        // Both sources use the same stub server. The stub answers the login "banned" with the
        // error "Account Banned", as the asserts expect, so one sync succeeds and one fails.
        val good = newPlaylistSource("good", "", server.baseUrl(), "demo", "secret")
        val banned = newPlaylistSource("banned", "", server.baseUrl(), "banned", "secret")
        channelSource.addPlaylist(good)
        channelSource.addPlaylist(banned)
        // refreshAll returns a job; join waits for both syncs to end.
        channelSource.refreshAll().join()

        // Destructured in the order the sources were added.
        val (syncedGood, syncedBanned) = overrides.loadSources()
        assertEquals(5, syncedGood.channelCount)
        assertNull(syncedGood.lastError)
        assertTrue(syncedGood.lastUpdatedMs > 0)
        assertEquals("Account Banned", syncedBanned.lastError)
        // The status names the failing source by id before its message, while channels counts the
        // 5 loaded from the good source.
        val status = channelSource.statusFlow.value!!
        assertFalse(status.running)
        assertEquals("banned: Account Banned", status.error)
        assertEquals(5, status.channels)

        // Removing the good source leaves no channels, in memory or in the page database, since
        // the banned one loaded none.
        channelSource.removeSource(good.id)
        assertTrue(channelSource.observeChannels().value.isEmpty())
        assertEquals(0, entryPoint.pageDatabase().countChannels())

        // Clearing all data leaves no source and no sync behind.
        overrides.clearAll()
        // resetSync returns the status flow to null.
        channelSource.resetSync()
        assertTrue(overrides.loadSources().isEmpty())
        assertNull(channelSource.statusFlow.value)
    }

    @Test
    fun liveTvSettingsShareTheirKeysWithAppSettings() = runBlocking {
        overrides.applyUpdate { it.copy(sequentialNumbers = true, zapMode = ZapMode.ALL, startPage = "HOME") }

        val settings = overrides.liveTvSettingsFlow.first()
        assertTrue(settings.sequentialNumbers)
        assertEquals(ZapMode.ALL, settings.zapMode)
        assertEquals("HOME", settings.startPage)
        // The channel list reads the same setting through AppSettings.
        assertTrue(overrides.loadSettings().sequentialNumbers)

        // Removing the stored keys makes the flow emit a default LiveTvSettings again.
        overrides.removeDefaults()
        assertEquals(LiveTvSettings(), overrides.liveTvSettingsFlow.first())
    }

    @Test
    fun backupRestoresTheLiveTvStoreAndRefusesOtherFiles() = runBlocking {
        val backups = entryPoint.backupManager()
        channelSource.addPlaylist(newPlaylistSource("m3u", "${server.baseUrl()}/playlist.m3u"))
        overrides.setFavorite("news", true)
        overrides.applyUpdate { it.copy(epgOffsetMinutes = 30) }
        // A file named by formatBackupFileName(0) in the backup directory; a successful write
        // reports a number above zero.
        val file = java.io.File(backups.getBackupDirectory(), backups.formatBackupFileName(0))
        assertTrue(backups.writeBackupFile(file).getOrThrow() > 0)

        // Wiping the store first means the favourite and the 30-minute offset can only come back
        // from the file.
        overrides.clearAll()
        val summary = backups.readBackupFile(file).getOrThrow()

        // One playlist was added, and the written file is the only one listed.
        assertEquals(1, summary.playlists)
        assertEquals(listOf(file), backups.listBackupFiles())
        assertEquals(setOf("news"), overrides.observeChannelList().first().favorites)
        assertEquals(30, overrides.liveTvSettingsFlow.first().epgOffsetMinutes)

        // Gives the thrown message, or null if parsing succeeds; the cases run empty input, bad
        // JSON, no version, newer version, then no settings.
        suspend fun refusal(text: String) = runCatching { backups.parseBackup(text.toByteArray()) }.exceptionOrNull()?.message
        assertEquals("The backup is empty", refusal(""))
        assertEquals("The file is not valid JSON", refusal("{"))
        assertEquals("The backup has no format version", refusal("""{"format":"openstrm-backup"}"""))
        assertEquals("This backup was made by a newer OpenStrm (format 2)", refusal("""{"format":"openstrm-backup","formatVersion":2}"""))
        assertEquals("The backup contains no settings", refusal("""{"format":"openstrm-backup","formatVersion":1}"""))
        // A missing file comes back as a failed Result with a message, not a thrown exception.
        assertEquals("That backup no longer exists", backups.readBackupFile(java.io.File(file.path + ".gone")).exceptionOrNull()?.message)
    }
}
