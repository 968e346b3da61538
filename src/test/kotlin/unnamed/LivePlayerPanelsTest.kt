/*
 * Tests the live player's track dialog, quality dialog, zoom and OSD. Each test tunes a stub
 * stream through the app's playback controller and composes one panel, then checks both the
 * panel's labels and the player's own state. The controller comes from the application's Hilt
 * entry point, so the composed panels and the assertions act on one shared player. The zoom test
 * finds the PlayerView's content frame by walking the window's views and reads its scale. The OSD
 * test instead loads the whole source with its guide and builds LiveOsd from the view model's
 * flows.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.media3.common.C
import androidx.media3.ui.PlayerView
import dagger.hilt.android.EntryPointAccessors
import dev.iamdeepak.openstrm.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

/** The live player's quality and track dialogs, picture zoom and OSD, on the stub provider's streams. */
@Config(qualifiers = "w960dp-h540dp")
class LivePlayerPanelsTest : StubServerTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read when the test instance is built, from the application context that the base class
     * provides.
     */
    private val playback = EntryPointAccessors.fromApplication(context, PlaybackEntryPoint::class.java).playbackController()

    /** Tunes the stub's two-language stream and waits for its audio tracks. */
    private fun tuneTwoLanguages() {
        val url = server.baseUrl() + "/media/panels/tracks.mkv"
        // A made-up channel numbered 7 whose URL is the stub's two-language file; the other fields
        // are filled in as they stand.
        playback.tuneChannel(Channel("t", "s", "Stub", "Two languages", null, null, null, "g", "Group", 7, url, emptyMap(), null, null))
        // Waits until the player reports two track groups.
        rule.awaitPlayer { playback.player!!.currentTracks.groups.size == 2 }
    }

    /**
     * single fails unless exactly one audio track is selected.
     */
    private fun selectedAudio() = tracksOfType(playback.player!!, C.TRACK_TYPE_AUDIO).single { it.isSelected }.label

    @Test
    fun theTrackDialogMarksThePlayingTrackAndSwitchesOnSelect() {
        tuneTwoLanguages()
        rule.setContent {
            val tracks = rememberLiveTracks(playback, C.TRACK_TYPE_AUDIO)
            // Selecting a track calls selectTrack on the player directly; dismissing does nothing.
            TrackDialog("Audio", tracks, { selectTrack(playback.player!!, C.TRACK_TYPE_AUDIO, it) }, {})
        }
        // The two-space check mark prefix marks the track that plays.
        rule.onNodeWithText("✓  English").assertExists()
        rule.onNodeWithText("Deutsch").performClick()
        rule.awaitPlayer { selectedAudio() == "Deutsch" }
        rule.onNodeWithText("✓  Deutsch").assertExists()
        rule.onNodeWithText("English").assertExists()
    }

    @Test
    fun theQualityDialogMarksAutoAndReportsTheStreamChosenFromOne() {
        tuneTwoLanguages()
        var chosen = 0
        // selectedStream is 1 and Main is ticked, so streams count from 1.
        rule.setContent { StreamQualityDialog(playback, {}, listOf("Main", "Backup"), selectedStream = 1, onSelectStream = { chosen = it }) }
        // An audio-only stream offers no video track, so Auto is the one quality, and chosen.
        rule.onNodeWithText("✓  Auto").assertExists()
        rule.onNodeWithText("✓  Main").assertExists()
        rule.onNodeWithText("Backup").performClick()
        // Backup, the second entry, is reported as 2.
        assertEquals(2, chosen)
        // Picking a stream leaves the quality key at Auto.
        assertEquals(AUTO_QUALITY, selectedQualityKey(playback.player!!))
    }

    @Test
    fun theZoomCycleScalesThePlayerView() {
        tuneTwoLanguages()
        val mode = mutableStateOf(AspectMode.ORIGINAL)
        rule.setContent { LivePlayerSurface(playback.player, Modifier.fillMaxSize(), useTextureView = false, aspectMode = mode.value) }
        // A function reference, so that each poll searches the view tree for the frame again.
        val frame = ::contentFrame
        // A width above zero shows the frame is laid out before its scale is read.
        rule.awaitPlayer { frame().width > 0 && frame().scaleX == 1f }
        // next() steps from ORIGINAL to SLIGHT_ZOOM at 1.15, then to 1.33, then to a fill mode.
        mode.value = mode.value.next()
        assertEquals(AspectMode.SLIGHT_ZOOM, mode.value)
        rule.awaitPlayer { frame().scaleX == 1.15f && frame().scaleY == 1.15f }
        mode.value = mode.value.next()
        rule.awaitPlayer { frame().scaleX == 1.33f }
        // No picture size is known, so the fill modes leave it at its own size.
        mode.value = mode.value.next()
        rule.awaitPlayer { frame().scaleX == 1f }
    }

    @Test
    fun theOsdShowsTheChannelAndItsProgrammeAndOpensTheGuide() {
        runBlocking {
            val source = playlistSource("x", server.baseUrl(), "demo", "secret")
            entryPoint.channelSource().playlistRepository().transformAll { it + source }
            entryPoint.channelSource().refreshSource(source)
            entryPoint.channelSource().syncEpg(true)
        }
        lateinit var viewModel: CandidateProvider
        var guideOpened = false
        rule.setContent {
            viewModel = hiltViewModel()
            val playing by viewModel.monitor.currentChannel.collectAsState()
            val programs by viewModel.channelPrograms.collectAsState()
            // Read at each composition; the programme shown is the one whose start-inclusive,
            // end-exclusive span holds this time.
            val now = System.currentTimeMillis()
            playing?.let { channel ->
                LiveOsd(channel, programs[channel.id]?.firstOrNull { now in it.startMs until it.endMs }, { guideOpened = true })
            }
        }
        rule.awaitPlayer { viewModel.allVisibleChannels().any { it.name == "News One" } }
        val channel = viewModel.allVisibleChannels().first { it.name == "News One" }
        viewModel.selectProgram(channel.id, null)
        // Waits for the programme line, which contains News One at.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("News One at", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The channel number and the name are separated by two spaces.
        rule.onNodeWithText("${channel.number}  News One").assertExists()
        rule.onNodeWithText("TV guide").performClick()
        assertTrue(guideOpened)
    }

    /** The view VideoScaling scales: the content frame of the PlayerView on the screen. */
    private fun contentFrame(): View {
        // Depth-first search that returns the first PlayerView in child order, or null if there is
        // none.
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Fails with a null error if there is no PlayerView or no content frame.
        return find(rule.activity.window.decorView)!!.findViewById<View>(androidx.media3.ui.R.id.exo_content_frame)!!
    }
}
