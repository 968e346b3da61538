/*
 * Drives the live player's multiview by key events in MainActivity on a 960×540 dp screen, against
 * the stub server's channels. openPlayer stores and syncs an Xtream source, composes
 * LivePlayerScreen with a Hilt view model and waits until News One plays. Each test then calls
 * longOk to open the multiview, and most call pickForSlotOne to fill slot 1. pooled walks the view
 * tree for PlayerViews other than the live player's own, so the assertions count and inspect only
 * the multiview's players. Waits use awaitPlayer, which advances Compose's clock and the main
 * looper together.
 */
package unnamed

import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import dev.iamdeepak.openstrm.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

/** The multiview the live player opens on a long OK, on the stub provider's channels. */
@Config(qualifiers = "w960dp-h540dp")
class MultiviewTest : StubServerTest() {
    /**
     * The base class removes the activity's shell view after onCreate, so the screen given to
     * setContent is the only content drawn.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Set inside the composition by hiltViewModel, so every helper that reads it needs openPlayer
     * to have run first.
     */
    private lateinit var viewModel: CandidateProvider

    /** The live player playing News One, as the guide opens it. */
    private fun openPlayer() {
        // runBlocking lets the sync end before composing: transformAll appends the source to the
        // stored playlists, then refreshSource loads its channels from the stub.
        runBlocking {
            val source = playlistSource("x", server.baseUrl(), "demo", "secret")
            entryPoint.channelSource().playlistRepository().transformAll { it + source }
            entryPoint.channelSource().refreshSource(source)
        }
        rule.setContent {
            viewModel = hiltViewModel()
            LivePlayerScreen(viewModel, onExit = {})
        }
        // Selecting must wait for the channel list, since first {} throws NoSuchElementException
        // while News One is not yet loaded.
        rule.awaitPlayer { viewModel.uiState.value.activeChannels.isNotEmpty() }
        rule.runOnIdle { viewModel.selectProgram(viewModel.allChannels.value.first { it.name == "News One" }.id, null) }
        rule.awaitPlayer { viewModel.monitor.currentChannel.value?.name == "News One" }
    }

    /**
     * All events go in one runOnIdle block, in the given order, through the activity's
     * dispatchKeyEvent, as a remote's keys would.
     */
    private fun send(vararg events: KeyEvent) = rule.runOnIdle { events.forEach { rule.activity.dispatchKeyEvent(it) } }

    private fun press(keyCode: Int) {
        // Down and up share one time and repeat count 0, so the screen sees a short press.
        val now = SystemClock.uptimeMillis()
        send(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0), KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0))
    }

    /**
     * OK held: its first press and a repeat the platform marks long, then, with the multiview
     * open, the repeats and the release that a key still held goes on sending.
     */
    private fun longOk() {
        val now = SystemClock.uptimeMillis()
        val ok = KeyEvent.KEYCODE_DPAD_CENTER
        // Each repeat carries its count and FLAG_LONG_PRESS at 550 ms plus 50 per count after the
        // press: repeat(1) at now + 600, repeat(3) at now + 700.
        fun repeat(count: Int) = KeyEvent(now, now + 550 + 50 * count, KeyEvent.ACTION_DOWN, ok, count, 0,
            KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_LONG_PRESS)
        send(KeyEvent(now, now, KeyEvent.ACTION_DOWN, ok, 0), repeat(1))
        // Waits on the real clock, up to 10 s, so the later repeats reach the open multiview
        // rather than the live player.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Multiview")).fetchSemanticsNodes().isNotEmpty() }
        send(repeat(2), repeat(3), KeyEvent(now, now + 700, KeyEvent.ACTION_UP, ok, 0))
    }

    /** The multiview's players: those on screen but the live player's own. */
    private fun pooled(): List<Player> {
        // Depth-first, in child order, so the list follows layout order; the tests read the first
        // player as slot 0 and the second as slot 1.
        fun find(view: View): List<PlayerView> = listOfNotNull(view as? PlayerView) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { find(group.getChildAt(it)) } } ?: emptyList())
        // Views with no player are dropped, and the live player is excluded by identity.
        return find(rule.activity.window.decorView).mapNotNull { it.player }.filter { it !== viewModel.monitor.player }
    }

    /**
     * A missing item or URI gives the text "null", which matches no channel URL.
     */
    private fun playing(player: Player) = player.currentMediaItem?.localConfiguration?.uri.toString()

    private fun url(name: String) = viewModel.allChannels.value.first { it.name == name }.url

    /**
     * Matching is on the exact text; the first clickable match is clicked after up to 10 s of
     * waiting.
     */
    private fun click(text: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    /** Right to slot 1, OK for its menu, and [channel] of [group] from the picker. */
    private fun pickForSlotOne(group: String, channel: String, menuRow: String = "Choose channel") {
        // Right moves focus from slot 0 to slot 1, and OK opens that slot's menu.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        click(menuRow)
        click(group)
        click(channel)
        // READY, or ENDED: the stub's half-second media plays through under the test's clock.
        rule.awaitPlayer { pooled().size == 2 && pooled().all { it.playbackState >= Player.STATE_READY } }
    }

    @Test
    fun longOkOpensMultiviewWithThePlayingChannelInTheFirstSlot() {
        openPlayer()
        longOk()
        // singleOrNull is null while there are zero or two pooled players, so this holds only for
        // exactly one player on News One.
        rule.awaitPlayer { pooled().singleOrNull()?.let { playing(it) } == url("News One") }
        assertTrue(rule.onAllNodes(hasText("Multiview")).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun aChannelPickedForSlotOnePlaysInASecondPlayerAndOnlyTheFocusedSlotHasSound() {
        openPlayer()
        longOk()
        pickForSlotOne("Sports", "Sport Live")
        // The destructuring needs at least two players, in pooled()'s layout order.
        val (first, second) = pooled()
        assertEquals(listOf(url("News One"), url("Sport Live")), listOf(playing(first), playing(second)))
        // Focus went to the slot just filled.
        assertEquals(listOf(0f, 1f), listOf(first.volume, second.volume))
    }

    @Test
    fun theSlotMenuEnlargesTheSlotAndRemovesItsChannel() {
        openPlayer()
        longOk()
        pickForSlotOne("Sports", "Sport Live")
        // Reads the left edge of the first Sport Live label in root coordinates; a smaller value
        // after Enlarge shows that the slot's layout moved.
        fun labelLeft() = rule.onAllNodes(hasText("Sport Live")).onFirst().fetchSemanticsNode().boundsInRoot.left
        val before = labelLeft()
        // OK on the still-focused slot 1 opens its menu.
        press(KeyEvent.KEYCODE_DPAD_CENTER)

        click("Enlarge")
        rule.awaitPlayer { labelLeft() < before }
        click("Close")
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        click("Remove channel")
        // Removing leaves only News One's player, and the emptied slot shows the prompt asserted
        // below.
        rule.awaitPlayer { pooled().size == 1 }
        assertEquals(url("News One"), playing(pooled().single()))
        assertTrue(rule.onAllNodes(hasText("Press OK to choose a channel")).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun theSameChannelPickedTwiceKeepsOnePlayer() {
        openPlayer()
        longOk()
        pickForSlotOne("Sports", "Sport Live")
        // Kept to compare identity after the same channel is picked again.
        val second = pooled()[1]
        // Slot 1 is focused already: Right stays there.
        pickForSlotOne("Sports", "Sport Live", menuRow = "Change channel")
        assertEquals(2, pooled().size)
        // assertSame checks that it is the same instance, not just the same URL: the repeat pick
        // did not replace the player.
        assertSame(second, pooled()[1])
    }

    @Test
    fun backLeavesWithTheFocusedChannelAndReleasesEveryPooledPlayer() {
        openPlayer()
        // Favouriting News Two makes the guide list a Favorites group (id "__fav__") with one
        // channel, which the next line waits for.
        rule.runOnIdle { viewModel.toggleFavourite(viewModel.allChannels.value.first { it.name == "News Two" }) }
        rule.awaitPlayer { viewModel.uiState.value.groups.any { it.id == "__fav__" && it.count == 1 } }
        longOk()
        // Favourites is the guide's list, not a group of the database.
        pickForSlotOne("Favorites", "News Two")
        // Captured before Back, since pooled() is empty afterwards.
        val players = pooled()
        press(KeyEvent.KEYCODE_BACK)
        // Back closes the multiview and leaves the live player on the focused slot's channel.
        rule.awaitPlayer { viewModel.monitor.currentChannel.value?.name == "News Two" && pooled().isEmpty() }
        // A released player is idle and keeps no media.
        players.forEach { assertEquals(Player.STATE_IDLE, it.playbackState) }
    }
}
