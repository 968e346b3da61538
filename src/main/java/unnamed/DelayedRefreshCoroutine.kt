/*
 * Calls ScreenController.launchSafely only when the given flag reads as not playing.
 */
package unnamed

import androidx.compose.runtime.MutableState

internal suspend fun delayedRefreshCoroutine(isEnabled: MutableState<Boolean>) {
    if (!isPlayingFlag(isEnabled)) {
        ScreenController.launchSafely()
    }
}
