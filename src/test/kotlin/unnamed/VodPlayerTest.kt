/*
 * Plays movies from source x through PlayerOverlay hosted in MainActivity, polling the activity's
 * player until its state matches. The tests check resume positions, fallback to the next stream
 * after an HTTP refusal, and which playback errors count as an expired link. show must run first,
 * since that is where the lateinit viewModel is captured from Hilt.
 */
package unnamed

import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import dev.iamdeepak.openstrm.MainActivity
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The title player as the VOD routes show it, playing the stub provider's movies. */
class VodPlayerTest : StubServerTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var viewModel: PlayerViewModel

    /** The player over an empty route, as VodRoute puts it. */
    private fun show() = rule.setContent {
        val vm = hiltViewModel<PlayerViewModel>().also { viewModel = it }
        val entry by vm.currentItemState.collectAsStateWithLifecycle()
        // The overlay is composed only while the view model has a current item, so clearing the
        // item removes it from the screen.
        entry?.let { PlayerOverlay(it, { vm.closePlayer() }, { vm.restartPlayback() }, viewModel = vm) }
    }

    private fun movie(): VodItem = runBlocking {
        entryPoint.channelSource().playlistRepository().transformAll { it + playlistSource("x", server.baseUrl(), "demo", "secret") }
        entryPoint.vodRepository().syncVod()
        // The first action movie, which the library orders as Alpha Movie.
        entryPoint.vodRepository().getItems(VodKind.MOVIE, "Action Movies", 60, 0).first()
    }

    private fun player(): Player? = playerOn(rule.activity)

    private fun await(condition: () -> Boolean) = rule.awaitPlayer(condition)

    /**
     * STATE_READY and STATE_ENDED both pass, since a short stream may already have ended when
     * checked; no player reads as 0.
     */
    private fun awaitReady() = await { (player()?.playbackState ?: 0) >= Player.STATE_READY }

    @Test
    fun aMoviePlaysAndResumesWhereItWasLeft() {
        show()
        val movie = movie()
        viewModel.play(movie, null, emptyList())
        awaitReady()
        // The test server's movie runs 500 ms.
        assertEquals(500L, player()!!.duration)

        // A movie long enough to leave halfway, under the same id. Robolectric's audio output takes
        // a stream as fast as it comes, so the player is held before it starts and moved to 3 s.
        val player = player()!!
        player.pause()
        // The listener pauses again whenever playback is asked to start, so the position stays at
        // the seek target.
        player.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (playWhenReady) player.pause()
            }
        })
        // The copy keeps the movie's id, so the resume position is stored under movie.id.
        val long = movie.copy(streamUrl = "${server.baseUrl()}/media/x/long.mp4")
        viewModel.play(long, null, emptyList())
        await { viewModel.currentItemState.value?.streamUrl == long.streamUrl && player.playbackState == Player.STATE_READY }
        player.seekTo(3_000L)
        await { player.playbackState == Player.STATE_READY && player.currentPosition == 3_000L }
        rule.activity.onBackPressedDispatcher.onBackPressed()
        await { viewModel.currentItemState.value == null }
        // The position lands in the repository's cache once the player has closed.
        await { runBlocking { entryPoint.vodRepository().cache.first()[movie.id] } == 3_000L }

        viewModel.play(long, null, emptyList())
        awaitReady()
        // Playing the same id again starts from the saved 3_000 ms.
        assertEquals(3_000L, viewModel.currentItemState.value!!.startPositionMs)
        assertTrue(player()!!.currentPosition >= 3_000L)
    }

    @Test
    fun anExpiredStreamFallsBackToTheNextStream() {
        show()
        val movie = movie()
        val good = movie.streamUrl!!
        // A wrong login answers HTTP 401, which the player takes for an expired link.
        viewModel.play(movie.copy(streamUrl = good.replace("/secret/", "/wrong/")), null, listOf(stream(null), stream(good)))
        await { viewModel.currentItemState.value?.streamUrl == good }
        awaitReady()
        // Falling back must not show the failure message.
        rule.onNodeWithText("Can't play this title").assertDoesNotExist()
    }

    @Test
    fun onlyAnHttpRefusalCountsAsAnExpiredLink() {
        fun http(code: Int) = PlaybackException(
            "failed", HttpDataSource.InvalidResponseCodeException(code, null, null, emptyMap(), DataSpec.Builder().setUri("http://x/").build(), ByteArray(0)),
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        )
        assertTrue(isStreamExpired(http(403)))
        assertFalse(isStreamExpired(http(404)))
        // For an HTTP failure the text names the status code; for other errors it reads like the
        // error code's constant name put into words.
        assertEquals("Provider answered HTTP 410", formatPlaybackError(http(410)))
        val network = PlaybackException("down", IOException(), PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        assertFalse(isStreamExpired(network))
        assertEquals("Io network connection failed", formatPlaybackError(network))
    }

    /**
     * Only url varies; every other field is empty or null.
     */
    private fun stream(url: String?) =
        StreamInfo(name = "Stream", title = null, description = null, url = url, externalUrl = null, behaviorHints = emptyMap(),
            infoHash = null, clearKey = null, headers = emptyMap(), subtitles = emptyList())
}
