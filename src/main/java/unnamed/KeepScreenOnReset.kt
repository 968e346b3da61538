/*
 * Clears the view's keep-screen-on flag when the owning Compose effect is disposed.
 */
package unnamed

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnReset(
    private val view: View
) : DisposableEffectResult {
    override fun dispose() { view.setKeepScreenOn(false) }
}
