/*
 * Draws one row of an indexed list of strings. It takes the label at the index and marks the row
 * selected when the one-based selectedIndex matches it. It then emits a full-width LiveFocusRow
 * with QualityLabelContent inside. The click action is a SelectIndexAction held in the composer's
 * remembered slot, so it reports index plus one, which is the same numbering used for selected.
 */
package unnamed

class IndexedStringItem : Callback4 {
    fun drawIndexedItem(item: ItemHost, index: Int, composer: UiComposer, changed: Int) {
        var dirty: Int
        // If the caller set no item bits, the composer is asked: 4 means changed, 2 means same.
        // The index uses 32 and 16 in the same way.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(item)) 4 else 2)
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changedInt(index)) 32 else 16
        }
        // Example: changed 0 with item and index both unchanged gives dirty 2 or 16 = 18, and 18
        // and 0x93 is 18, not 146, so the first argument is true.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (CompositionTrace.isEnabled()) {
                CompositionTrace.beginEvent(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            val label = items[index]
            composer.startReplaceGroup(-1865759561)
            // selectedIndex counts from one
            val selected = (selectedIndex == index + 1)
            val modifier = HeightSizeModifiers.fillWidth(UiModifier.Companion, 0.0f, 1, null)
            // The index counts as changed when its bits are exactly 32, or when 0 xor 48 = 48 > 32
            // and changedInt then reports a change. Bits 16 give 32, which is not above 32, so no
            // query is made.
            val invalid = composer.changed(onSelect) or
                (((dirty and 0x70) xor 0x30) > 32 && composer.changedInt(index) || (dirty and 0x30) == 32)
            var onClick = composer.rememberedValue()
            if (invalid || onClick == UiComposer.Companion.emptyMarker()) {
                onClick = SelectIndexAction(onSelect, index)
                composer.updateRememberedValue(onClick)
            }
            LiveTvComponents.LiveFocusRow(modifier, selected, onClick as Callback0, null, null,
                ComposableLambdas.create(1090465299, true, QualityLabelContent(selected, label), composer, 54),
                composer, 196614, 24)
            composer.endReplaceGroup()
            if (CompositionTrace.isEnabled()) {
                CompositionTrace.endEvent()
            }
            return
        }
        composer.skipToGroupEnd()
    }

    override fun invoke(item: Any?, index: Any?, composer: Any?, changed: Any?) {
        drawIndexedItem(item as ItemHost, (index as Number).toInt(),
            composer as UiComposer, (changed as Number).toInt())
    }

    private val items: List<String>
    private val selectedIndex: Int
    private val onSelect: Callback1

    constructor(items: List<String>, selectedIndex: Int, onSelect: Callback1) : super() {
        this.items = items
        this.selectedIndex = selectedIndex
        this.onSelect = onSelect
    }
}
