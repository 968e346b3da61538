/*
 * No-argument action that writes its fixed string into the given state each time it is invoked.
 */
package unnamed

import androidx.compose.runtime.MutableState

internal class SetStringStateAction(
    private val value: String,
    private val state: MutableState<Any?>,
) : Function0<Unit> {
    override fun invoke() {
        state.value = value
    }
}
