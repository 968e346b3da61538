/*
 * On dispose, calls whatever callback state holds at that moment with null, skipping it when
 * absent.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class RunDismissCallback(
    private val state: State<((Nothing?) -> Unit)?>,
) : DisposableEffectResult {
    override fun dispose() {
        state.value?.invoke(null)
    }
}
