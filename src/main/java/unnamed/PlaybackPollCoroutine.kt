/*
 * Polls once a second while the coroutine is active. On a tick where the screen is resumed and
 * every guard state reads null or false, it puts the current channel's name and program title into
 * selection and calls showOverlayNow. Before the first check it calls
 * ScreenController.launchSafely and waits a second. If any one guard is set, that tick is skipped
 * without querying the provider. The loop has no exit of its own, so it ends only when
 * cancellation reaches a delay.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay

internal suspend fun playbackPollCoroutine(
    owner: LifecycleOwner,
    provider: CandidateProvider,
    playingFlag: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    channelState: MutableState<*>?,
    glState: MutableState<*>?,
    channelRef: MutableState<*>?,
    groupItem: MutableState<*>?,
    channelItem: MutableState<*>?,
    listValue: MutableState<*>?,
    pendingState: MutableState<*>?,
    overlayState: MutableState<*>?,
    selectedFlag: MutableState<Boolean>,
    titleState: MutableState<*>?,
    menuState: MutableState<*>?,
    sheetState: MutableState<*>?,
    popupState: MutableState<*>?,
    titleOverride: MutableState<String?>?,
    selection: MutableState<Pair<String, String?>?>,
) {
    ScreenController.launchSafely()
    delay(1000L)

    while (true) {
        // Only when nothing else is shown and the screen is resumed
        if (!isPlayingFlag(playingFlag) && !isPlaying(playing) &&
            owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            readChannelState(channelState) == null &&
            readGl(glState) == null &&
            getChannelRef(channelRef) == null &&
            getGroupItem(groupItem) == null &&
            getChannelItem(channelItem) == null &&
            readListValue(listValue) == null &&
            readPendingState(pendingState) == null &&
            readOverlayState(overlayState) == null &&
            !isSelectedFlag(selectedFlag) &&
            readTitleState(titleState) == null &&
            readMenuState(menuState) == null &&
            readSheetState(sheetState) == null &&
            readPopupState(popupState) == null
        ) {
            val currentChannel = provider.nowPlaying()
            val programTitle = currentChannel.programTitle

            // The pair is set only when there is a program title, no error, and
            // ScreenController.isExpired(120000L) holds; otherwise the tick does nothing.
            if (programTitle != null && currentChannel.error == null && ScreenController.isExpired(120000L)) {
                val channelName = currentChannel.channelName
                // A non-null titleOverride takes the place of the provider's title, giving
                // (channelName, override).
                setSelectionValue(
                    selection,
                    channelName to (getCurrentProgramTitle(titleOverride) ?: programTitle)
                )
                showOverlayNow(playingFlag)
            }
        }

        // Runs after every tick, whether or not the guards passed, so checks stay about one second
        // apart.
        delay(1000L)
    }
}
