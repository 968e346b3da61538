/*
 * Updates a visibility flag: it is cleared when the flag is set or nothing is pending; otherwise
 * it is cleared, then set again after 300 ms.
 */
package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

public class DelayedFlagUpdate(
    private val flag: MutableState<Boolean>,
    private val pending: MutableState<Long?>,
    private val visible: MutableState<Boolean>,
) {
    public suspend fun invoke() {
        if (flag.value || pending.value == null) {
            visible.value = false
        } else {
            // Hidden first, shown again after a short pause.
            visible.value = false
            delay(300L)
            visible.value = true
        }
    }
}
