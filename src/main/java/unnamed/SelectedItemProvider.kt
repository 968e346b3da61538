/*
 * Returns the current program kind only for the selected row. Other rows get null, even when a
 * kind is set.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

public class SelectedItemProvider(
    private val index: Int,
    private val indexState: MutableIntState,
    private val flag: MutableState<ProgramKind?>,
) : () -> ProgramKind? {
    public override fun invoke(): ProgramKind? {
        if (indexState.intValue == index) {
            return flag.value
        }
        return null
    }
}
