package unnamed

import android.app.Activity

class DisplayModeRestorer(
    private val activity: Activity,
    private val modeId: Int,
) : Action2 {
    override fun dispose() {
        val attrs = activity.window.getAttributes()
        // Writes back only when the mode differs, avoiding an unneeded window attribute update.
        if (attrs.preferredDisplayModeId != modeId) {
            attrs.preferredDisplayModeId = modeId
            activity.window.setAttributes(attrs)
        }
    }
}
