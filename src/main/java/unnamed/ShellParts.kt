package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * The shell's settings: the live-TV settings the settings screen writes (start page, confirm exit
 * by Back, Back opens full screen). Ready once they have been read, so the start route is the
 * saved one from the first frame.
 */
@HiltViewModel
class ShellViewModel @Inject constructor(overrides: ChannelOverrides) : ViewModel() {
    private val current = MutableStateFlow(LiveTvSettings())
    private val read = MutableStateFlow(false)
    val settings: StateFlow<LiveTvSettings> = current.asStateFlow()
    val isReady: StateFlow<Boolean> = read.asStateFlow()

    init {
        viewModelScope.launch {
            overrides.liveTvSettingsFlow.collect {
                current.value = it
                read.value = true
            }
        }
    }
}

/** Rail state the shell shares with screens outside its composition locals. */
object ShellState {
    val railFocused = MutableStateFlow(false)

    /** True while the guide shows the rail beside it; otherwise the rail takes no width there. */
    val guideRailVisible = MutableStateFlow(false)

    /** Asked first about Back in the rail while the guide rail shows; true consumes it. */
    var backInterceptor: (() -> Boolean)? = null
}

/**
 * The guide's playing channel over the whole screen, which Back on the guide opens when the
 * settings say so. The rail hides meanwhile, and the player takes Back itself.
 */
object GuideOverlay {
    private val visible = MutableStateFlow(false)
    val isVisible: StateFlow<Boolean> = visible.asStateFlow()

    fun show() {
        visible.value = true
    }

    fun hide() {
        visible.value = false
    }
}

/** The guide's settings, which the rail opens in place over the guide instead of as a route. */
object GuideSettings {
    private val shown = MutableStateFlow(false)
    val isOpen: StateFlow<Boolean> = shown.asStateFlow()

    fun open() {
        shown.value = true
    }

    fun close() {
        shown.value = false
    }
}

/** The overlays the shell draws over every route (the guide's settings); Back closes them first. */
object OverlayController {
    fun isOpen(): Boolean = GuideSettings.isOpen.value

    fun close() = GuideSettings.close()
}

/** Entries into Home from the rail and Back; Home then closes an open detail. */
object HomeScreenEvents {
    private val resets = MutableStateFlow(0)
    val resetCount: StateFlow<Int> = resets.asStateFlow()

    fun requestReset() = resets.update { it + 1 }

    fun onEntered() = requestReset()
}

/** Counts the returns to the guide from another route (its first showing is not one). */
object GuideScreenEvents {
    private val returns = MutableStateFlow(0)
    val returnCount: StateFlow<Int> = returns.asStateFlow()

    fun onReturned() = returns.update { it + 1 }
}

/**
 * The current screen's own first focus target, which a screen sets while it shows; the shell
 * tries it before its shared content requester.
 */
object ScreenFocus {
    var requester: FocusRequester? = null
    private var focused = false

    fun request() {
        focused = requester?.let { runCatching { it.requestFocus() }.isSuccess } ?: false
    }

    fun isFocused(): Boolean = focused
}

/**
 * The shell's name for [ScreenController]'s key clock: every key the shell sees marks it, so what
 * waits for the remote to rest (the guide's "now playing" pop-up) counts from any key.
 */
object UserActivityTracker {
    fun onKeyInput() = ScreenController.launchSafely()
}

/** The live-TV view model's channels by group, read before the database. */
object ChannelCache {
    val groups = MutableStateFlow<Map<String, List<Channel>>>(emptyMap())

    fun clear() {
        groups.value = emptyMap()
    }
}

/** What the shell draws over every route: the guide's settings, opened in place from the rail. */
@Composable
fun GlobalOverlays() {
    val settingsOpen by GuideSettings.isOpen.collectAsStateWithLifecycle()
    // The overlays belong to this shell: a shell made again (a new activity) starts without them.
    DisposableEffect(Unit) {
        onDispose {
            GuideSettings.close()
            GuideOverlay.hide()
        }
    }
    if (settingsOpen) LiveTvSettingsScreen(onBack = GuideSettings::close)
}

/**
 * A channel asked for from outside the guide (a TV home-screen card, Home) plays in the guide, so
 * the guide route opens; its view model takes the request.
 */
@Composable
fun NavigationOverlays(navController: NavHostController) {
    val request by TvPlaybackUtils.PendingRequestHolder.pendingRequestFlow.collectAsStateWithLifecycle()
    LaunchedEffect(request) {
        if (request != null && navController.currentDestination?.route != "guide") {
            navController.navigate("guide") { launchSingleTop = true }
        }
    }
}
