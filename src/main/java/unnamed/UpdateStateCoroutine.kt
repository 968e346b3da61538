package unnamed

import androidx.compose.runtime.MutableState

internal suspend fun updateStateCoroutine(
    enabled: Boolean,
    selectedTime: MutableState<Any?>,
    timeWindow: MutableState<Any?>,
) {
    // Enabling clears the time window; disabling sets it from the selected time.
    setTimeWindow(timeWindow, if (enabled) null else getSelectedTime(selectedTime))
}
