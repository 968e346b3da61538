package unnamed

import android.view.View

internal class KeepScreenOnReset(
    private val view: View
) : InputHandler {
    /**
     * Clearing the flag on dispose lets the display sleep again.
     */
    override fun dispose() { view.setKeepScreenOn(false) }
}
