/*
 * Compose effect cleanup that clears the shared RefreshState.enabled flag on dispose.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult

internal class ResetFlagDisposer : DisposableEffectResult {
    override fun dispose() {
        RefreshState.enabled = false
    }
}
