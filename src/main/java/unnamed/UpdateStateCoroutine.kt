/*
 * Sets the time window to null when enabled; otherwise it sets it to getTimeMillis(selectedTime).
 */
package unnamed

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal suspend fun updateStateCoroutine(
    enabled: Boolean,
    selectedTime: MutableLongState,
    timeWindow: MutableState<Long?>,
) {
    setTimeWindow(timeWindow, if (enabled) null else getTimeMillis(selectedTime))
}
