/*
 * Turns key events on the guide into actions and reports whether each one was consumed. A key-down
 * whose code maps to an override kind is resolved in browse scope, and can open the group rail,
 * focus the channel list, toggle a favourite or open search. X and W tune at once, while B tunes
 * only when held. Tuning goes through resolveChannel, which fills the pop-up with group and
 * channel names and then plays the stream in a coroutine. tuneArmed carries B's state from its
 * first key-down to its repeats or release, and once the flag passed in as isLoading is true,
 * every event falls through unhandled.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import dev.iamdeepak.openstrm.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Serves directly as a key-event callback; spare, spare2 and spare3 only pass through to
 * showGuideDialog.
 */
internal class GuideKeyEventHandler(
    private val provider: CandidateProvider,
    private val onOpenSearch: () -> Unit,
    private val activity: MainActivity?,
    private val isLoading: MutableState<Boolean>,
    private val screen: ScreenController,
    private val scope: CoroutineScope,
    private val groupsRequested: MutableState<Boolean>,
    private val fullScreen: MutableState<Boolean>,
    private val searchRequested: MutableState<Boolean>,
    private val groups: State<List<ChannelGroup>>,
    private val spare: Any?,
    private val spare2: Any?,
    private val selectedGroup: State<String>,
    private val groupList: LazyListState,
    private val rowsAbove: Int,
    private val spare3: Any?,
    private val uiState: State<UiState>,
    private val groupFocus: FocusRequester,
    private val gridFocus: FocusRequester,
    private val lastGroupFocus: FocusRequester,
    private val channelFocus: FocusRequester,
    private val items: List<Channel>,
    private val indexState: MutableIntState,
    private val focused: State<Channel?>,
    private val popup: MutableState<Pair<String, String?>?>,
    private val tuneArmed: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val keyEvent = event.nativeKeyEvent
        ScreenController.launchSafely()

        // While this flag is true no key is consumed, so events go on to the rest of the UI;
        // resolveChannel sets it true when its coroutine ends.
        if (isPlayingFlag(isLoading)) return false

        val isKeyDown = event.type == KeyEventType.KeyDown

        if (isKeyDown) {
            val overrideKey = OverrideKind.fromKeyCode(keyEvent.keyCode)
            // Any mapped key is consumed below, even when the resolved override matches none of
            // the four branches.
            if (overrideKey != null) {
                when (provider.resolveOverride(OverrideScope.BROWSE, overrideKey)) {
                    ValueOverride.OPEN_GROUP_LIST -> {
                        showGuideDialog(
                            screen, scope, groupsRequested, fullScreen, provider, searchRequested, groups,
                            spare, spare2, selectedGroup, groupList, rowsAbove, spare3, uiState,
                            groupFocus, gridFocus, lastGroupFocus
                        )
                    }
                    ValueOverride.OPEN_CHANNEL_LIST -> {
                        // requestFocus throws when the requester is not attached, and runCatching
                        // keeps that from escaping the key handler.
                        runCatching { channelFocus.requestFocus() }
                    }
                    ValueOverride.TOGGLE_FAVORITE -> {
                        // An index past the end of items gives null, so nothing is toggled.
                        val item = getFocusedChannel(items, indexState)
                        if (item != null) provider.toggleFavourite(item)
                    }
                    ValueOverride.OPEN_SEARCH -> {
                        searchRequested.value = true
                        onOpenSearch()
                    }
                    else -> {}
                }
                return true
            }
        }

        val hasChannel = getDataState(focused)?.id != null
        // Only the first key-down counts, so holding X or W does not tune again on each repeat.
        if (isKeyDown && hasChannel && keyEvent.repeatCount == 0) {
            if (event.key == Key.X || event.key == Key.W) {
                resolveChannel(scope, uiState, items, indexState, popup, provider, focused, isLoading)
                return true
            }
        }

        if (event.key != Key.B) return false

        return when {
            // The first B press only arms tuneArmed and is left unconsumed, so a short tap still
            // reaches other handlers.
            isKeyDown && keyEvent.repeatCount == 0 && !keyEvent.isLongPress -> {
                setAutoplay(tuneArmed, true)
                false
            }
            // A repeat while armed tunes once: disarming first keeps later repeats and the release
            // from tuning again, and keyLongPressed marks the held press as already handled.
            isKeyDown -> {
                if (!isScrolling(tuneArmed) || !hasChannel) false
                else {
                    setAutoplay(tuneArmed, false)
                    activity?.keyLongPressed?.value = true
                    resolveChannel(scope, uiState, items, indexState, popup, provider, focused, isLoading)
                    true
                }
            }
            event.type == KeyEventType.KeyUp -> {
                val wasPressed = isScrolling(tuneArmed)
                setAutoplay(tuneArmed, false)
                // A release with no repeat before it tunes only if the key was held long enough:
                // down at 1000 ms and up at 1600 ms gives 600, which is at least 500, so it tunes;
                // up at 1300 ms gives 300, so the key only disarms.
                if (wasPressed && hasChannel && keyEvent.eventTime - keyEvent.downTime >= 500L) {
                    resolveChannel(scope, uiState, items, indexState, popup, provider, focused, isLoading)
                    true
                } else false
            }
            else -> false
        }
    }

    companion object {
        // Stores the focused channel for display, then plays the pending channel if its stream resolves
        @JvmStatic
        fun resolveChannel(
            scope: CoroutineScope,
            uiState: State<UiState>,
            items: List<Channel>,
            indexState: MutableIntState,
            selection: MutableState<Pair<String, String?>?>,
            provider: CandidateProvider,
            pending: State<Channel?>,
            playingFlag: MutableState<Boolean>,
        ) {
            // This is the name of the selected group, or an empty name when no group in uiState
            // matches it.
            val name = getUiState(uiState).name
            val focused = getFocusedChannel(items, indexState)
            // The pop-up lines are set at once, before the stream lookup; the second line is null
            // when indexState falls outside items.
            setSelectionValue(selection, name to focused?.name)
            scope.launch {
                // The lookup uses the id from pending, a source separate from the focused row
                // named in the pop-up.
                val channel = provider.findChannel(getDataState(pending)?.id)
                if (channel == null) {
                    showOverlayNow(playingFlag)
                    return@launch
                }
                val url = provider.resolveStreamUrl(channel)
                // A null URL skips playback, but playingFlag is still set below.
                if (url != null) {
                    provider.play(url)
                }
                showOverlayNow(playingFlag)
            }
        }
    }
}
