package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

public class DelayedFlagUpdate(
    private val flag: MutableState<Boolean>,
    private val pending: MutableState<FocusInfo?>,
    private val visible: MutableState<Boolean>,
) {
    public suspend fun invoke() {
        // When already displayed, or nothing is pending, visible is cleared at once with no pause.
        if (isDisplayed(flag) || getFocusedTime(pending) == null) {
            setFlagState(visible, false)
        } else {
            // Hidden first, shown again after a short pause.
            setFlagState(visible, false)
            // If the coroutine is cancelled during this pause, visible stays false.
            delay(300L)
            setFlagState(visible, true)
        }
    }
}
