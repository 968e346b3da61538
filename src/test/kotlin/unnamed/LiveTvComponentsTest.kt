package unnamed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dagger.hilt.android.EntryPointAccessors
import dev.iamdeepak.openstrm.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The live player's surface and its pause while the app is in the background. */
@RunWith(AndroidJUnit4::class)
class LiveTvComponentsTest {
    init {
        drawScreensAlone(ApplicationProvider.getApplicationContext())
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun theLivePlayerIsShownAndPausedOnlyWhileTheAppIsInTheBackground() {
        val playback = EntryPointAccessors.fromApplication(rule.activity.application, PlaybackEntryPoint::class.java)
            .playbackController()
        val first = playback.createPlayer()
        val second = playback.createPlayer()
        var shown by mutableStateOf(first)
        var attached = 0
        playback.player = first
        first.play()
        rule.setContent {
            PauseLiveTvInBackground(playback)
            LivePlayerSurface(shown, useTextureView = false, onPlayerAttached = { attached++ })
        }
        rule.waitForIdle()
        assertSame(first, playerOn(rule.activity))

        // Stopped: the playing channel pauses; started again: it plays on.
        val scenario = rule.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(first.playWhenReady)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(first.playWhenReady)

        // A channel the user paused stays paused on return.
        first.pause()
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertFalse(first.playWhenReady)

        // Recompositions keep the bound player; another player is bound and reported once.
        shown = second
        rule.waitForIdle()
        assertSame(second, playerOn(rule.activity))
        assertEquals(2, attached)
        first.release()
        second.release()
    }
}
