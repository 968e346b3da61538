/*
 * Checks, through the Hilt entry point, that the watch-next updater saves a catch-up resume
 * position to its store, inserts one watch-next card through the content resolver and clears the
 * resume again, and that open-request keys survive channel ids holding the bar separator.
 * Robolectric's shadow resolver keeps the inserted values, so the card's columns can be read back.
 */
package unnamed

import android.app.UiModeManager
import android.content.res.Configuration
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The TV home-screen classes as Hilt hands them to the live-TV view model. Their rows against a
 * home-screen provider are a later issue's; here Robolectric's resolver only records the writes.
 */
@RunWith(AndroidJUnit4::class)
class TvHomeRowsTest {
    private val context = ApplicationProvider.getApplicationContext<App>()
    private val entryPoint = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java)

    @Test
    fun savesTheCatchUpResumeWithItsWatchNextCardAndClearsIt() = runBlocking {
        // The UI mode is switched to television before the updater runs; on a phone configuration
        // nothing is written, as the home-screen suite's phone test checks.
        shadowOf(context.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val updater = entryPoint.watchNextUpdater()
        val store = entryPoint.catchupResumeStore()
        val channel = Channel("x|101", "x", "Source x", "News One", "news1.stub", null, null, "x|News", "News", 1,
            "http://127.0.0.1/live/101.ts", emptyMap(), null, null)
        // The programme runs from 1_000 to 3_601_000 ms, so the stored duration checked below is
        // 3_600_000.
        val program = EpgItem("news1.stub", "Morning News", null, null, 1_000L, 3_601_000L)

        updater.updateProgress(channel, program, 600_000L)
        val resume = store.resumeFlow.first()!!
        assertEquals(listOf("x|101", "Morning News"), listOf(resume.channelKey, resume.title))
        assertEquals(listOf(1_000L, 600_000L, 3_600_000L), listOf(resume.programStartMs, resume.positionMs, resume.durationMs))
        val card = shadowOf(context.contentResolver).insertStatements.single().contentValues
        assertEquals("Morning News", card.getAsString("title"))
        assertEquals("Archive · News One", card.getAsString("short_description"))
        // 0 is the continue type among TvContract's watch-next types.
        assertEquals(0, card.getAsInteger("watch_next_type"))

        updater.clearCatchUp()
        assertNull(store.resumeFlow.first())
    }

    @Test
    fun openTokensKeepChannelIdsThatHoldBars() {
        val catchUp = TvPlaybackUtils.OpenRequest("x|101", 1_000L)
        // The key puts the kind and the start before the channel id, so parsing must keep
        // everything after the start, bars included, as the id.
        assertEquals("catchup|1000|x|101", catchUp.toKey())
        assertEquals(catchUp, TvPlaybackUtils.OpenRequest.parse(catchUp.toKey()))
        assertEquals(TvPlaybackUtils.OpenRequest("x|101"), TvPlaybackUtils.OpenRequest.parse("live|x|101"))
    }
}
