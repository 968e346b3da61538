package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.iamdeepak.openstrm.MainActivity
import kotlinx.coroutines.delay

/** How far Menu moves the time the channel menu looks at. */
private const val MENU_TIME_STEP_MS = 30 * 60_000L

/** How long the "now playing" pop-up shows. */
private const val POPUP_MS = 4000L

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
    // The remote's keys over the channel list and the guide: KeyHandler and GuideKeyEventHandler.
    val guide = remember { GuideKeyState() }
    var fullScreen by guide.fullScreen
    val menuState = remember { mutableStateOf<Pair<Channel, EpgItem>?>(null) }
    var menu by menuState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val channelListState = rememberLazyListState()
    val groupListState = rememberLazyListState()
    val channelFocus = remember { FocusRequester() }
    val groupFocus = remember { FocusRequester() }
    val firstGroupFocus = remember { FocusRequester() }
    val gridFocus = remember { FocusRequester() }
    val lastGroupFocus = remember { FocusRequester() }
    // Reorder mode shows its own order; a committed one shows until the stored order comes back.
    val shown = guide.order.value.takeIf { guide.movingId.value != null }
        ?: guide.committed.value.takeIf { it.isNotEmpty() } ?: state.activeChannels
    LaunchedEffect(state.activeChannels) { guide.committed.value = emptyList() }
    val uiState = rememberUpdatedState(state)
    val selectedGroup = rememberUpdatedState(state.selectedGroup)
    val groups = rememberUpdatedState(state.groups)
    val shownState = rememberUpdatedState(shown)
    val playingState = rememberUpdatedState(playing)
    val nowState = rememberUpdatedState(now)
    val programsState = rememberUpdatedState(programs)
    val focused = rememberUpdatedState(shown.getOrNull(guide.index.intValue))

    // Back on the guide shows the playing channel full screen where the settings say so.
    val overlay by GuideOverlay.isVisible.collectAsState()
    LaunchedEffect(overlay) { if (overlay) fullScreen = true }
    // The settings sheet opens over the guide; while it shows, the group rail is inactive, so the
    // focus the sheet drops on it selects no group (Search would open the search route).
    val settingsOpen by GuideSettings.isOpen.collectAsState()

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

    ChannelNumberEntry(viewModel, guide.digits)
    // After two minutes without a key, with nothing open over the guide, the pop-up says what plays.
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(Unit) {
        playbackPollCoroutine(
            owner = lifecycleOwner, provider = viewModel, playingFlag = guide.popupShown, playing = guide.fullScreen,
            channelState = menuState, glState = guide.movingId, channelRef = guide.menuFor, groupItem = guide.pending,
            channelItem = null, listValue = null, pendingState = null, overlayState = null,
            selectedFlag = guide.editingFavourites, titleState = null, menuState = null, sheetState = null,
            popupState = null, titleOverride = null, selection = guide.popup,
        )
    }
    LaunchedEffect(guide.popupShown.value) {
        if (!guide.popupShown.value) return@LaunchedEffect
        delay(POPUP_MS)
        guide.popupShown.value = false
    }

    val play: (Channel) -> Unit = { channel ->
        if (channel.id == playing?.id && catchup == null) fullScreen = true
        else viewModel.selectProgram(channel.id, null)
    }
    val tuneOnMove = LocalZapperMode.current == ZapperMode.TuneOnMove && !guide.holding.value
    // The handlers take their states as named arguments; null stands for a layer the guide
    // does not have.
    val channelKeys = KeyHandler(
        provider = viewModel, channels = shown, dispatcher = guide.dispatcher, onReset = onClearCache,
        movingId = guide.movingId, order = guide.order, indexState = guide.index, scope = scope,
        scrollController = channelListState, orderGroup = selectedGroup, committed = guide.committed,
        selectedChannelId = guide.focusId, editingFavourites = guide.editingFavourites, favoriteIds = guide.favourites,
        flagEnabled = tuneOnMove, fullScreen = guide.fullScreen, focusId = guide.focusId,
        focusGroup = guide.focusGroup, focusState = channelFocus, screenController = ScreenController,
        uiState = uiState, visibleChannelsState = shownState, pendingState = guide.pending,
        counterState = guide.pendingCount, timeOffsetState = guide.lastMove, pinnedState = guide.okSwallowed,
        onSelect = { shown.getOrNull(guide.index.intValue)?.let(play) }, timeShift = guide.timeShift,
        playing = playingState, rowFilterState = null, groups = groups, flagState2 = null,
        durationState = null, nowState = nowState, programs = programsState, selectionState = null,
        selectedRefState = guide.menuFor, groupsRequested = guide.groupsRequested, screenController2 = ScreenController,
        searchRequested = guide.searchRequested, toggleState = null, dialogState = null,
        selectedGroup = selectedGroup, groupList = groupListState, rowsAbove = 3, pendingFlag = null,
        groupFocus = groupFocus, gridFocus = gridFocus, lastGroupFocus = lastGroupFocus,
        durationState2 = null, guideDeferred = guide.guideDeferred, lastKeyTime = guide.guideHeldAt,
        screenController3 = ScreenController, refreshState = guide.holding, timeOffset = MENU_TIME_STEP_MS,
        numberInput = guide.digits,
    )
    val guideKeys = GuideKeyEventHandler(
        provider = viewModel, onOpenSearch = onOpenSearch, activity = context as? MainActivity,
        isLoading = guide.popupShown, screen = ScreenController, scope = scope, groupsRequested = guide.groupsRequested,
        fullScreen = guide.fullScreen, searchRequested = guide.searchRequested, groups = groups, spare = null, spare2 = null,
        selectedGroup = selectedGroup, groupList = groupListState, rowsAbove = 3, spare3 = null, uiState = uiState,
        groupFocus = groupFocus, gridFocus = gridFocus, lastGroupFocus = lastGroupFocus, channelFocus = channelFocus,
        items = shown, indexState = guide.index, focused = focused, popup = guide.popup, tuneArmed = guide.tuneArmed,
    )
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).onPreviewKeyEvent(guideKeys)) {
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
                val rows = shown.map { channel ->
                    val current = loadCachedMap(programs, channel, now)
                    ChannelRowItem(
                        channel = channel,
                        logoUrl = channel.logo,
                        program = editMark(guide, channel) ?: current?.title,
                        progress = current?.let { (now - it.startMs).toFloat() / (it.endMs - it.startMs) },
                    )
                }
                // The group rail and the channel column keep their own widths.
                Box(Modifier.width(490.dp)) {
                    ChannelListPane(
                        title = when {
                            guide.movingId.value != null -> "Move: Up/Down, Back saves"
                            guide.editingFavourites.value -> "Favourites: OK marks, Back saves"
                            else -> state.groups.firstOrNull { it.id == state.selectedGroup }?.name.orEmpty()
                        },
                        groups = state.groups,
                        selectedGroupId = state.selectedGroup,
                        channels = rows,
                        playingChannelId = playing?.id,
                        focusChannelId = guide.focusId.value ?: playing?.id,
                        showGroups = true,
                        showNumbers = settings.showChannelNumbers,
                        showLogos = settings.showChannelLogos,
                        showGroupCounts = settings.showGroupCounts,
                        groupsActive = !settingsOpen,
                        channelListState = channelListState,
                        groupListState = groupListState,
                        channelFocusRequester = channelFocus,
                        firstChannelFocusRequester = remember { FocusRequester() },
                        lastChannelFocusRequester = remember { FocusRequester() },
                        groupFocusRequester = groupFocus,
                        firstGroupFocusRequester = firstGroupFocus,
                        lastGroupFocusRequester = lastGroupFocus,
                        onChannelClick = play,
                        onChannelFocused = { channel -> guide.index.intValue = shown.indexOfFirst { it.id == channel.id } },
                        tuneOnMove = tuneOnMove,
                        channelKeys = channelKeys,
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
                        channels = shown,
                        programs = programs,
                        now = now,
                        playingChannelId = playing?.id,
                        onChannelClick = play,
                        onProgramClick = { channel, program -> menu = channel to program },
                        rowsFocusRequester = gridFocus,
                        favoritesMode = guide.editingFavourites,
                        favoriteIdsState = guide.favourites,
                        movingId = guide.movingId,
                    )
                }
            }
        }
        guide.menuFor.value?.let { (channel, program) ->
            ChannelMenu(
                channel = channel,
                program = program,
                onMove = {
                    guide.order.value = shown
                    guide.movingId.value = channel.id
                    guide.menuFor.value = null
                },
                onEditFavourites = {
                    guide.favourites.value = viewModel.filterFlow.value.favorites
                    guide.editingFavourites.value = true
                    guide.menuFor.value = null
                },
                onDismiss = { guide.menuFor.value = null },
            )
        }
        if (guide.popupShown.value) guide.popup.value?.let { (first, second) -> NowPlayingPopup(first, second) }
        menu?.let { (channel, program) ->
            ProgramMenu(
                channel = channel,
                program = program,
                now = now,
                onWatch = { menu = null; viewModel.selectProgram(channel.id, null) },
                onPlayFromArchive = { menu = null; viewModel.selectProgram(channel.id, program.startMs) },
                onWatchFromBeginning = { menu = null; viewModel.playFromArchive(channel, program) },
                onDismiss = { menu = null },
            )
        }
    }
}

/** A channel's menu in the guide, from a held OK: move it within its group, or edit the favourites. */
@Composable
private fun ChannelMenu(channel: Channel, program: EpgItem?, onMove: () -> Unit, onEditFavourites: () -> Unit, onDismiss: () -> Unit) {
    val first = remember { FocusRequester() }
    LiveDialog(onDismiss) {
        LiveText(channel.name, fontSize = 18.sp)
        program?.let { LiveText(it.title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp) }
        Spacer(Modifier.height(12.dp))
        MenuRow("Move channel", onMove, Modifier.focusRequester(first))
        MenuRow("Edit favourites", onEditFavourites)
        MenuRow("Cancel", onDismiss)
    }
    LaunchedEffect(Unit) {
        // The dialog's window attaches a frame later.
        withFrameNanos { }
        runCatching { first.requestFocus() }
    }
}

/** The "now playing" pop-up at the top of the guide: two lines, for a few seconds. */
@Composable
private fun BoxScope.NowPlayingPopup(first: String, second: String?) {
    Column(
        Modifier.align(Alignment.TopCenter).padding(top = 24.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        LiveText(text = first, fontSize = 16.sp)
        second?.let { LiveText(text = it, fontSize = 14.sp) }
    }
}

/** The row's second line in the list's edit modes: the moving channel, or whether it is a favourite. */
private fun editMark(guide: GuideKeyState, channel: Channel): String? = when {
    guide.movingId.value == channel.id -> "\u2195 Moving"
    guide.editingFavourites.value -> if (channel.id in guide.favourites.value) "\u2605 Favourite" else "\u2606"
    else -> null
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
