/*
 * Composes one entry of an indexed lazy list by casting the element at index i to MovieItem and
 * drawing it with showTitleCard and the fixed kind VodKind.MOVIE. Argument change bits decide
 * whether the pass may be skipped. Three remembered callbacks are built in a fixed order: previous
 * step, next step and click. The previous step calls onRowExpand at count 0 and prefetchRows with
 * count - 1 otherwise, while the next step always uses count + 1.
 */
package unnamed

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

class MoviesItemsRenderer(
    private val items: List<*>,
    private val count: Int,
    private val onRowExpand: Callback0,
    private val rows: List<*>,
    private val scope: CoroutineScope2,
    private val rowStates: Map<*, *>,
    private val rowOffsets: Map<*, *>,
    private val scrollStates: Map<*, *>,
    private val onRemoteKey: Callback0,
    private val onItemClick: Callback1,
) : Function4<ItemHost, Int, Composer, Int, Unit> {

    fun composeItem(itemScope: ItemHost, i: Int, composer: Composer, flags: Int) {
        val scopeDirty: Int
        // When bits 0x06 are unset, itemScope is checked and 4 marks a change, 2 no change.
        if ((flags and 6) == 0) {
            scopeDirty = (if (composer.changed(itemScope)) 4 else 2) or flags
        } else {
            scopeDirty = flags
        }
        val dirty: Int
        // For i, 32 marks a change and 16 no change, unless the caller already filled bits 0x30.
        if ((flags and 0x30) == 0) {
            dirty = scopeDirty or (if (composer.changed(i)) 32 else 16)
        } else {
            dirty = scopeDirty
        }
        // With both arguments unchanged and 0x80 set by the caller, dirty & 0x93 is 2 | 16 | 128 =
        // 146 and the composer may skip; a changed itemScope clears bit 2 and gives 144, so the
        // body runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            // Throws if i is outside the list or the element is not a MovieItem.
            val movie = items[i] as MovieItem
            composer.startReplaceableGroup(586290702)
            val kind = VodKind.MOVIE
            val defaultSpacing = Modifier
            // Index 0 alone gets the initial scroll modifier for the MOVIES section's scroll
            // state; the other entries keep the plain Modifier.
            val modifier: Modifier = defaultSpacing.then(
                if (i == 0) ModifierUtils.initialScroll(defaultSpacing, findRowScrollState(scrollStates, Section.MOVIES)) else defaultSpacing
            )
            val changed = composer.changed(count) or composer.changed(onRowExpand) or composer.changedInstance(rows) or composer.changedInstance(scope) or composer.changedInstance(rowStates) or composer.changedInstance(rowOffsets) or composer.changedInstance(scrollStates)
            // Composer.Empty means the slot was never filled, so the callback is created on first
            // composition and again whenever a captured input differs.
            var rememberedPrevious = composer.rememberedValue()
            if (changed || rememberedPrevious === Composer.Empty) {
                rememberedPrevious = object : Callback0 {
                    override fun invoke() {
                        // Stepping back from count 0 expands the row instead of passing -1 to
                        // prefetchRows.
                        if (count == 0) {
                            onRowExpand.invoke()
                            return
                        }
                        prefetchRows(rows, scope, rowStates, rowOffsets, scrollStates, count - 1)
                    }
                }
                composer.updateRememberedValue(rememberedPrevious)
            }
            val onPrevious = rememberedPrevious as Callback0
            val changed2 = composer.changedInstance(rows) or composer.changedInstance(scope) or composer.changedInstance(rowStates) or composer.changedInstance(rowOffsets) or composer.changedInstance(scrollStates) or composer.changed(count)
            var rememberedNext = composer.rememberedValue()
            if (changed2 || rememberedNext === Composer.Empty) {
                rememberedNext = object : Callback0 {
                    override fun invoke() {
                        prefetchRows(rows, scope, rowStates, rowOffsets, scrollStates, count + 1)
                    }
                }
                composer.updateRememberedValue(rememberedNext)
            }
            val itemModifier = withRemoteKeyHandler(modifier, onPrevious, rememberedNext as Callback0, if (i == 0) onRemoteKey else null)
            // Unlike the other renderers, the item is compared by identity, so an equal but new
            // MovieItem instance still rebuilds the click callback.
            val changed3 = composer.changed(onItemClick) or composer.changedInstance(movie)
            var rememberedClick = composer.rememberedValue()
            if (changed3 || rememberedClick === Composer.Empty) {
                rememberedClick = object : Callback0 {
                    override fun invoke() {
                        onItemClick.invoke(movie)
                    }
                }
                composer.updateRememberedValue(rememberedClick)
            }
            // 48 sets bits 0x30 in showTitleCard's change flags, the same field this method reads
            // for its own second parameter; here the second argument is the constant kind.
            showTitleCard(movie, kind, itemModifier, rememberedClick as Callback0, composer, 48)
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // No argument changed, so the previous output for this entry stays in place.
            composer.skipToGroupEnd()
        }
    }

    override fun invoke(p1: ItemHost, p2: Int, p3: Composer, p4: Int) {
        composeItem(p1, p2, p3, p4)
    }
}
