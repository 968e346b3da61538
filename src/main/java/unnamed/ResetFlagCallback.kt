/*
 * When the effect leaves composition, it resets the shared RefreshState flag to false, but only if
 * it was created with flag true.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult

class ResetFlagCallback(
    private val flag: Boolean,
) : DisposableEffectResult {

    override fun dispose() {
        if (flag) {
            RefreshState.stateFlow.value = false
        }
    }
}
