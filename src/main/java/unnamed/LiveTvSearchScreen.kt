/*
 * Runs one search over live TV and on-demand titles. The text field feeds IptvSearchViewModel, and
 * that view model's debounced activeQuery also drives a live section built here from
 * CandidateProvider's channel list and programme map. Both result sets go to SearchResultRows. A
 * click there either tunes the live view model and opens the full-screen live player, opens a
 * ProgramMenu, or passes a title to the detail and playback view models. Overlays stack in one Box
 * in drawing order, so each later overlay covers the earlier ones and the player overlay sits on
 * top.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The search route's screen: one query over live channels, programmes, and the provider's and
 * addons' movies and series. [onBack] leaves the screen.
 */
@Composable
fun LiveTvSearchScreen(onBack: () -> Unit) {
    val searchViewModel = hiltViewModel<IptvSearchViewModel>()
    val liveViewModel = hiltViewModel<CandidateProvider>()
    val playerViewModel = hiltViewModel<PlayerViewModel>()
    val playbackViewModel = hiltViewModel<PlaybackViewModel>()
    // titles carries both the raw text shown in the field (query) and the debounced activeQuery
    // that all result rows are built from.
    val titles by searchViewModel.uiState.collectAsStateWithLifecycle()
    val liveState by liveViewModel.uiState.collectAsState()
    val settings by liveViewModel.settingsFlow.collectAsState()
    val programs by liveViewModel.channelPrograms.collectAsState()
    val now by liveViewModel.currentTime.collectAsState()
    val catalogDetail by playbackViewModel.playerFlow.collectAsStateWithLifecycle()
    val trackState by playbackViewModel.selectedStreamFlow.collectAsStateWithLifecycle()
    val currentSource by playerViewModel.currentItemState.collectAsStateWithLifecycle()
    // Holds the channel and programme rows computed by the effect below, and is reset to an empty
    // LiveSection whenever the active query becomes empty.
    var live by remember { mutableStateOf(LiveSection()) }
    var liveFullScreen by remember { mutableStateOf(false) }
    // The programme row whose ProgramMenu is open, or null when no menu shows.
    var menu by remember { mutableStateOf<LiveSearchItem?>(null) }
    // The on-demand item shown in ItemDetailOverlay, set by a title click or by the addon detail's
    // callback.
    var selection by remember { mutableStateOf<VodItem?>(null) }
    val fieldFocus = remember { FocusRequester() }

    PauseLiveTvInBackground(liveViewModel.monitor)
    // A non-null current item of the player view model counts as playing, and that also gates the
    // addon detail below.
    val isPlaying = currentSource != null
    // The effect is keyed on isPlaying, so the flag is registered again, and the previous
    // registration disposed, each time playback starts or stops.
    DisposableEffect(isPlaying) { registerLoadingFlag(isPlaying) }
    // Keyed on Unit, so the field takes focus once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { fieldFocus.requestFocus() }

    // The live rows follow the query the title search runs (debounced, two characters or more):
    // channels by the live view model's search, programmes on now or later by their title.
    val query = titles.activeQuery
    // Reruns when the query, the programme map or the channel list changes; Compose cancels a run
    // still in progress before starting the next.
    LaunchedEffect(query, programs, liveState.allChannels) {
        if (query.isEmpty()) {
            live = LiveSection()
            return@LaunchedEffect
        }
        // One timestamp serves both lists, so "still on" means the same instant for each. A
        // programme whose endMs equals time exactly fails endMs > time and is left out.
        val time = System.currentTimeMillis()
        // The second argument of findStreams caps channel matches at 40. Each match is paired with
        // whatever loadCachedMap returns for that channel at this time.
        val channels = liveViewModel.findStreams(query, 40).map { LiveSearchItem(it, loadCachedMap(programs, it, time)) }
        // Every channel's programmes are scanned with a case-insensitive substring match; a
        // channel with no entry in programs contributes nothing through orEmpty.
        val found = liveState.allChannels.flatMap { channel ->
            programs[channel.id].orEmpty()
                .filter { it.endMs > time && it.title.contains(query, ignoreCase = true) }
                .map { LiveSearchItem(channel, it) }
        }
        // The !! holds because every item in found was built with a programme. Sorting happens
        // before the cap, so from 100 matches the 40 that start earliest are kept.
        live = LiveSection(channels, found.sortedBy { it.program!!.startMs }.take(40))
    }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(Modifier.fillMaxSize().padding(24.dp)) {
            OutlinedTextField(
                value = titles.query,
                onValueChange = searchViewModel::search,
                modifier = Modifier.fillMaxWidth().focusRequester(fieldFocus),
                placeholder = { Text("Search channels, programs, movies and series") },
                singleLine = true,
            )
            // The screen counts as empty only once the title search is neither loading nor
            // searching, so the message does not appear while titles may still arrive.
            val nothing = live.channels.isEmpty() && live.programs.isEmpty() && titles.movies.isEmpty() &&
                titles.series.isEmpty() && !titles.loading && !titles.searching
            // With an empty query the rows render, with an empty live section, instead of the
            // no-results message.
            if (query.isNotEmpty() && nothing) {
                LiveText("No results for \u201c$query\u201d", Modifier.padding(top = 24.dp), fontSize = 18.sp)
            } else {
                // A channel click tunes live playback (null start) and opens full screen. A
                // programme click opens its menu. A Request title opens the detail overlay, while
                // an Entry title loads through the playback view model. Moving up out of the rows
                // returns focus to the field.
                SearchResultRows(
                    liveItems = live,
                    vodResults = titles,
                    isEnabled = settings.use24HourClock,
                    searchQuery = query,
                    onChannelClick = {
                        liveViewModel.selectProgram(it.channel.id, null)
                        liveFullScreen = true
                    },
                    onProgramClick = { menu = it },
                    onTitleClick = { item ->
                        when (item) {
                            is MovieItem.Request -> selection = item.item
                            is MovieItem.Entry -> playbackViewModel.loadAndSelect(item.addon, item.channel)
                        }
                    },
                    onNavigateUp = { fieldFocus.requestFocus() },
                    onBack = onBack,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
        }

        menu?.let { item ->
            val channel = item.channel
            // An item without a programme renders no menu.
            val program = item.program ?: return@let
            // Clears the menu before the start action runs and then opens the full-screen player.
            // The three menu choices differ only in the start action: live with a null start,
            // selectProgram at the programme's startMs, or playFromArchive.
            val watch: (() -> Unit) -> Unit = { start -> menu = null; start(); liveFullScreen = true }
            ProgramMenu(
                channel = channel,
                program = program,
                now = now,
                onWatch = { watch { liveViewModel.selectProgram(channel.id, null) } },
                onPlayFromArchive = { watch { liveViewModel.selectProgram(channel.id, program.startMs) } },
                onWatchFromBeginning = { watch { liveViewModel.playFromArchive(channel, program) } },
                onDismiss = { menu = null },
                use24Hour = settings.use24HourClock,
            )
        }
        // Drawn after the menu, so the live player covers both the results and any menu; exiting
        // only clears the flag.
        if (liveFullScreen) LivePlayerScreen(liveViewModel, onExit = { liveFullScreen = false })

        // The title's detail and its player stack over the results as on the other routes.
        selection?.let { ItemDetailOverlay(it, { selection = null }, playerViewModel) }
        // Drawn after ItemDetailOverlay, so when its callback sets selection, the new item detail
        // opens beneath this addon detail.
        catalogDetail?.let { detail ->
            AddonTitleDetail(detail, trackState, isPlaying, playbackViewModel, playerViewModel) { selection = it }
        }
        // Placed last in the Box, so the player covers every other overlay while an item is
        // current.
        currentSource?.let { entry ->
            PlayerOverlay(entry, { playerViewModel.closePlayer() }, { playerViewModel.restartPlayback() }, viewModel = playerViewModel)
        }
    }
}
