/*
 * Builds the app's top-level shell: a side rail next to a navigation host, with overlays drawn on
 * top. Rail focus and expansion live in local state and are copied into ShellState so other
 * screens can read them, and resetRail clears both copies. Back presses go through handleBack,
 * which closes an open overlay first, then pops the back stack, then may open the guide overlay,
 * and only then confirms or finishes the activity. Route changes send one-time events to the home,
 * discover and guide screens. Focus is pushed back into the content by retry loops that wait a
 * frame or a delay between tries.
 */
package unnamed

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AppShell() {
    val navController = rememberNavController()
    val contentFocusRequester = remember { FocusRequester() }
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val activity = context as? Activity
    // Set from the rail's onFocusChanged, so it is true while any element inside the rail holds
    // focus; railExpanded follows it through an effect below.
    var railFocused by remember { mutableStateOf(false) }
    var railExpanded by remember { mutableStateOf(false) }
    // Time of the last back press that showed the exit toast, with 0 meaning none; it is reset on
    // every route change, so a press on a new screen never counts as the second press.
    var lastBackPressTime by remember { mutableStateOf(0L) }

    // Clears the local and shared rail state.
    fun resetRail() {
        railFocused = false
        railExpanded = false
        ShellState.railFocused.value = false
        ShellState.guideRailVisible.value = false
    }

    // Runs once on first composition, so a true value left in ShellState from an earlier shell
    // cannot keep the rail focused or shown.
    LaunchedEffect(Unit) {
        resetRail()
    }

    // On leaving composition only the shared flags need clearing, because the local state is
    // discarded along with the composable.
    DisposableEffect(Unit) {
        onDispose {
            ShellState.railFocused.value = false
            ShellState.guideRailVisible.value = false
        }
    }

    val viewModel: ShellViewModel = hiltViewModel()
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val isReady by viewModel.isReady.collectAsStateWithLifecycle()

    // Show only the background until the view model is ready.
    if (!isReady) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
        // Returning here means every remember and effect below is first composed only after
        // isReady turns true.
        return
    }

    val guideOverlayVisible by GuideOverlay.isVisible.collectAsStateWithLifecycle()

    // Opening the guide overlay drops rail focus, which through the effects below also collapses
    // the rail and switches off the rail's back handler.
    LaunchedEffect(guideOverlayVisible) {
        if (guideOverlayVisible) {
            railFocused = false
        }
    }

    val backStackEntry by navController.currentBackStackEntryAsState()
    // With no back stack entry yet the route counts as "guide", so the route checks below act as
    // if the guide were shown.
    val currentRoute = backStackEntry?.destination?.route ?: "guide"
    // True when nothing lies under the current entry, so back would otherwise leave the app.
    val isRoot = backStackEntry == null || navController.previousBackStackEntry == null
    // Example: confirmExitByBack=false, backOpensFullscreen=true and route "guide" gives true;
    // turning exit confirmation on always makes it false.
    val guideBackOpensOverlay = !settings.confirmExitByBack && settings.backOpensFullscreen && currentRoute == "guide"
    val guideRailVisible by ShellState.guideRailVisible.collectAsStateWithLifecycle()

    // The rail is not drawn on search, so its focus and expansion are dropped there rather than
    // left set.
    LaunchedEffect(currentRoute) {
        if (currentRoute == "search") {
            railFocused = false
            railExpanded = false
            ShellState.railFocused.value = false
        }
    }

    LaunchedEffect(railFocused) {
        ShellState.railFocused.value = railFocused
    }

    // Full rail width on every route except guide, where it is 0.dp unless ShellState reports the
    // guide rail visible.
    val railWidth = if (currentRoute != "guide") {
        RailDefaults.width
    } else if (guideRailVisible) {
        RailDefaults.width
    } else {
        0.dp
    }

    // Focusing the rail expands it and leaving it collapses it.
    LaunchedEffect(railFocused) {
        railExpanded = railFocused
    }

    // Stays null until the first route is seen, which is how the guide return event skips the
    // initial entry.
    var lastRoute by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(currentRoute) {
        val route = currentRoute
        if (route != lastRoute) {
            lastBackPressTime = 0L
            if (route == "home") {
                HomeScreenEvents.onEntered()
            }
            if (route == "discover") {
                DiscoverResetEvents.onEntered()
            }
            // Example: going from home to guide fires onReturned because lastRoute is "home";
            // launching straight onto guide leaves lastRoute null, so it does not fire.
            if (route == "guide" && lastRoute != null) {
                GuideScreenEvents.onReturned()
            }
            lastRoute = route
        }
    }

    fun handleBack() {
        // A finishing or destroyed activity, or a context that is not an Activity, ignores back
        // entirely.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return
        }
        if (OverlayController.isOpen()) {
            resetRail()
            OverlayController.close()
            return
        }
        if (!isRoot) {
            resetRail()
            navController.popBackStack()
            HomeScreenEvents.requestReset()
            // Keep pulling focus back to the content while the previous screen settles.
            coroutineScope.launch {
                // Twelve tries 40 ms apart span about 480 ms, and each one clears the rail again
                // in case focus drifted back into it.
                repeat(12) {
                    delay(40L)
                    resetRail()
                    runCatching { contentFocusRequester.requestFocus() }
                }
            }
            return
        }
        if (guideBackOpensOverlay) {
            resetRail()
            ShellState.guideRailVisible.value = false
            GuideOverlay.show()
            return
        }
        val currentTimeMillis = System.currentTimeMillis()
        // Because lastBackPressTime starts at 0, the first press always only shows the toast.
        // Example: presses at t=5000 and t=6500 are 1500 ms apart, so the second one falls through
        // and exits.
        if (settings.confirmExitByBack && currentTimeMillis - lastBackPressTime >= 2000L) {
            lastBackPressTime = currentTimeMillis
            Toast.makeText(context, "Press Back again to exit", Toast.LENGTH_SHORT).show()
            return
        }
        resetRail()
        activity.finish()
    }

    // One handler covers the root while the rail is unfocused, the other any focused rail; both
    // stand down while the guide overlay is visible.
    BackHandler(enabled = isRoot && !guideOverlayVisible && !railFocused) {
        handleBack()
    }

    BackHandler(enabled = railFocused && !guideOverlayVisible) {
        handleBack()
    }

    // Tries to focus the current screen for a few frames, then falls back to the content focus requester.
    val focusContent: () -> Unit = remember(coroutineScope) {
        {
            coroutineScope.launch {
                repeat(10) {
                    ScreenFocus.request()
                    // Waiting one frame lets the request take effect before isFocused is checked.
                    withFrameNanos { }
                    if (ScreenFocus.isFocused()) {
                        return@launch
                    }
                }
                runCatching { contentFocusRequester.requestFocus() }
            }
        }
    }

    // Declared inside AppShell so it reads and writes the shell's own state directly.
    @Composable
    fun Rail(railWidth: Dp) {
        Box(
            Modifier
                .fillMaxHeight()
                .onFocusChanged { railFocused = it.hasFocus }
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
                        // The preview handler sees Back before the rail's children, and consuming
                        // it here keeps the back handlers from also acting.
                        if (OverlayController.isOpen()) {
                            resetRail()
                            OverlayController.close()
                            return@onPreviewKeyEvent true
                        }
                        // While the guide rail is shown, an interceptor set in ShellState may
                        // consume Back by returning true; otherwise the key continues to the back
                        // handlers.
                        if (guideRailVisible) {
                            val interceptor = ShellState.backInterceptor
                            if (interceptor != null && interceptor()) {
                                return@onPreviewKeyEvent true
                            }
                        }
                    }
                    false
                }
        ) {
            SideRail(
                RailItem.entries,
                currentRoute,
                railExpanded,
                railWidth,
                { item: RailItem ->
                    if (item.route == "settings") {
                        // On the guide, settings opens the guide's own settings instead of
                        // navigating away.
                        if (currentRoute == "guide") {
                            GuideSettings.open()
                        } else {
                            navController.navigate("settings") { launchSingleTop = true }
                        }
                    } else if (item.route != currentRoute) {
                        if (item.route == "home" || item.route == "discover" || item.route == "library") {
                            resetRail()
                        }
                        navController.navigate(item.route) {
                            // Pops to the start destination saving its state, avoids a duplicate
                            // top entry, and restores any state saved earlier for the chosen
                            // route.
                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                        if (item.route == "home") {
                            HomeScreenEvents.requestReset()
                        }
                    } else if (currentRoute == "home") {
                        HomeScreenEvents.requestReset()
                    } else {
                        // Re-selecting the current tab moves focus back to its content.
                        coroutineScope.launch {
                            repeat(10) {
                                // A throwing request, or one after which the rail still holds the
                                // focus, counts as not focused, so the loop tries again, up to 10
                                // frames.
                                val focused = runCatching { contentFocusRequester.requestFocus() }.isSuccess
                                withFrameNanos { }
                                if (focused && !railFocused) {
                                    return@launch
                                }
                            }
                        }
                    }
                },
                { _: Boolean -> },
            )
        }
    }

    // Lets descendant screens read rail focus, refocus their content and send a left move to
    // SidebarFocusRegistry.focusActive.
    CompositionLocalProvider(
        LocalRailFocused provides railFocused,
        LocalFocusContent provides focusContent,
        LocalContentFocusRequester provides contentFocusRequester,
        LocalOnMoveLeft provides SidebarFocusRegistry::focusActive,
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .onPreviewKeyEvent {
                    // Every key is reported for activity tracking, and returning false lets it
                    // still reach its target.
                    UserActivityTracker.onKeyInput()
                    false
                }
        ) {
            Row(Modifier.fillMaxSize()) {
                // Leaving the rail out also removes its focus and key handlers.
                if (!guideOverlayVisible && currentRoute != "search") {
                    Rail(railWidth)
                }
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // Any startPage value not listed, such as "FOO", falls back to "guide".
                    val startDestination = when (settings.startPage) {
                        "SETTINGS" -> "settings"
                        "SEARCH" -> "search"
                        "HOME" -> "home"
                        "LIBRARY" -> "library"
                        "DISCOVER" -> "discover"
                        else -> "guide"
                    }
                    // Rebuild the nav host when the start screen changes.
                    key(startDestination) {
                        OpenTvNavHost(navController, Modifier.fillMaxSize(), startDestination)
                    }
                }
            }
            // Drawn after the Row inside the Box, so they stack above the rail and content.
            GlobalOverlays()
            NavigationOverlays(navController)
        }
    }
}
