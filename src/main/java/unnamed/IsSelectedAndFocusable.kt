/*
 * Returns true only when this index is the selected one and both the focused and visible flags are
 * set. Each state is read on every call.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

public class IsSelectedAndFocusable(
    private val index: Int,
    private val indexState: MutableIntState,
    private val focused: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
) : () -> Boolean {
    public override fun invoke(): Boolean {
        return indexState.intValue == index && focused.value && visible.value
    }
}
