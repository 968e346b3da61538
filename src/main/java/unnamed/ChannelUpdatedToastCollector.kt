/*
 * Flow collector that shows a "Channels updated" toast in the given context for each emitted Unit.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelUpdatedToastCollector(
    private val context: Context,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(context, "Channels updated", 0).show()
    }
}
