/*
 * Draws one row of the stream quality list. The option at the index counts as selected when its
 * key equals the key getSelectedKey reads from state. The row is a full-width LiveFocusRow
 * containing a QualityDialogRow. Its click action is a SelectQualityAction, kept in the composer's
 * remembered slot, that makes player select this option's key.
 */
package unnamed

class QualityListItem : Callback4 {
    fun drawListItem(item: ItemHost, index: Int, composer: UiComposer, changed: Int) {
        var dirty: Int
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(item)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changedInt(index)) 32 else 16
        }
        // The first argument is false only when dirty and 0x93 is 146: item same, index same, bit
        // 0x80 set and bit 0 clear.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (CompositionTrace.isEnabled()) {
                CompositionTrace.beginEvent(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val option = items[index]
            composer.startReplaceGroup(-381907042)
            val selected = option.getKey() == getSelectedKey(state)
            val modifier = HeightSizeModifiers.fillWidth(UiModifier.Companion, 0.0f, 1, null)
            // Reuse the remembered click action unless its inputs changed
            val invalid = composer.changedInstance(player) or composer.changed(option)
            var onClick = composer.rememberedValue()
            if (invalid || onClick == UiComposer.Companion.emptyMarker()) {
                onClick = SelectQualityAction(player, option)
                composer.updateRememberedValue(onClick)
            }
            LiveTvComponents.LiveFocusRow(modifier, selected, onClick as Callback0, null, null,
                ComposableLambdas.create(1762279904, true, QualityDialogRow(selected, option), composer, 54),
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
        drawListItem(item as ItemHost, (index as Number).toInt(),
            composer as UiComposer, (changed as Number).toInt())
    }

    private val items: List<QualityOption>
    private val player: LiveTvPlayback
    private val state: StateReader

    constructor(items: List<QualityOption>, player: LiveTvPlayback, state: StateReader) : super() {
        this.items = items
        this.player = player
        this.state = state
    }
}
