/*
 * Returns true only when the selected index equals this row's index and the flag is set.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

public class IsSelectedAndVisible(
    private val index: Int,
    private val indexState: MutableIntState,
    private val flag: MutableState<Boolean>,
) : () -> Boolean {
    public override fun invoke(): Boolean {
        return indexState.intValue == index && flag.value
    }
}
