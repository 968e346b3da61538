/*
 * Renders GuideGrid and ProgramMenu from two hand-built channels and fixed programmes around a
 * fixed clock, so nothing depends on real time or a network. Channel a has a CatchupConfig and
 * channel b has none. The menu's channel is held in state, so a single composition shows the menu
 * for either channel. The test checks where the current programme appears, that a programme click
 * reports its channel and programme, and that the archive option follows the channel's catchup
 * config.
 */
package unnamed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The guide's EPG grid and its programme menu, drawn from plain channels and programmes. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class GuideGridTest {
    @get:Rule
    val rule = createComposeRule()

    // A fixed time, ten minutes into a half hour; programmes are set around that half hour.
    private val now = 1_750_000_200_000L
    /**
     * now % 1,800,000 is 600,000 (ten minutes), so slot is 1,749,999,600,000, the start of the
     * current half hour.
     */
    private val slot = now - now % 1_800_000L
    private val hour = 3_600_000L

    private fun channel(id: String, catchup: CatchupConfig?) =
        Channel(id, "s", "Source", "Channel $id", null, null, null, "g", "Group", id.length, "http://x/$id", emptyMap(), catchup, null)

    private fun program(channelId: String, title: String, start: Long, end: Long) =
        EpgItem(channelId, title, null, null, start, end)

    private val archived = channel("a", CatchupConfig("default", null, 3))
    private val plain = channel("b", null)
    /**
     * The Morning News programme ended an hour before slot, so it lies in the past for the menu.
     */
    private val past = program("b", "Morning News", slot - 2 * hour, slot - hour)

    @Test
    fun gridShowsProgrammesAndMenuOffersArchive() {
        // Live Match spans slot − 1 h to slot + 1 h and so covers now. Evening Film follows it for
        // 30 minutes.
        val live = program("a", "Live Match", slot - hour, slot + hour)
        val next = program("a", "Evening Film", slot + hour, slot + 3 * hour / 2)
        var clicked: Pair<Channel, EpgItem>? = null
        var menuChannel by mutableStateOf<Channel?>(null)
        rule.setContent {
            // The fourth argument, "a", marks the archived channel as the playing one.
            GuideGrid(
                listOf(archived, plain),
                mapOf("a" to listOf(live, next), "b" to listOf(past, program("b", "Cartoons", slot - hour, slot + hour))),
                now,
                "a",
                onChannelClick = {},
                onProgramClick = { c, p -> clicked = c to p },
            )
            // The menu shows only once a channel is set, and it always opens on the past
            // programme.
            menuChannel?.let { ProgramMenu(it, past, now, {}, {}, {}, {}) }
        }
        // The playing channel's programme now on shows in the details, its channel cell and the grid.
        rule.onAllNodesWithText("Live Match").assertCountEquals(3)
        // Two programmes span now, Live Match and Cartoons, and LIVE is expected twice.
        rule.onAllNodesWithText("LIVE").assertCountEquals(2)
        // The date header uses the default locale's "EEE d MMM" form of now.
        rule.onNodeWithText(SimpleDateFormat("EEE d MMM").format(Date(now))).assertExists()

        rule.onNodeWithText("Evening Film").performClick()
        assertEquals(archived to next, clicked)

        // For the past programme, the archive option appears only on the channel with a
        // CatchupConfig, while "Watch channel now" stays offered on the plain one.
        menuChannel = archived
        rule.onNodeWithText("Play from archive").assertExists()
        menuChannel = plain
        rule.onNodeWithText("Play from archive").assertDoesNotExist()
        rule.onNodeWithText("Watch channel now").assertExists()
    }
}
