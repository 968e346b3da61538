/*
 * Drives ChannelListPane alone with two News channels and three groups, recording each click,
 * focus and group-selection callback in lists that the assertions read afterwards. The Pane helper
 * fixes every argument except whether groups show, which channel id should take focus, and the
 * group list. The tests cover first focus when groups arrive late, which texts and clicks are
 * shown or reported, and how LocalZapperMode decides whether focusing a channel also counts as a
 * click.
 */
package unnamed

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class ChannelListPaneTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * n serves as both the channel number and part of the id and stream URL, and every channel
     * sits in group "news".
     */
    private fun channel(n: Int, name: String) = Channel(
        "src:$n", "src", "Source", name, null, null, null, "news", "News", n,
        "http://127.0.0.1/$n.ts", emptyMap(), null, null,
    )

    private val one = channel(101, "News One")
    private val two = channel(102, "News Two")
    /**
     * Only the first row carries a programme title and progress. The second row shows the
     * no-programme text.
     */
    private val rows = listOf(
        ChannelRowItem(one, null, "Morning Show", 0.4f),
        ChannelRowItem(two, null, null, null),
    )
    private val newsGroup = ChannelGroup("news", "News", 2)
    /**
     * The two special groups carry counts of 7 and 3, and the test expects "7" never to appear.
     */
    private val groups = listOf(
        ChannelGroup("__search__", "Search", 7, isSpecial = true),
        ChannelGroup("__all__", "All channels", 3, isSpecial = true),
        newsGroup,
    )
    /**
     * channelRequester lands on the row named by focusChannelId, and firstChannelRequester on the
     * first row, so the tests can move focus directly.
     */
    private val channelRequester = FocusRequester()
    private val firstChannelRequester = FocusRequester()
    /**
     * JUnit creates a new instance for each test, so these logs start empty each time.
     */
    private val clicked = mutableListOf<Channel>()
    private val focused = mutableListOf<Channel>()
    private val selected = mutableListOf<ChannelGroup>()

    /**
     * The selected group is fixed at "__all__", and the requesters the tests never use are fresh
     * ones.
     */
    @Composable
    private fun Pane(showGroups: Boolean, focusChannelId: String? = null, groups: List<ChannelGroup> = this.groups) = ChannelListPane(
        title = "Channels",
        groups = groups,
        selectedGroupId = "__all__",
        channels = rows,
        playingChannelId = null,
        focusChannelId = focusChannelId,
        showGroups = showGroups,
        showNumbers = true,
        channelListState = rememberLazyListState(),
        groupListState = rememberLazyListState(),
        channelFocusRequester = channelRequester,
        firstChannelFocusRequester = firstChannelRequester,
        lastChannelFocusRequester = FocusRequester(),
        groupFocusRequester = FocusRequester(),
        firstGroupFocusRequester = FocusRequester(),
        lastGroupFocusRequester = FocusRequester(),
        onChannelClick = { clicked += it },
        onChannelFocused = { focused += it },
        onGroupSelected = { selected += it },
    )

    @Test
    fun groupsThatComeAfterTheRailTheSelectedOneIsFocusedAndNothingIsSelected() {
        // Outside touch mode, as on a television, focus can land on a row without a click.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val shown = mutableStateOf(emptyList<ChannelGroup>())
        compose.setContent { Pane(showGroups = true, groups = shown.value) }
        // The guide's state comes some frames after the rail.
        compose.mainClock.advanceTimeBy(1_000)
        // The groups arrive only after 1 s of virtual clock, so the pane first composes with none.
        shown.value = groups
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("All channels") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // The selected group takes focus without calling onGroupSelected.
        assertEquals(emptyList<ChannelGroup>(), selected)
    }

    @Test
    fun showsGroupsAndChannelsAndReportsClicks() {
        compose.setContent { Pane(showGroups = true) }

        // Groups show their counts, and channels show their numbers because showNumbers is true.
        listOf("All channels", "3", "News", "2", "Search", "101", "News One", "Morning Show", "102", "News Two")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // The search row never shows a count; a channel without a programme says so.
        compose.onNodeWithText("7").assertDoesNotExist()
        compose.onNodeWithText("No program information").assertExists()

        compose.onNodeWithText("News Two").performClick()
        compose.onNodeWithText("News").performClick()
        // The selected group is already shown, so clicking it again reports nothing.
        compose.onNodeWithText("All channels").performClick()
        compose.runOnIdle {
            assertEquals(listOf(two), clicked)
            assertEquals(listOf(newsGroup), selected)
        }
    }

    @Test
    fun tunesOnFocusOnlyInTuneOnMoveMode() {
        // The mode is state, so changing it recomposes the pane under the new LocalZapperMode.
        val mode = mutableStateOf(ZapperMode.BrowseOnly)
        compose.setContent {
            // focusChannelId is News Two, so channelRequester targets that row.
            CompositionLocalProvider(LocalZapperMode provides mode.value) { Pane(showGroups = false, two.id) }
        }

        // Browsing: focus only reports the channel.
        compose.runOnIdle { channelRequester.requestFocus() }
        compose.runOnIdle {
            assertEquals(listOf(two), focused)
            assertEquals(emptyList<Channel>(), clicked)
        }

        // Tune on move: reaching a channel tunes it.
        mode.value = ZapperMode.TuneOnMove
        compose.waitForIdle()
        // firstChannelRequester moves focus to News One. Focus is logged cumulatively, giving two
        // then one, and only this move is clicked.
        compose.runOnIdle { firstChannelRequester.requestFocus() }
        compose.runOnIdle {
            assertEquals(listOf(two, one), focused)
            assertEquals(listOf(one), clicked)
        }
    }
}
