/*
 * Draws a single text line for an indexed string row. The label is shown with a check-mark prefix
 * when checked, and its colour follows the selected argument.
 */
package unnamed

class QualityLabelContent : Callback4 {
    fun drawLabel(column: ItemRowScope, selected: Boolean, composer: UiComposer, changed: Int) {
        var dirty = changed
        // Selected gets 32 when changed and 16 when unchanged. The body is skipped only when dirty
        // and 0x91 is 144.
        if ((dirty and 0x30) == 0) {
            dirty = dirty or if (composer.changedBoolean(selected)) 32 else 16
        }
        if (composer.shouldExecute((dirty and 0x91) != 144, dirty and 1)) {
            if (CompositionTrace.isEnabled()) {
                CompositionTrace.beginEvent(
                    1090465299,
                    dirty,
                    -1,
                    "dev.example.openstrm.livetv.ui.StreamQualityDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LiveTvPlayerScreen.kt:2446)",
                )
            }
            val prefix = if (checked) "✓  " else ""
            // Dirty shr 3 and 0xe turns selected bits 32 into 4 and 16 into 2 for the colour call.
            LiveTvComponents.LiveText(prefix + label, null,
                LiveTvComponents.getFocusedTextColor(selected, composer, dirty shr 3 and 0xe),
                0L, null, 0, null, false, null, null, composer, 0, 1018)
            if (CompositionTrace.isEnabled()) {
                CompositionTrace.endEvent()
            }
            return
        }
        composer.skipToGroupEnd()
    }

    override fun invoke(scope: Any?, selected: Any?, composer: Any?, changed: Any?) {
        drawLabel(scope as ItemRowScope, selected as Boolean,
            composer as UiComposer, (changed as Number).toInt())
    }

    private val checked: Boolean
    private val label: String

    constructor(checked: Boolean, label: String) : super() {
        this.checked = checked
        this.label = label
    }
}
