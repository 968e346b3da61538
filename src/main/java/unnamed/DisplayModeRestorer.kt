/*
 * On dispose, writes modeId back as the window's preferred display mode, calling setAttributes
 * only when the current preference differs.
 */
package unnamed

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class DisplayModeRestorer(
    private val activity: Activity,
    private val modeId: Int,
) : DisposableEffectResult {
    override fun dispose() {
        val attrs = activity.window.getAttributes()
        if (attrs.preferredDisplayModeId != modeId) {
            attrs.preferredDisplayModeId = modeId
            activity.window.setAttributes(attrs)
        }
    }
}
