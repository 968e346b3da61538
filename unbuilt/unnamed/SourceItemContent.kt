/*
 * Renders one source row of a lazy list. It builds a min-width modifier joined with the mutex
 * looked up under "source:index", attaches edge padding through EdgePaddingAction, and passes a
 * click action that stores the key as the selected source before calling onSelect. Both actions
 * are kept in remembered slots and rebuilt only when their inputs change, and the row is drawn by
 * streamRailRowWrapper.
 */
package unnamed

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

class SourceItemContent(
    private val streams: List<StreamInfo>,
    private val items: List<Any?>,
    private val bottomPadded: Boolean,
    private val selectedSource: MutableState<String>,
    private val onSelect: Callback1<StreamInfo, Unit>,
    private val mutexes: Map<String, Any?>,
) : Function4<ItemHost, Int, Composer, Int, Unit> {
    fun content(
        item: ItemHost,
        index: Int,
        composer: Composer,
        changedBits: Int,
    ) {
        // Recompute the change bits for the item scope and index that the caller left undecided.
        var dirty = changedBits
        if ((changedBits and 6) == 0) {
            dirty = (if (composer.changed(item)) 4 else 2) or changedBits
        }
        if ((changedBits and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val stream = streams[index]
            composer.startReplaceGroup(58819173)
            // For index 3 the key is "source:3"; it serves both as the mutex lookup key and as the
            // name written to selectedSource on click.
            val key = "source:${index}"
            val modifier =
                ModifierUtils.combine(
                    SizeModifiers.minWidth(Modifier, 0.0f, 1, null),
                    AddonDetailUi.lookupMutex(mutexes, key),
                )
            // && binds tighter than ||. When dirty and 0x70 is 32, the second test alone gives
            // true. When it is 16, the xor gives 32, which is not above 32, so the result is false
            // without asking the composer. When it is 0, the xor gives 48, so
            // composer.changed(index) decides.
            val indexChanged =
                ((dirty and 0x70) xor 0x30) > 32 && composer.changed(index) || (dirty and 0x30) == 32
            // or evaluates every operand, so all change checks run on each pass regardless of
            // earlier results.
            val paddingChanged =
                composer.changedInstance(items) or indexChanged or composer.changed(bottomPadded)
            // Remembered values are read in call order, so the padding slot must stay before the
            // click slot; Composer.Empty on first composition forces creation.
            var padding = composer.rememberedValue()
            if (paddingChanged || padding == Composer.Empty) {
                padding = EdgePaddingAction(index, items, bottomPadded)
                composer.updateRememberedValue(padding)
            }
            @Suppress("UNCHECKED_CAST")
            val placedModifier =
                LazyModifiers.itemPlacement(modifier, padding as Callback1<LazyListBuilder, Unit>)
            val clickChanged =
                composer.changed(selectedSource) or composer.changed(key) or
                    composer.changed(onSelect) or composer.changedInstance(stream)
            var onClick = composer.rememberedValue()
            // A new ItemClickAction is built whenever selectedSource, key, onSelect or the stream
            // instance changes.
            if (clickChanged || onClick == Composer.Empty) {
                onClick = ItemClickAction(key, onSelect, stream, selectedSource)
                composer.updateRememberedValue(onClick)
            }
            AddonDetailUi.streamRailRowWrapper(stream, placedModifier, onClick as Callback0, composer, 0, 0)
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
