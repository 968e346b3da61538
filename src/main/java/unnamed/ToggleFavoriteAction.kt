/*
 * Toggles the captured row's key in or out of a set held in Compose state.
 */
package unnamed

import androidx.compose.runtime.MutableState

class ToggleFavoriteAction(
    private val row: HomeRow,
    private val selection: MutableState<Set<String>>,
) : Function0<Unit> {

    override fun invoke() {
        val index = selection.value.contains(row.key)
        // A new set is assigned instead of mutating the old one, so the change is observed; for
        // example, {a} with key a becomes {}.
        selection.value = if (index) selection.value - row.key else selection.value + row.key
    }
}
