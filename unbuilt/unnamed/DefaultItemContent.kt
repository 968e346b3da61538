/*
 * Renders the external-stream row for streams[index] as one lazy list item, computing change bits
 * first and skipping the body when shouldExecute returns false.
 */
package unnamed

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class DefaultItemContent(
    private val streams: List<StreamInfo>,
) : Function4<ItemHost, Int, Composer, Int, Unit> {
    fun content(
        item: ItemHost,
        index: Int,
        composer: Composer,
        changedBits: Int,
    ) {
        // Recompute the change bits for the item scope and index that the caller left undecided.
        var dirty = changedBits
        // Example: changedBits 0 with the item unchanged and the index changed gives dirty = 2 or
        // 32 = 34.
        if ((changedBits and 6) == 0) {
            dirty = (if (composer.changed(item)) 4 else 2) or changedBits
        }
        if ((changedBits and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 146 is 0x92, so the first argument is false only when dirty and 0x93 is exactly 0x92,
        // e.g. caller bit 0x80 plus 2 and 16 from an unchanged item and index; dirty 34 masks to 2
        // and gives true.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            // index must be valid for streams or this throws IndexOutOfBoundsException.
            val stream = streams[index]
            // startReplaceGroup and endReplaceGroup must stay paired around the row call.
            composer.startReplaceGroup(-1303814681)
            AddonDetailUi.externalStreamRowItem(stream, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }

    override fun invoke(
        p1: ItemHost,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) = content(
        item = p1,
        index = p2,
        composer = p3,
        changedBits = p4,
    )
}
