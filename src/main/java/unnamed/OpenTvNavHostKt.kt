/*
 * Builds the Compose navigation graph for the TV app and the routes behind each of its
 * destinations. The Discover, Vod and Library routes get their view models from Hilt and keep the
 * selected VodItem in remembered state. Each stacks a detail overlay and a player overlay over its
 * base screen inside a Box, so later children draw on top. While a player is showing, these routes
 * raise the shared RefreshState flag and lower it on dispose. Small top-level helpers forward
 * screen callbacks into view models or the NavHostController, and several of them just pop the
 * back stack.
 */
package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Forwards the chosen video to the playback view model with the second argument set to true; a
 * null item is passed through unchanged.
 */
fun playItem(playbackViewModel: PlaybackViewModel, item: MetaVideo?) {
    playbackViewModel.selectVideo(item, true)
}

// Raises the shared flag while the player is showing and lowers it again on dispose
fun DisposableEffectScope.registerLoadingFlag(active: Boolean): DisposableEffectResult {
    // When active is false, both raising and lowering are skipped, so an effect keyed on false
    // never touches the flag.
    if (active) {
        RefreshState.stateFlow.value = true
    }
    // The disposal lambda captures active, so the value that raised the flag is the one that
    // lowers it when the key changes and the effect restarts.
    return onDispose {
        if (active) {
            RefreshState.stateFlow.value = false
        }
    }
}

/**
 * Reload callback for the player in VodRoute; restarts the current playback.
 */
fun refreshContent(playerViewModel: PlayerViewModel) {
    playerViewModel.restartPlayback()
}

/**
 * Setting null removes the ItemDetailOverlay in VodRoute and makes its focus effect move focus
 * back to the catalog.
 */
fun clearMovieSelection(selectionState: MutableState<VodItem?>) {
    selectionState.value = null
}

fun reloadContent(playerViewModel: PlayerViewModel) {
    playerViewModel.restartPlayback()
}

/**
 * Discover layers the catalog, then a provider detail from selectionState or an addon detail from
 * catalogDetail, then the player whenever currentSource is set.
 */
@Composable
fun DiscoverRoute() {
    val playerViewModel = hiltViewModel<PlayerViewModel>()
    val playbackViewModel = hiltViewModel<PlaybackViewModel>()
    val addonDetailViewModel = hiltViewModel<AddonDetailViewModel>()
    val selectionState = remember { mutableStateOf<VodItem?>(null) }
    val catalogDetail by playbackViewModel.playerFlow.collectAsStateWithLifecycle()
    val trackState by playbackViewModel.selectedStreamFlow.collectAsStateWithLifecycle()
    val currentSource by playerViewModel.currentItemState.collectAsStateWithLifecycle()
    // Resume positions start as an empty map until the flow emits, so the lookup below falls back
    // to 0L.
    val resumePositions by playerViewModel.playbackState.collectAsStateWithLifecycle(initialValue = emptyMap())
    val scope = rememberCoroutineScope()
    // The counter is the effect key below, so each new value reruns the reset.
    val resetCount by DiscoverResetEvents.count.collectAsStateWithLifecycle()

    // A reset request closes the open selection and detail unless the player is showing
    LaunchedEffect(resetCount) {
        // A count of zero or less does nothing.
        if (resetCount <= 0) {
            return@LaunchedEffect
        }
        // With the player open the request is dropped rather than deferred, because the effect
        // only reruns on a new count.
        if (currentSource == null) {
            selectionState.value = null
            playbackViewModel.clearDetail()
            playbackViewModel.clearEpisodeSelection()
        }
    }

    val isPlaying = currentSource != null
    // Same flag handling as registerLoadingFlag, written inline; keying on isPlaying disposes the
    // old effect whenever the player opens or closes.
    DisposableEffect(isPlaying) {
        if (isPlaying) {
            RefreshState.stateFlow.value = true
        }
        onDispose {
            if (isPlaying) {
                RefreshState.stateFlow.value = false
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The first argument is true while either a provider selection or an addon detail is open.
        DiscoverScreen(
            selectionState.value != null || catalogDetail != null,
            { openDiscoverItem(playbackViewModel, selectionState, it) },
            { playMedia(playbackViewModel, it) },
            playbackViewModel,
        )

        val selection = selectionState.value
        if (selection != null) {
            ItemDetailOverlay(selection, { selectionState.value = null }, playerViewModel)
        }

        val detail = catalogDetail
        if (detail != null) {
            // Item and index are looked up by the preview id; a missing item, or one with no
            // stored position, gives a resume position of 0L.
            val detailItem = addonDetailViewModel.findItem(detail.preview.id)
            val tracks = trackState
            val initialIndex = addonDetailViewModel.selectedIndexFor(detail.preview.id)
            val resumePosition = detailItem?.let { resumePositions[it.id] } ?: 0L
            CatalogDetailScreen(
                detail,
                tracks,
                isPlaying,
                initialIndex,
                detailItem,
                resumePosition,
                onBack = { clearDownloads(playbackViewModel) },
                onRetry = { dismissPlayer(playbackViewModel) },
                onOpenItem = { item ->
                    playbackViewModel.clearDetail()
                    selectionState.value = item
                },
                onPlayItem = { item -> playItem(playbackViewModel, item) },
                onClose = { stopPlayback(playbackViewModel) },
                onPlayStream = { item, episode, streams ->
                    playerViewModel.play(item, episode, streams)
                },
                onStreamOption = { option ->
                    val request = playbackViewModel.playStream(option)
                    if (request != null) {
                        // A resolved option starts the player at the request's position with an
                        // empty stream list; a null request does nothing.
                        playerViewModel.play(request.item, request.episode, emptyList(), request.positionMs)
                    }
                },
            )
        }

        val entry = currentSource
        if (entry != null) {
            // Auto play is offered only for sources whose origin id starts with "addon:" and that
            // have a next episode; otherwise the player gets null.
            val onAddonFallback: (() -> Unit)? =
                if (entry.origin.id.startsWith("addon:") && playbackViewModel.nextEpisode() != null) {
                    { launchAutoPlay(scope, playbackViewModel, playerViewModel) }
                } else {
                    null
                }
            PlayerOverlay(
                entry,
                { playerViewModel.closePlayer() },
                { reloadContent(playerViewModel) },
                onAddonFallback,
                { position ->
                    // Tries another source for the failed stream; false lets the player show the error
                    val request = playbackViewModel.findFallbackStream(entry.streamUrl)
                    // For example, a failing stream with a fallback restarts at the same position
                    // and reports the error as handled.
                    if (request != null) {
                        playerViewModel.play(request.item, request.episode, emptyList(), position)
                        true
                    } else if (entry.origin.id.startsWith("addon:") && playbackViewModel.reloadSelectedVideo()) {
                        playerViewModel.closePlayer()
                        true
                    } else {
                        false
                    }
                },
                playerViewModel,
            )
        }
    }
}

fun selectItem(selectionState: MutableState<VodItem?>, item: VodItem) {
    selectionState.value = item
}

/**
 * Runs in the route's coroutine scope, so it is cancelled when the route leaves composition. A
 * prepared next episode plays straight away at its stored position; if none can be prepared but a
 * next episode exists, the player closes and that episode is selected instead.
 */
fun launchAutoPlay(scope: CoroutineScope, playbackViewModel: PlaybackViewModel, playerViewModel: PlayerViewModel) {
    scope.launch {
        val request = playbackViewModel.prepareNextEpisode()
        if (request != null) {
            playerViewModel.play(request.item, request.episode, emptyList(), request.positionMs)
        } else {
            val item = playbackViewModel.nextEpisode()
            if (item != null) {
                playerViewModel.closePlayer()
                playbackViewModel.selectVideo(item)
            }
        }
    }
}

/**
 * Movies and shows share this route; kind picks the catalog, and there is a provider detail and a
 * player but no addon detail.
 */
@Composable
fun VodRoute(navController: NavHostController, kind: VodKind) {
    val playerViewModel = hiltViewModel<PlayerViewModel>()
    val selectionState = remember { mutableStateOf<VodItem?>(null) }
    val currentSource by playerViewModel.currentItemState.collectAsStateWithLifecycle()
    val focusRequester = LocalContentFocusRequester.current

    val isPlaying = currentSource != null
    DisposableEffect(isPlaying) { registerLoadingFlag(isPlaying) }

    // Once the detail overlay is closed, focus goes back to the catalog
    LaunchedEffect(selectionState.value) {
        if (selectionState.value != null) {
            return@LaunchedEffect
        }
        // Waits 120 ms before the request; runCatching keeps a failing focus request, such as one
        // on a requester that is not attached, from crashing the effect.
        delay(120L)
        runCatching { focusRequester.requestFocus() }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        vodCatalogContent(
            kind,
            { selectItem(selectionState, it) },
            { navigateBack(navController) },
            playerViewModel,
        )

        val selection = selectionState.value
        if (selection != null) {
            ItemDetailOverlay(selection, { clearMovieSelection(selectionState) }, playerViewModel)
        }

        val entry = currentSource
        if (entry != null) {
            PlayerOverlay(
                entry,
                { playerViewModel.closePlayer() },
                { refreshContent(playerViewModel) },
                viewModel = playerViewModel,
            )
        }
    }
}

@Composable
fun MoviesNavContent(navController: NavHostController, animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    VodRoute(navController, VodKind.MOVIE)
}

/**
 * Back from the addon detail; clearing it removes CatalogDetailScreen from DiscoverRoute.
 */
fun clearDownloads(playbackViewModel: PlaybackViewModel) {
    playbackViewModel.clearDetail()
}

@Composable
fun ShowsNavContent(navController: NavHostController, animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    VodRoute(navController, VodKind.SERIES)
}

/**
 * Close from the addon detail clears only the episode selection and leaves the detail in place.
 */
fun stopPlayback(playbackViewModel: PlaybackViewModel) {
    playbackViewModel.clearEpisodeSelection()
}

fun playMedia(playbackViewModel: PlaybackViewModel, item: CatalogItem) {
    // A long press opens an addon title straight on its streams; a provider title has no streams
    // to pick, so it is left to its detail.
    if (item is CatalogItem.Addon) {
        // autoRail is set only on this long-press path; a plain click in openDiscoverItem loads
        // the same title without it.
        playbackViewModel.loadAndSelect(item.addonId, item.preview, autoRail = true)
    }
}

/** An addon title opens its detail over Discover; a provider title opens the provider's detail. */
fun openDiscoverItem(playbackViewModel: PlaybackViewModel, selectionState: MutableState<VodItem?>, item: CatalogItem) {
    // The when covers both item kinds; a Vod selection shows ItemDetailOverlay in DiscoverRoute.
    when (item) {
        is CatalogItem.Addon -> playbackViewModel.loadAndSelect(item.addonId, item.preview)
        is CatalogItem.Vod -> selectionState.value = item.item
    }
}

/**
 * Retry callback of the addon detail; asks for the preview again.
 */
fun dismissPlayer(playbackViewModel: PlaybackViewModel) {
    playbackViewModel.retryPreview()
}

/**
 * popBackStack returns false when nothing can be popped, and that result is ignored here.
 */
fun navigateBack(navController: NavHostController) {
    navController.popBackStack()
}

/**
 * Both search callbacks navigate to search as single top, so repeated presses don't stack copies
 * of it.
 */
@Composable
fun GuideNavContent(navController: NavHostController, animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    LiveTvGuideScreen(
        ::noOp,
        ::clearCache,
        { addSearchRoute(navController) },
        { registerSearchExpander(navController) },
    )
}

@Composable
fun SettingsNavContent(navController: NavHostController, animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // Back pops settings unless the composition local disables back handling, which leaves the
    // press to other handlers.
    BackHandler(enabled = !LocalBackHandlingDisabled.current) { closeSettings(navController) }
    // The screen's callback also just pops the back stack.
    LiveTvSettingsScreen({ openSettings(navController) })
}

fun addSearchRoute(navController: NavHostController) {
    navController.navigate("search") { launchSingleTop = true }
}

/**
 * Passed to the guide as a function reference; empties ChannelCache.
 */
fun clearCache() {
    ChannelCache.clear()
}

fun goBack(navController: NavHostController) {
    navController.popBackStack()
}

/**
 * Library puts a provider detail and a player over the library screen; close goes through
 * openLibrary and reload through refreshSearch.
 */
@Composable
fun LibraryRoute() {
    val playerViewModel = hiltViewModel<PlayerViewModel>()
    val catalogViewModel = hiltViewModel<CatalogViewModel>()
    val selectionState = remember { mutableStateOf<VodItem?>(null) }
    val currentSource by playerViewModel.currentItemState.collectAsStateWithLifecycle()

    val isPlaying = currentSource != null
    DisposableEffect(isPlaying) {
        if (isPlaying) {
            RefreshState.stateFlow.value = true
        }
        onDispose {
            if (isPlaying) {
                RefreshState.stateFlow.value = false
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The flag tells the library screen whether the detail overlay is open.
        LibraryScreen(
            selectionState.value != null,
            { updateShowSelection(selectionState, it) },
            catalogViewModel,
        )

        val selection = selectionState.value
        if (selection != null) {
            ItemDetailOverlay(selection, { selectionState.value = null }, playerViewModel)
        }

        val entry = currentSource
        if (entry != null) {
            PlayerOverlay(
                entry,
                { openLibrary(playerViewModel) },
                { refreshSearch(playerViewModel) },
                viewModel = playerViewModel,
            )
        }
    }
}

fun closeSettings(navController: NavHostController) {
    navController.popBackStack()
}

/**
 * Registers eight string routes; library and discover take neither the controller nor the back
 * stack entry.
 */
fun buildNavGraph(navController: NavHostController, builder: NavGraphBuilder) {
    // Inside each lambda, this is the AnimatedContentScope handed to the destination.
    builder.composable("guide") { GuideNavContent(navController, this, it) }
    builder.composable("settings") { SettingsNavContent(navController, this, it) }
    builder.composable("search") { SearchNavContent(navController, this, it) }
    builder.composable("movies") { MoviesNavContent(navController, this, it) }
    builder.composable("shows") { ShowsNavContent(navController, this, it) }
    builder.composable("library") { LibraryRoute() }
    builder.composable("home") { HomeNavContent(navController, this, it) }
    builder.composable("discover") { DiscoverRoute() }
}

/**
 * Starts at guide unless the caller passes another route, which must be one registered in
 * buildNavGraph.
 */
@Composable
fun OpenTvNavHost(navController: NavHostController, modifier: Modifier = Modifier, startDestination: String = "guide") {
    NavHost(navController, startDestination, modifier) {
        buildNavGraph(navController, this)
    }
}

/**
 * Pops the back stack rather than navigating to a home route; from search it returns to whatever
 * opened search.
 */
fun goHome(navController: NavHostController) {
    navController.popBackStack()
}

/**
 * Pops rather than navigates, so from settings it leaves the settings route.
 */
fun openSettings(navController: NavHostController) {
    navController.popBackStack()
}

/**
 * Passed as the guide's first callback so that it does nothing.
 */
fun noOp() {
}

/**
 * Close callback of the library player.
 */
fun openLibrary(playerViewModel: PlayerViewModel) {
    playerViewModel.closePlayer()
}

fun refreshSearch(playerViewModel: PlayerViewModel) {
    playerViewModel.restartPlayback()
}

fun registerSearchExpander(navController: NavHostController) {
    navController.navigate("search") { launchSingleTop = true }
}

@Composable
fun HomeNavContent(navController: NavHostController, animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    HomeRoute(navController)
}

fun updateShowSelection(selectionState: MutableState<VodItem?>, item: VodItem) {
    selectionState.value = item
}

/**
 * Back and the screen's own callback both pop the back stack, one through goBack and the other
 * through goHome.
 */
@Composable
fun SearchNavContent(navController: NavHostController, animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    BackHandler(enabled = !LocalBackHandlingDisabled.current) { goBack(navController) }
    LiveTvSearchScreen({ goHome(navController) })
}
