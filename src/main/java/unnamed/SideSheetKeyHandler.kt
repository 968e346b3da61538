/*
 * Pre-screens key events for the side sheet. It pairs a confirm key's key-down with its key-up
 * through the held flag in SideSheetFocusState, and it turns a Back key-down into a dismiss.
 */
package unnamed

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class SideSheetKeyHandler(
    private val focusState: SideSheetFocusState,
    private val onDismiss: () -> Unit
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        val isNavKey =
            event.key == Key.DirectionCenter ||
                event.key == Key.Enter ||
                event.key == Key.NumPadEnter
        val isDownEvent = event.type == KeyEventType.KeyDown
        return when {
            // Confirm key-downs are never consumed, so they still reach the focused row.
            isNavKey && isDownEvent -> {
                // Auto-repeat key-downs leave the held flag unchanged.
                val isInitial = event.nativeKeyEvent.repeatCount == 0
                if (isInitial) focusState.setHeld(true)
                false
            }
            // A key-up whose key-down was not seen here is consumed, so it cannot click an item.
            isNavKey -> {
                val wasHeld = focusState.isHeld()
                focusState.setHeld(false)
                !wasHeld
            }
            // Consuming Back stops further handling of the key-down after onDismiss runs.
            isDownEvent && event.key == Key.Back -> {
                onDismiss()
                true
            }
            else -> false
        }
    }
}
