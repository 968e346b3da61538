/*
 * Writes the captured row's key into the shared title state, so Compose readers of that state
 * recompose.
 */
package unnamed

import androidx.compose.runtime.MutableState

class ClearListAction(
    private val row: HomeRow,
    private val title: MutableState<String>,
) : Function0<Unit> {

    override fun invoke() {
        title.value = row.key
    }
}
