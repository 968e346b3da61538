package unnamed

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** How long channel-number entry waits after the last digit before it tunes. */
internal const val DIGIT_PAUSE_MS = 1500L

/** How long a held Left or Right in the archive waits after the last step before it seeks. */
private const val SEEK_PAUSE_MS = 700L

/**
 * The live player full screen, answering the remote through [PlayerKeyListener]: zap, channel
 * number entry, the last channel, the OSD and the panels; Back closes what is open, then [onExit].
 * What the keys open is kept in the flags below, which the panels' composables show.
 */
@Composable
fun LivePlayerScreen(viewModel: CandidateProvider, onExit: () -> Unit) {
    val uiState = viewModel.uiState.collectAsState()
    val settings by viewModel.settingsFlow.collectAsState()
    val channelList by viewModel.filterFlow.collectAsState()
    val playing by viewModel.monitor.currentChannel.collectAsState()
    val catchup by viewModel.catchupState.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Keys pressed before the player showed belong to the screen before it.
    val openedAt = remember { SystemClock.uptimeMillis() }
    val playerFocus = remember { FocusRequester() }
    val playerState = remember { PlayerState(viewModel.monitor) }
    val keyDispatcher = remember { KeyDispatcher() }
    val timeMs = settings.infoBannerSeconds * 1000L
    val playbackStatus = rememberUpdatedState(LivePlaybackStatus(playing?.id, catchup?.program?.startMs))

    // The panels and dialogs the keys open; each shows while its flag is set.
    val locked = remember { mutableStateOf(false) }
    val dialogOpen = remember { mutableStateOf(false) }
    val zapperBrowsing = remember { mutableStateOf(false) }
    val zapperAvailable = remember { mutableStateOf(false) }
    val zapperShown = remember { mutableStateOf(false) }
    val tuneOnMove = remember { mutableStateOf(false) }
    val sideSheetOpen = remember { mutableStateOf(false) }
    val streamDialog = remember { mutableStateOf(StreamInfoKind.NONE) }
    val multiviewRequested = remember { mutableStateOf(false) }
    val searchRequested = remember { mutableStateOf(false) }
    // The channel list panel: its groups and channels, which one has focus, whether it hides by itself.
    val channelListOpen = remember { mutableStateOf(false) }
    val groupsFocused = remember { mutableStateOf(false) }
    val channelsShown = remember { mutableStateOf(false) }
    val channelListAutoHide = remember { mutableStateOf(false) }
    val pendingChannel = remember { mutableStateOf<String?>(null) }
    val channelChosen = remember { mutableStateOf(false) }
    val panelChannels = remember(uiState.value.activeChannels) { mutableStateOf(uiState.value.activeChannels) }
    val groupScroll = rememberLazyListState()
    val channelScroll = rememberLazyListState()
    val groupFocus = remember { FocusRequester() }
    val groupRowFocus = remember { FocusRequester() }
    val channelFocus = remember { FocusRequester() }
    val channelRowFocus = remember { FocusRequester() }
    // The OSD's recent channels, transport bar, stream rows and seeking.
    val recentShown = remember { mutableStateOf(false) }
    val recentIndex = remember { mutableIntStateOf(-1) }
    val lastSwitchTime = remember { mutableLongStateOf(0L) }
    val seekSheetOpen = remember { mutableStateOf(false) }
    val transportIndex = remember { mutableIntStateOf(1) }
    val streamRow = remember { mutableIntStateOf(0) }
    val seekInfoShown = remember { mutableStateOf(false) }
    val seeking = remember { mutableStateOf(false) }
    val seekTarget = remember { mutableLongStateOf(0L) }
    val seekSteps = remember { mutableIntStateOf(0) }
    val archivePosition = produceState<Long?>(null, catchup) {
        while (catchup != null) {
            value = viewModel.catchupPositionMs()
            delay(1000L)
        }
    }
    val lastBackTime = remember { mutableLongStateOf(0L) }
    val swallowOkRelease = remember { mutableStateOf(false) }
    val buffered = remember { mutableStateOf(false) }
    val digits = remember { mutableStateOf("") }
    // What the side sheet opened, the picture's zoom and the sleep timer's minutes (0: off).
    var sheetPanel by remember { mutableStateOf<SheetPanel?>(null) }
    var aspectMode by remember { mutableStateOf(AspectMode.ORIGINAL) }
    var sleepMinutes by remember { mutableIntStateOf(0) }
    val sheetFocus = rememberSideSheetFocusState()

    val listener = PlayerKeyListener(
        lastDownTime = openedAt, playerState = playerState, timeMs = timeMs, provider = viewModel, scope = scope,
        actionRouter = focusManager, channelList = channelList.recent, keyDispatcher = keyDispatcher,
        onFallback = onExit, lockFlag = locked, dialogOpen = dialogOpen, debounceFlag = zapperBrowsing,
        loadedFlag = channelListOpen, lastTapTime = lastBackTime, muteFlag = groupsFocused,
        autoHideFlag = channelListAutoHide, visibleFlag = channelsShown, sleepFlag = sideSheetOpen,
        selectedType = streamDialog, actions = playerFocus, selectedIndex = recentIndex, sheetOpen = seekSheetOpen,
        onRowSelect = {}, onAction = { searchRequested.value = true }, focusedItem = playing, onMenu = {},
        lastSwitchTime = lastSwitchTime, sheetFlag = recentShown, sheetItems = channelList.recent,
        rowIndex = streamRow, trackIndex = transportIndex, context = context, infoFlag = seekInfoShown,
        playbackState = playbackStatus, transportVisible = zapperShown, pendingFlag = pendingChannel,
        setupFlag = channelChosen, holder = zapperAvailable, resumeActions = groupFocus, bufferedFlag = buffered,
        itemListState = panelChannels, scrollController = channelScroll, sheetActions = channelFocus,
        screenController = ScreenController, playbackFlag = tuneOnMove, playbackInfo = uiState,
        listScroll = groupScroll, jumpActions = groupFocus, jumpActions2 = groupRowFocus,
        seekActions = channelFocus, seekActions2 = channelRowFocus, loadingFlag = swallowOkRelease,
        streamState = archivePosition, streamFlag = seeking, streamTime = seekTarget, streamIndex = seekSteps,
        streamList = emptyList(), overrideFlag = multiviewRequested, digitBuffer = digits,
    )

    // Back that the listener leaves, with nothing open, leaves the player.
    BackHandler(onBack = onExit)
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(playerFocus)
            .focusable()
            .onPreviewKeyEvent(listener),
        contentAlignment = Alignment.Center,
    ) {
        LivePlayerSurface(
            viewModel.monitor.player, Modifier.fillMaxSize(), useTextureView = true, key = playing?.id,
            aspectMode = aspectMode,
        )
        val channel = playing
        // OK and Menu show the OSD's header and details layers; the banner hides on its own.
        if (channel != null && (playerState.mode == PlayerState.Mode.HEADER || playerState.mode == PlayerState.Mode.DETAILS)) {
            val programs by viewModel.channelPrograms.collectAsState()
            val now = System.currentTimeMillis()
            val program = catchup?.program ?: loadCachedMap(programs, channel, now)
            LiveOsd(channel, program, onOpenGuide = onExit, Modifier.align(Alignment.BottomCenter), use24Hour = settings.use24HourClock)
        }
        if (channel != null) {
            LiveSideSheet(
                visible = sideSheetOpen.value,
                title = channel.name,
                items = sideSheetItems(
                    viewModel, channel, channelList, aspectMode, sleepMinutes,
                    onZoom = { aspectMode = aspectMode.next() },
                    onSleep = {
                        // Off, then 30, 60 and 90 minutes, then off again.
                        sleepMinutes = (sleepMinutes + 30).takeIf { it <= 90 } ?: 0
                        viewModel.monitor.setSleepTimer(sleepMinutes.takeIf { it > 0 })
                    },
                ) { panel -> sideSheetOpen.value = false; sheetPanel = panel },
                focusState = sheetFocus,
                onDismiss = { sideSheetOpen.value = false },
            )
        }
    }
    // Long OK (the listener's multiview flag) shows the multiview over the player, with the
    // channel playing in its first slot; the player pauses meanwhile and plays the channel it
    // comes back with. It opens with its hint up, which takes the repeats and the release of the
    // OK still held, so that they neither leave it again as its own long press nor open a menu.
    if (multiviewRequested.value) {
        LaunchedEffect(Unit) { viewModel.monitor.pausePlayback() }
        LiveTvMultiview(
            viewModel, remember { PlayerPool(viewModel.monitor) }, playing, showHint = true,
            onOpenChannel = { viewModel.selectProgram(it.id, null); multiviewRequested.value = false },
            onExit = { channel ->
                multiviewRequested.value = false
                if (channel != null) viewModel.selectProgram(channel.id, null) else viewModel.monitor.resumeAfterSurfaceAttach()
            },
        )
    }
    // The dialogs the side sheet opens.
    when (sheetPanel) {
        SheetPanel.AUDIO, SheetPanel.SUBTITLES -> {
            val type = if (sheetPanel == SheetPanel.AUDIO) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
            TrackDialog(
                if (type == C.TRACK_TYPE_AUDIO) "Audio" else "Subtitles",
                rememberLiveTracks(viewModel.monitor, type),
                onSelect = { track -> viewModel.monitor.player?.let { selectTrack(it, type, track) }; sheetPanel = null },
                onDismiss = { sheetPanel = null },
            )
        }
        SheetPanel.QUALITY -> StreamQualityDialog(viewModel.monitor, onDismiss = { sheetPanel = null })
        null -> Unit
    }
    // The keys come back to the player when it shows and whenever a panel or dialog closes.
    LaunchedEffect(sheetPanel == null && !sideSheetOpen.value && !multiviewRequested.value) {
        if (sheetPanel == null && !sideSheetOpen.value && !multiviewRequested.value) runCatching { playerFocus.requestFocus() }
    }

    ChannelNumberEntry(viewModel, digits)
    // The OSD's layers hide the banner time after the last key.
    LaunchedEffect(playerState.revision) {
        delay(playerState.timeoutMs)
        playerState.mode = PlayerState.Mode.CLEAN
    }
    // Held Left or Right in the archive seeks once, where the steps ended.
    LaunchedEffect(seeking.value, seekTarget.longValue) {
        if (!seeking.value) return@LaunchedEffect
        delay(SEEK_PAUSE_MS)
        viewModel.seekTo(seekTarget.longValue)
        seeking.value = false
    }
}

/** The dialog a side-sheet row opens. */
private enum class SheetPanel { AUDIO, SUBTITLES, QUALITY }

/** The side sheet's rows for [channel]: tracks, quality, zoom, favourite and the sleep timer. */
private fun sideSheetItems(
    viewModel: CandidateProvider,
    channel: Channel,
    channelList: ChannelList,
    aspectMode: AspectMode,
    sleepMinutes: Int,
    onZoom: () -> Unit,
    onSleep: () -> Unit,
    open: (SheetPanel?) -> Unit,
): List<SideSheetItem> = listOf(
    SideSheetItem("Audio", onClick = { open(SheetPanel.AUDIO) }),
    SideSheetItem("Subtitles", onClick = { open(SheetPanel.SUBTITLES) }),
    SideSheetItem("Quality", onClick = { open(SheetPanel.QUALITY) }),
    SideSheetItem("Zoom", subtitle = aspectMode.name.lowercase().replace('_', ' '), onClick = { onZoom(); open(null) }),
    SideSheetItem(
        if (channel.id in channelList.favorites) "Remove from favourites" else "Add to favourites",
        onClick = { viewModel.toggleFavourite(channel); open(null) },
    ),
    SideSheetItem("Sleep timer", subtitle = if (sleepMinutes > 0) "$sleepMinutes min" else "Off", onClick = { onSleep(); open(null) }),
)

/**
 * Tunes the channel of the number typed into [digits] once no digit has come for a while, then
 * clears it; a number with no channel is dropped. The player and the guide both take digits.
 */
@Composable
internal fun ChannelNumberEntry(viewModel: CandidateProvider, digits: MutableState<String>) {
    LaunchedEffect(digits.value) {
        val number = digits.value.toIntOrNull() ?: return@LaunchedEffect
        delay(DIGIT_PAUSE_MS)
        val channel = viewModel.findTrackByKey(number)
        // The lookup can come back on a database thread; the player takes calls on the main one.
        withContext(Dispatchers.Main) {
            digits.value = ""
            channel?.let { viewModel.selectProgram(it.id, null) }
        }
    }
}
