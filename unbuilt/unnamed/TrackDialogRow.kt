/*
 * Draws the text of one track row: the track's label, with a check-mark prefix when the track
 * itself reports isSelected. The text colour comes from the selected argument, not from the track.
 */
package unnamed

class TrackDialogRow : Callback4 {
    fun drawTrackRow(column: ItemRowScope, selected: Boolean, composer: UiComposer, changed: Int) {
        var dirty = changed
        // Selected gets 32 when changed and 16 when unchanged. The body is skipped only when dirty
        // and 0x91 equals 144.
        if ((dirty and 0x30) == 0) {
            dirty = dirty or if (composer.changedBoolean(selected)) 32 else 16
        }
        if (composer.shouldExecute((dirty and 0x91) != 144, dirty and 1)) {
            if (CompositionTrace.isEnabled()) {
                CompositionTrace.beginEvent(
                    664792472,
                    dirty,
                    -1,
                    "dev.example.openstrm.livetv.ui.TrackDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LiveTvPlayerScreen.kt:2355)",
                )
            }
            val prefix = if (track.isSelected()) "✓  " else ""
            val label = track.getLabel()
            // Dirty shr 3 and 0xe maps selected bits 32 to 4 and 16 to 2 for the colour call.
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
        drawTrackRow(scope as ItemRowScope, selected as Boolean,
            composer as UiComposer, (changed as Number).toInt())
    }

    private val track: TrackOption

    constructor(track: TrackOption) : super() {
        this.track = track
    }
}
