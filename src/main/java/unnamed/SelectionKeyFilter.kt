package unnamed

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SelectionKeyFilter(
    private val selectedIndex: Int,
    private val items: List<Any?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is filtered: Up is consumed on the first item, Down on the last; everything
        // else passes through.
        if (event.type == KeyEventType.KeyDown) {
            if (event.key == Key.DirectionUp && selectedIndex == 0) return true
            if (event.key == Key.DirectionDown && selectedIndex == items.lastIndex) return true
        }
        return false
    }
}
