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
        // Only key-down is filtered: M is consumed on the first item, N on the last; everything
        // else passes through.
        if (event.type == KeyEventType.KeyDown) {
            if (event.key == Key.m && selectedIndex == 0) return true
            if (event.key == Key.n && selectedIndex == items.lastIndex) return true
        }
        return false
    }
}
