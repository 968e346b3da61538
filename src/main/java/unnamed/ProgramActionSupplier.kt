/*
 * Yields the programme for one channel row only while that row's index equals the selected index,
 * and null otherwise. loadCachedMap looks it up in the programme map at the time from longState
 * when the kind is PROGRAM, and at durationReader's value for any other kind, including null.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class ProgramActionSupplier(
    private val index: Int,
    private val item: Channel,
    private val indexState: MutableIntState,
    private val kindState: MutableState<ProgramKind?>,
    private val mapStateReader: State<Map<String, List<EpgItem>>>,
    private val longState: MutableLongState,
    private val durationReader: State<Long>
) : () -> EpgItem? {
    override fun invoke(): EpgItem? {
        if (indexState.intValue != index) {
            return null
        }
        return if (kindState.value == ProgramKind.PROGRAM)
            loadCachedMap(mapStateReader.value, item, longState.longValue)
        else
            loadCachedMap(mapStateReader.value, item, durationReader.value)
    }
}
