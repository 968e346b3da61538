/*
 * Drives MainActivity under Robolectric in a television configuration and reads back what the
 * live-TV view model writes to the registered home provider: favourite preview cards, a row per
 * group for a source, and a watch-next card for a partly watched catch-up programme. Each test
 * first syncs source x from the test server and then starts the activity so the view model loads
 * its guide. Results are awaited by polling provider rows, since the writes land after the calls
 * return. The last tests follow a card's intent back into the activity and confirm that a phone
 * configuration writes nothing.
 */
package unnamed

import android.content.ContentValues
import android.content.Intent
import android.media.tv.TvContract
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import dev.iamdeepak.openstrm.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The TV home screen's rows on the stand-in provider (stubs.TvHomeProvider), as the live-TV view
 * model writes them on a television, and the cards' way back into the app through MainActivity.
 */
@Config(qualifiers = "w960dp-h540dp-television")
class TvHomeScreenTest : StubServerTest() {
    private val home = registerTvHomeProvider()
    private lateinit var activity: ActivityController<MainActivity>

    // Destroyed, so that its view model stops taking the open requests of the tests after it.
    @After
    fun closeActivity() {
        // The guard covers a test that fails before start assigns the controller.
        if (::activity.isInitialized) activity.pause().stop().destroy()
    }

    /**
     * Adds source x and loads its channels and guide before any activity starts, so the view
     * model's first load already has programmes.
     */
    private fun syncSource() = runBlocking {
        val source = playlistSource("x", server.baseUrl(), "demo", "secret")
        entryPoint.channelSource().playlistRepository().transformAll { it + source }
        entryPoint.channelSource().refreshSource(source)
        entryPoint.channelSource().syncEpg(true)
    }

    /** MainActivity started with [intent], and the live-TV view model as its screens get it. */
    private fun start(intent: Intent = Intent(context, MainActivity::class.java)): CandidateProvider {
        // setup drives the activity through create, start and resume; its ViewModelProvider then
        // returns the same CandidateProvider instance the activity's screens hold.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val viewModel = ViewModelProvider(activity.get())[CandidateProvider::class.java]
        // start returns only once the guide has programmes, which pastProgramme relies on.
        awaitState { viewModel.channelPrograms.value.isNotEmpty() }
        return viewModel
    }

    private fun CandidateProvider.channel(name: String) = allChannels.value.first { it.name == name }

    /**
     * Takes the latest programme in the channel's guide that has already ended; getValue throws if
     * the channel has no guide entry.
     */
    private fun CandidateProvider.pastProgramme(channel: Channel) =
        channelPrograms.value.getValue(channel.id).last { it.endMs <= System.currentTimeMillis() }

    private fun openIntent(request: TvPlaybackUtils.OpenRequest) =
        Intent.parseUri(TvPlaybackUtils.buildOpenIntentUri(context, request.toKey()), Intent.URI_INTENT_SCHEME)

    private fun rowsWhereProviderIdStarts(prefix: String) = home.rows(TvContract.Channels.CONTENT_URI)
        .filter { it.getAsString(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID).startsWith(prefix) }

    private fun favouriteCards(): List<ContentValues> {
        // singleOrNull also yields null when more than one favourites row exists, so callers then
        // see no cards.
        val row = rowsWhereProviderIdStarts("openstrm.row.favorites").singleOrNull() ?: return emptyList()
        // Cards belong to the row through their channel id and are ordered highest weight first;
        // the first test expects the channel marked first at the head.
        return home.rows(TvContract.PreviewPrograms.CONTENT_URI)
            .filter { it.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == row.getAsLong(TvContract.Channels._ID) }
            .sortedByDescending { it.getAsInteger(TvContract.PreviewPrograms.COLUMN_WEIGHT) }
    }

    @Test
    fun markedFavouritesFillTheFavouritesRowWithWhatIsOnAndUnmarkingTakesACardOut() {
        syncSource()
        val viewModel = start()
        val news = viewModel.channel("News One")
        viewModel.toggleFavourite(news)
        viewModel.toggleFavourite(viewModel.channel("Sport Live"))
        // The three conditions are polled together because the cards, their now-playing text and
        // the filter's favourites set may land at different moments.
        awaitState {
            favouriteCards().map { it.getAsString("title") } == listOf("News One", "Sport Live") &&
                favouriteCards().all { it.getAsString("short_description").startsWith("Now: ") } &&
                viewModel.filterFlow.value.favorites.size == 2
        }
        // Toggling the same channel again unmarks it, leaving Sport Live's card alone in the row.
        viewModel.toggleFavourite(news)
        awaitState { favouriteCards().map { it.getAsString("title") } == listOf("Sport Live") }
    }

    @Test
    fun aSourceWithRecommendationsGetsItsGroupsRowsAndLosesThemWhenTheyAreTurnedOff() {
        syncSource()
        start()
        val settings = ViewModelProvider(activity.get())[SettingsViewModel::class.java]
        fun rowNames() = rowsWhereProviderIdStarts("openstrm.row.playlist.").map { it.getAsString("display_name") }.toSet()

        // Only the fifth argument differs between the two calls: true gives source x one row per
        // group, false removes them all.
        settings.setPlaylistSource("x", "", "", "", true, true)
        awaitState { rowNames() == setOf("News", "Sports", "Movies 24/7") }
        settings.setPlaylistSource("x", "", "", "", false, true)
        awaitState { rowNames().isEmpty() }
    }

    @Test
    fun aCatchUpProgrammeWatchedPartWayGetsAWatchNextCardWithItsPosition() {
        syncSource()
        val viewModel = start()
        val news = viewModel.channel("News One")
        val past = viewModel.pastProgramme(news)
        // A start time in the past selects that programme for catch-up playback rather than live.
        viewModel.selectProgram(news.id, past.startMs)
        awaitState { viewModel.monitor.player?.playbackState == Player.STATE_READY }
        // The position is set directly on the player; catchupPositionMs must report it before the
        // guide passes it on.
        viewModel.monitor.player!!.seekTo(300)
        awaitState { viewModel.catchupPositionMs() == 300L }
        // The guide hands the position on as it plays.
        viewModel.syncCatchupProgram()
        awaitState {
            home.rows(TvContract.WatchNextPrograms.CONTENT_URI).any {
                it.getAsString("title") == past.title && it.getAsLong("last_playback_position_millis") == 300L
            }
        }
    }

    @Test
    fun aFavouritesCardOpensTheAppOnItsChannelAndACatchUpKeyPlaysThatProgramme() {
        syncSource()
        val news = entryPoint.pageDatabase().allChannels.first { it.name == "News One" }
        runBlocking {
            // The favourite is set and its row synced without any activity, so the card exists
            // before the first launch.
            entryPoint.channelOverrides().setFavorite(news.id, true)
            entryPoint.favoritesRowSync().syncFavoritesRow()
        }
        val card = favouriteCards().single().getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI)
        // The launcher lists the app and starts its cards from its own process.
        val launch = context.packageManager.getLeanbackLaunchIntentForPackage(context.packageName)
        assertEquals(MainActivity::class.java.name, launch?.component?.className)
        // The card's intent must resolve to an exported activity for the launcher to start it.
        assertTrue(context.packageManager.resolveActivity(Intent.parseUri(card, Intent.URI_INTENT_SCHEME), 0)!!.activityInfo.exported)

        val viewModel = start(Intent.parseUri(card, Intent.URI_INTENT_SCHEME))
        awaitState { viewModel.monitor.currentChannel.value?.id == news.id }
        val past = viewModel.pastProgramme(news)
        // newIntent hands the running activity a catch-up key for the past programme, built the
        // same way as a card's intent URI.
        activity.newIntent(openIntent(TvPlaybackUtils.OpenRequest(news.id, past.startMs)))
        awaitState { viewModel.catchupState.value?.program == past }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp")
    fun onAPhoneNothingIsWritten() {
        syncSource()
        val viewModel = start()
        val news = viewModel.channel("News One")
        viewModel.toggleFavourite(news)
        viewModel.selectProgram(news.id, null)
        // The condition holds as soon as the favourite lands; the minimum wait leaves time for any
        // writes before the provider is read.
        awaitState(minimumMs = 2_000) { news.id in viewModel.filterFlow.value.favorites }
        val uris = listOf(TvContract.Channels.CONTENT_URI, TvContract.PreviewPrograms.CONTENT_URI, TvContract.WatchNextPrograms.CONTENT_URI)
        assertEquals(emptyList<ContentValues>(), uris.flatMap { home.rows(it) })
    }
}
