/*
 * Returns true when the selected index equals this row's index.
 */
package unnamed

import androidx.compose.runtime.MutableIntState

public class IsSelectedPredicate(
    private val index: Int,
    private val indexState: MutableIntState,
) : () -> Boolean {
    public override fun invoke(): Boolean {
        return indexState.intValue == index
    }
}
