package unnamed

import androidx.compose.runtime.MutableState

internal suspend fun delayedRefreshCoroutine(isEnabled: MutableState<Any?>) {
    // launchSafely runs only while the given flag reads false.
    if (!isPlayingFlag(isEnabled)) {
        ScreenController.launchSafely()
    }
}
