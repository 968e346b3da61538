package unnamed

import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import dev.iamdeepak.openstrm.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * MainActivity as the app starts: the shell, its rail over every route, Home's rows from the rail,
 * and Back at a root route.
 */
@Config(qualifiers = "w960dp-h540dp-television")
class AppShellTest : StubServerTest() {
    override fun startsShell() = true

    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @After
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    /** Starts the app as a television does: not in touch mode, its first focusable view focused. */
    private fun start() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity {
            activity = it
            it.window.decorView.restoreDefaultFocus()
        }
    }

    private fun press(vararg keyCodes: Int) = keyCodes.forEach { code ->
        rule.runOnIdle {
            val now = SystemClock.uptimeMillis()
            activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
            activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
        }
    }

    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String) = rule.waitUntil(30_000) { shown(text) }

    private fun awaitFocus(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text) and isFocused()).fetchSemanticsNodes().isNotEmpty()
    }

    private fun railShown() = rule.onAllNodes(hasContentDescription("Settings")).fetchSemanticsNodes().isNotEmpty()

    /**
     * Goes to the rail's row [index] (Home 0 ... Search 6, Settings 7) as a user does: Left into
     * the rail, Up to its top, Down to the row, OK.
     */
    private fun railTo(index: Int) {
        press(*IntArray(3) { KeyEvent.KEYCODE_DPAD_LEFT }, *IntArray(8) { KeyEvent.KEYCODE_DPAD_UP })
        press(*IntArray(index) { KeyEvent.KEYCODE_DPAD_DOWN }, KeyEvent.KEYCODE_DPAD_CENTER)
    }

    @Test
    fun startsOnTheGuideAndTheRailReachesEveryRoute() {
        runBlocking { entryPoint.channelSource().addPlaylist(playlistSource("x", server.baseUrl(), "demo", "secret")) }
        installStubAddons("cinema")
        start()
        // The guide opens on its selected group, focused, whatever the window focused first.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("All channels", substring = true) and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        listOf(0 to "Alpha Movie", 2 to "Action Movies", 3 to "Comedy Series", 4 to "Catalog",
            5 to "Series", 1 to "All channels").forEach { (row, text) ->
            railTo(row)
            await(text)
            // A user's pause before the next key: Home's first card takes focus 80 ms after it shows.
            rule.mainClock.advanceTimeBy(1_000)
        }
        // Search takes the whole screen; Back returns to the guide and its rail.
        railTo(6)
        rule.waitUntil(30_000) { !railShown() }
        press(KeyEvent.KEYCODE_BACK)
        rule.waitUntil(30_000) { railShown() }
        // On the guide, Settings opens over it.
        railTo(7)
        await("Start screen")
        press(KeyEvent.KEYCODE_BACK)
        rule.waitUntil(30_000) { !shown("Start screen") }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun settingsOverTheGuideOpenAPageOnItsFirstRow() {
        runBlocking { entryPoint.channelSource().addPlaylist(playlistSource("x", server.baseUrl(), "demo", "secret")) }
        start()
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("All channels", substring = true) and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // Settings opens over the guide; EPG sources lists its guides only after the page draws.
        railTo(7)
        awaitFocus("Playlist sources")
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        awaitFocus("Source x")
        // The list's row leaves with the focus, which must not end on the guide under the sheet:
        // its Search row would open search, which hides the rail and takes the focus.
        rule.mainClock.advanceTimeBy(1_000)
        assertTrue(railShown())
        awaitFocus("Source x")
        // Back returns to the list on the page's row, then to the guide on its group.
        press(KeyEvent.KEYCODE_BACK)
        awaitFocus("EPG sources")
        press(KeyEvent.KEYCODE_BACK)
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("All channels", substring = true) and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        rule.mainClock.advanceTimeBy(1_000)
        assertTrue(railShown())
    }

    @Test
    fun startsOnHomeWhenSetSoAndBackAtItAsksOnceThenFinishes() {
        runBlocking { entryPoint.channelOverrides().applyUpdate { it.copy(startPage = "HOME", confirmExitByBack = true) } }
        installStubAddons("cinema")
        start()
        await("Popular Movies · Stub Cinema")
        press(KeyEvent.KEYCODE_BACK)
        rule.waitForIdle()
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        press(KeyEvent.KEYCODE_BACK)
        rule.waitForIdle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theRemoteReachesHomesRowsFromTheRail() {
        installStubAddons("cinema")
        start()
        await("No channels")
        // Left into the rail, up to Home, OK: Home opens on its first row's first card.
        press(KeyEvent.KEYCODE_DPAD_LEFT, *IntArray(8) { KeyEvent.KEYCODE_DPAD_UP }, KeyEvent.KEYCODE_DPAD_CENTER)
        awaitFocus("Alpha Movie")
        // Down reaches the next row, at its Reload.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Reload"))[1].fetchSemanticsNode().config.getOrNull(SemanticsProperties.Focused) == true }
        // Right from the rail's Home row comes to the first card, and Left from there goes back to the rail.
        press(KeyEvent.KEYCODE_DPAD_LEFT, *IntArray(8) { KeyEvent.KEYCODE_DPAD_UP }, KeyEvent.KEYCODE_DPAD_RIGHT)
        awaitFocus("Alpha Movie")
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        rule.waitUntil(10_000) { ShellState.railFocused.value }
        // OK on the addon title's card opens its detail.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        awaitFocus("Alpha Movie")
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("A courier races across the city.")
    }

    @Test
    fun withoutASourceTheGuideShowsItsEmptyState() {
        start()
        await("No channels. Add a playlist source in Settings.")
    }
}
