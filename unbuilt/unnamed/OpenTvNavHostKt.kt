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
    // When back handling is disabled, the system back press falls through to other handlers.
    BackHandler(enabled = !LocalBackHandlingDisabled.current) { closeSettings(navController) }
    LiveTvSettingsScreen({ openSettings(navController) })
}

fun addSearchRoute(navController: NavHostController) {
    // launchSingleTop keeps repeated taps from stacking more search entries on top of an existing
    // one.
    navController.navigate("search") { launchSingleTop = true }
}

fun clearCache() {
    ChannelCache.clear()
}

fun goBack(navController: NavHostController) {
    navController.popBackStack()
}

@Composable
fun LibraryRoute() {
    val playerViewModel = hiltViewModel<PlayerViewModel>()
    val catalogViewModel = hiltViewModel<CatalogViewModel>()
    val selectionState = remember { mutableStateOf<ItemRequest?>(null) }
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

fun buildNavGraph(navController: NavHostController, builder: NavGraphBuilder) {
    // These route strings must match the ones passed to navigate and the start destination.
    builder.composable("guide") { GuideNavContent(navController, this, it) }
    builder.composable("settings") { SettingsNavContent(navController, this, it) }
    builder.composable("search") { SearchNavContent(navController, this, it) }
    builder.composable("movies") { MoviesNavContent(navController, this, it) }
    builder.composable("shows") { ShowsNavContent(navController, this, it) }
    builder.composable("library") { LibraryRoute() }
    builder.composable("home") { HomeNavContent(navController, this, it) }
    builder.composable("discover") { DiscoverRoute() }
}

@Composable
fun OpenTvNavHost(navController: NavHostController, modifier: Modifier = Modifier, startDestination: String = "guide") {
    NavHost(navController, startDestination, modifier) {
        buildNavGraph(navController, this)
    }
}

fun goHome(navController: NavHostController) {
    navController.popBackStack()
}

fun openSettings(navController: NavHostController) {
    navController.popBackStack()
}

fun noOp() {
}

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

fun updateShowSelection(selectionState: MutableState<ItemRequest?>, item: ItemRequest) {
    selectionState.value = item
}

@Composable
fun SearchNavContent(navController: NavHostController, animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    BackHandler(enabled = !LocalBackHandlingDisabled.current) { goBack(navController) }
    LiveTvSearchScreen({ goHome(navController) })
}
