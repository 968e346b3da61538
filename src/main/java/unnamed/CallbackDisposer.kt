/*
 * Compose effect cleanup that, on dispose, calls the stored callback with null.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult

internal class CallbackDisposer(
    private val callback: Function1<Unit?, Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        callback(null)
    }
}
