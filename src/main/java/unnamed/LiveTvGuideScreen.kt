package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.delay

/**
 * The `guide` route: the channel list with its groups beside the playing channel, its programme
 * now and the EPG grid of the chosen group. Choosing a channel plays it; choosing the playing one
 * again shows it full screen, where Up and Down zap. A programme opens its menu.
 */
@Composable
fun LiveTvGuideScreen(
    onBack: () -> Unit,
    onClearCache: () -> Unit,
    onOpenSearch: () -> Unit,
    onSearchExpand: () -> Unit,
    viewModel: CandidateProvider = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsState()
    val settings by viewModel.settingsFlow.collectAsState()
    val programs by viewModel.channelPrograms.collectAsState()
    val now by viewModel.currentTime.collectAsState()
    val playing by viewModel.monitor.currentChannel.collectAsState()
    val catchup by viewModel.catchupState.collectAsState()
    var fullScreen by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf<Pair<Channel, EpgItem>?>(null) }
    val context = LocalContext.current

    // Back on the guide shows the playing channel full screen where the settings say so.
    val overlay by GuideOverlay.isVisible.collectAsState()
    LaunchedEffect(overlay) { if (overlay) fullScreen = true }

    PauseLiveTvInBackground(viewModel.monitor)
    LaunchedEffect(Unit) { channelUpdateToastCoroutine(viewModel, context) }
    // The last channel is offered again once per visit, as the settings allow.
    LaunchedEffect(Unit) { viewModel.resolveSelected()?.let { viewModel.selectProgram(it.id, null) } }

    // While a programme plays from the archive, where it stands is saved every few seconds, so it
    // resumes there, and the next programme follows the one that ends.
    LaunchedEffect(catchup != null) {
        while (catchup != null) {
            delay(5000L)
            viewModel.syncCatchupProgram()
        }
    }

    val play: (Channel) -> Unit = { channel ->
        if (channel.id == playing?.id && catchup == null) fullScreen = true
        else viewModel.selectProgram(channel.id, null)
    }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        if (fullScreen) {
            LivePlayerScreen(viewModel, onExit = {
                fullScreen = false
                GuideOverlay.hide()
            })
            return@Box
        }
        // The list and the playing channel above; the grid below them takes the whole width, so
        // its time line spans more than an hour.
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().weight(0.45f)) {
                val rows = state.activeChannels.map { channel ->
                    val current = loadCachedMap(programs, channel, now)
                    ChannelRowItem(
                        channel = channel,
                        logoUrl = channel.logo,
                        program = current?.title,
                        progress = current?.let { (now - it.startMs).toFloat() / (it.endMs - it.startMs) },
                    )
                }
                // The group rail and the channel column keep their own widths.
                Box(Modifier.width(490.dp)) {
                    ChannelListPane(
                        title = state.groups.firstOrNull { it.id == state.selectedGroup }?.name.orEmpty(),
                        groups = state.groups,
                        selectedGroupId = state.selectedGroup,
                        channels = rows,
                        playingChannelId = playing?.id,
                        focusChannelId = playing?.id,
                        showGroups = true,
                        showNumbers = settings.showChannelNumbers,
                        showLogos = settings.showChannelLogos,
                        showGroupCounts = settings.showGroupCounts,
                        channelListState = rememberLazyListState(),
                        groupListState = rememberLazyListState(),
                        channelFocusRequester = remember { FocusRequester() },
                        firstChannelFocusRequester = remember { FocusRequester() },
                        lastChannelFocusRequester = remember { FocusRequester() },
                        groupFocusRequester = remember { FocusRequester() },
                        firstGroupFocusRequester = remember { FocusRequester() },
                        lastGroupFocusRequester = remember { FocusRequester() },
                        onChannelClick = play,
                        onGroupSelected = { group -> if (group.id == "__search__") onOpenSearch() else viewModel.selectGroup(group.id) },
                    )
                }
                Row(Modifier.weight(1f).padding(16.dp)) {
                    LivePlayerSurface(
                        viewModel.monitor.player,
                        Modifier.fillMaxHeight().aspectRatio(16f / 9f),
                        useTextureView = true,
                        key = playing?.id,
                    )
                    Spacer(Modifier.width(16.dp))
                    NowPlayingInfo(playing, catchup, programs, now)
                }
            }
            Box(Modifier.fillMaxWidth().weight(0.55f).padding(horizontal = 16.dp)) {
                if (state.activeChannels.isEmpty()) {
                    LiveText(
                        text = if (state.allChannels.isEmpty()) "No channels. Add a playlist source in Settings." else "No channels in this group",
                        fontSize = 16.sp,
                    )
                } else {
                    GuideGrid(
                        channels = state.activeChannels,
                        programs = programs,
                        now = now,
                        playingChannelId = playing?.id,
                        onChannelClick = play,
                        onProgramClick = { channel, program -> menu = channel to program },
                    )
                }
            }
        }
        menu?.let { (channel, program) ->
            ProgramMenu(
                channel = channel,
                program = program,
                now = now,
                onWatch = { menu = null; viewModel.selectProgram(channel.id, null) },
                onPlayFromArchive = { menu = null; viewModel.selectProgram(channel.id, program.startMs) },
                onWatchFromBeginning = { menu = null; viewModel.commitItem(channel, program) },
                onDismiss = { menu = null },
            )
        }
    }
}

/** The playing channel's name and its programme: the archived one, or the one on now and next. */
@Composable
private fun NowPlayingInfo(playing: Channel?, catchup: CatchupState?, programs: Map<String, List<EpgItem>>, now: Long) {
    val channel = playing ?: return
    val list = programs[channel.id].orEmpty()
    val current = catchup?.program ?: loadCachedMap(programs, channel, now)
    val next = list.firstOrNull { it.startMs >= (current?.endMs ?: now) }
    Column {
        LiveText(text = "${channel.number}  ${channel.name}", fontSize = 18.sp)
        current?.let { LiveText(text = it.title, fontSize = 15.sp) }
        current?.description?.let { LiveText(text = it, fontSize = 13.sp, maxLines = 3) }
        next?.let { LiveText(text = "Next: ${it.title}", fontSize = 13.sp) }
    }
}
