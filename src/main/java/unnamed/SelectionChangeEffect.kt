/*
 * Writes the current channel into the target only when the flag is set, current is non-null and
 * its id differs from the previous channel's. Otherwise the target is left unchanged.
 */
package unnamed

import androidx.compose.runtime.MutableState

public class SelectionChangeEffect(
    private val current: Channel?,
    private val previous: Channel,
    private val flag: MutableState<Boolean>,
    private val target: MutableState<Channel?>,
) {
    public suspend fun invokeSuspend() {
        val shouldSelect = flag.value && current != null && current.id != previous.id
        if (shouldSelect) {
            target.value = current
        }
    }
}
