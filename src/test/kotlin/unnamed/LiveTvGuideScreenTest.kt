/*
 * Drives the guide screen inside the main activity with a view model from Hilt, after an Xtream
 * source and its guide are synced from the base class's local server. Tests find clickable rows by
 * their text, click them or send remote key presses through the activity, and wait on the view
 * model's state and player. showGuide returns a setter for the view model's key, so a test can put
 * a fresh view model under the same content and see what it keeps: favourites, recents, order and
 * the last channel. Channels and the guide must be synced before showGuide for the screen to show
 * them.
 */
package unnamed

import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.media3.common.Player
import dev.iamdeepak.openstrm.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The `guide` route's screen with the live-TV view model, on the stub provider's Xtream source. */
@Config(qualifiers = "w960dp-h540dp")
class LiveTvGuideScreenTest : StubServerTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Assigned during composition, so after a rebuild it points at the view model on screen; read
     * only after showGuide.
     */
    private lateinit var viewModel: CandidateProvider
    private val overrides = entryPoint.channelOverrides()

    /**
     * Saves the source, loads its channels, then syncs the guide, all before any content is set.
     */
    private fun syncSource() = runBlocking {
        val source = playlistSource("x", server.baseUrl(), "demo", "secret")
        entryPoint.channelSource().playlistRepository().transformAll { it + source }
        entryPoint.channelSource().refreshSource(source)
        entryPoint.channelSource().syncEpg(true)
    }

    /** The guide as its route shows it; a new [generation] builds a new view model. */
    private fun showGuide(): (Int) -> Unit {
        // Lives outside composition; changing it recomposes with a new key, and hiltViewModel
        // returns a different instance for a different key.
        var generation by mutableIntStateOf(0)
        rule.setContent {
            viewModel = hiltViewModel(key = "guide$generation")
            LiveTvGuideScreen({}, {}, {}, {}, viewModel)
        }
        return { generation = it }
    }

    private fun await(text: String, substring: Boolean = false) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring) and hasClickAction()).onFirst().performClick()

    private fun playing() = viewModel.monitor.currentChannel.value?.name

    private fun awaitReady() = rule.awaitPlayer { viewModel.monitor.player?.playbackState == Player.STATE_READY }

    /**
     * Floors to a 1_800_000 ms (half-hour) boundary in UTC, as the programme titles are named:
     * 14:47 UTC gives "14:30".
     */
    private fun halfHour(ms: Long) = SimpleDateFormat("HH:mm", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(ms / 1_800_000L * 1_800_000L))

    @Test
    fun showsGroupsChannelsAndTheProgrammeNowPlaysAChannelAndZaps() {
        syncSource()
        showGuide()
        await("News One")
        // Three fixed entries and "All channels" come before the source's own groups, in playlist
        // order.
        assertEquals(
            listOf("Search", "Favorites", "Recently watched", "All channels", "News", "Sports", "Movies 24/7"),
            viewModel.uiState.value.groups.map { it.name },
        )
        await("News One at ${halfHour(System.currentTimeMillis())}", substring = true)

        click("News One")
        awaitReady()
        assertEquals("News One", playing())
        // The playing channel chosen again fills the screen, where Up zaps to the next channel.
        click("News One")
        key(KeyEvent.KEYCODE_DPAD_UP)
        rule.awaitPlayer { playing() == "News Two" }
    }

    @Test
    fun favouritesRecentsAndOrderStayAndTheLastChannelPlaysAgainAfterTheViewModelIsRebuilt() {
        syncSource()
        // Turned on before the first view model, so a rebuilt one resumes the last channel.
        runBlocking { overrides.applyUpdate { it.copy(autoPlayLastChannel = true) } }
        val rebuild = showGuide()
        await("Sport Live")
        click("Sport Live")
        rule.awaitPlayer { playing() == "Sport Live" }
        val sport = viewModel.monitor.currentChannel.value!!
        // Waits for the last channel to be saved before rebuilding, so the new view model can read
        // it.
        rule.awaitPlayer { viewModel.filterFlow.value.lastChannelId == sport.id }
        viewModel.toggleFavourite(sport)
        rule.awaitPlayer { sport.id in viewModel.filterFlow.value.favorites }

        // A new key, so a new view model reads favourites, recents and the last channel back from
        // storage.
        rebuild(1)
        await("Favorites")
        click("Favorites")
        rule.awaitPlayer { viewModel.uiState.value.activeChannels.map { it.name } == listOf("Sport Live") }
        click("Recently watched")
        rule.awaitPlayer { viewModel.uiState.value.activeChannels.map { it.name } == listOf("Sport Live") }
        // The reorder mode's commit puts the group's channels in the user's order.
        viewModel.selectGroup(sport.groupId)
        val extra = viewModel.allChannels.value.first { it.name == "Sport Extra HD" }
        // The ids in their new order: Sport Extra HD before Sport Live.
        viewModel.commitOrder(sport.groupId, listOf(extra.id, sport.id))
        rule.awaitPlayer { viewModel.uiState.value.activeChannels.map { it.name } == listOf("Sport Extra HD", "Sport Live") }
        // The new view model offers the last channel again.
        rule.awaitPlayer { viewModel.catchupState.value == null && playing() == "Sport Live" }
    }

    @Test
    fun renamedAndHiddenChannelsShowAsTheOverridesSay() {
        syncSource()
        val ids = entryPoint.pageDatabase().allChannels.associate { it.name to it.id }
        runBlocking {
            overrides.setChannelName(ids.getValue("News One"), "Headlines")
            overrides.setHidden(ids.getValue("News Two"), true)
        }
        showGuide()
        await("Headlines")
        // The renamed channel keeps its place; the hidden one is gone from the list and from every
        // node.
        rule.awaitPlayer { viewModel.uiState.value.activeChannels.map { it.name } == listOf("Headlines", "Sport Live", "Sport Extra HD", "Cinema Loop") }
        assertTrue(rule.onAllNodes(hasText("News Two")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aPastProgrammePlaysFromTheArchiveAndResumesWhereItStopped() {
        syncSource()
        showGuide()
        val now = "News One at ${halfHour(System.currentTimeMillis())}"
        // The slot before the current one, floored to its half hour.
        val past = "News One at ${halfHour(System.currentTimeMillis() - 1_800_000L)}"
        await(now)
        // On the remote: from the programme on now, Left to the one before, OK opens its menu.
        fun openMenu(from: String, vararg keys: Int) {
            // The last such node is the grid's cell; the first is the channel list's row.
            rule.waitForIdle()
            // Focus goes to the last match, the grid cell, so the arrow keys move within the grid.
            rule.onAllNodes(hasText(from) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.RequestFocus)
            keys.forEach { key(it) }
            key(KeyEvent.KEYCODE_DPAD_CENTER)
            await("Play from archive")
            click("Play from archive")
        }
        val openPast = { openMenu(now, KeyEvent.KEYCODE_DPAD_LEFT) }
        openPast()
        awaitReady()
        assertEquals(past, viewModel.catchupState.value!!.program.title)
        val uri = viewModel.monitor.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertTrue(uri, uri.contains("/timeshift/demo/secret/"))
        // Paused, a seek within what is loaded moves the player in place.
        rule.runOnIdle { viewModel.monitor.player!!.pause(); viewModel.seekTo(400) }
        rule.awaitPlayer { viewModel.monitor.player!!.currentPosition == 400L }
        // offsetMs stays 0: the seek moved the loaded stream rather than reopening it at an
        // offset.
        assertEquals(0L, viewModel.catchupState.value!!.offsetMs)

        // Where it stood is kept; played again from the guide, it starts there.
        rule.runOnIdle { viewModel.monitor.player!!.seekTo(300) }
        // Waits until the view model reports the player's new position before saving it.
        rule.awaitPlayer { viewModel.catchupPositionMs() == 300L }
        viewModel.syncCatchupProgram()
        rule.awaitPlayer { runBlocking { entryPoint.catchupResumeStore().resumeFlow.first()?.positionMs } == 300L }
        // No arrow keys: the past cell is focused directly and reopened from the archive.
        openMenu(past)
        rule.awaitPlayer { viewModel.catchupState.value?.offsetMs == 300L }
    }

    /** A press and release, as the remote sends them. */
    private fun key(code: Int) = rule.runOnIdle {
        // Down and up share one time, as a quick press.
        val now = SystemClock.uptimeMillis()
        rule.activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        rule.activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
    }

    @Test
    fun aFinishedSyncShowsTheChannelsUpdatedToast() {
        syncSource()
        showGuide()
        await("News One")
        // Refreshed by id, while the guide is on screen, to raise the toast.
        runBlocking { entryPoint.channelSource().refreshSource("x") }
        rule.awaitPlayer { ShadowToast.getTextOfLatestToast() == "Channels updated" }
    }

    @Test
    fun aSourceWithNoChannelsShowsTheEmptyState() {
        showGuide()
        // No source was synced, so the empty-state text must appear; matched as a substring.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("No channels", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
