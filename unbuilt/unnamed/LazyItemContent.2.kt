/*
 * Draws one row of a lazy list of track options. It reads the track at the index, emits a
 * full-width LiveFocusRow checked by the track's own isSelected, and fills it with a
 * TrackDialogRow. In single-selection mode, the row whose track equals
 * CollectionConversions.firstOf(selected) also gets actionHolder attached to its modifier.
 * Clicking runs a TrackSelectAction for that track, kept in the composer's remembered slot.
 */
package unnamed

class LazyItemContent : Callback4 {
    fun drawItem(
        item: ItemHost,
        index: Int,
        composer: UiComposer,
        changed: Int,
    ) {
        var dirty: Int
        // Item bits are 4 when composer.changed(item) reports a change and 2 when not, unless the
        // caller already set bits under mask 6.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(item)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changedInt(index)) 32 else 16
        }
        // The first argument is false only when dirty and 0x93 equals 146: item same (2), index
        // same (16), bit 0x80 set and bit 1 clear. When shouldExecute returns false, the group is
        // skipped below.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (CompositionTrace.isEnabled()) {
                CompositionTrace.beginEvent(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val track = items.get(index)
            composer.startReplaceGroup(264956537)
            // At most the track equal to firstOf(selected) qualifies, and only when multi is
            // false. That row attaches actionHolder to its modifier, while every other row appends
            // plain base.
            val current = multi == false && track == CollectionConversions.firstOf(selected)
            val base = UiModifier.Companion
            val modifier = HeightSizeModifiers.fillWidth(base, 0.0f, 1, null)
                .then(if (current) ModifierUtils.attach(base, actionHolder) else base)
            val checked = track.isSelected()
            // Reuse the remembered click action unless its inputs changed
            val invalid = composer.changed(onSelect) or composer.changed(track)
            var onClick = composer.rememberedValue()
            if (invalid || onClick == UiComposer.Companion.emptyMarker()) {
                onClick = TrackSelectAction(onSelect, track)
                composer.updateRememberedValue(onClick)
            }
            // The checked flag comes from track.isSelected(), independent of current, so with
            // multi true several rows may show as checked.
            LiveTvComponents.LiveFocusRow(
                modifier,
                checked,
                onClick as Callback0,
                null,
                null,
                ComposableLambdas.create(664792472, true, TrackDialogRow(track), composer, 54),
                composer,
                196608,
                24,
            )
            composer.endReplaceGroup()
            if (CompositionTrace.isEnabled()) {
                CompositionTrace.endEvent()
            }
            return
        }
        composer.skipToGroupEnd()
    }

    override fun invoke(
        item: Any?,
        index: Any?,
        composer: Any?,
        changed: Any?,
    ) {
        drawItem(
            item as ItemHost,
            (index as Number).toInt(),
            composer as UiComposer,
            (changed as Number).toInt(),
        )
    }

    private val items: List<TrackOption>
    private val multi: Boolean
    private val selected: List<TrackOption>
    private val actionHolder: ActionHolder
    private val onSelect: Callback1

    constructor(
        items: List<TrackOption>,
        multi: Boolean,
        selected: List<TrackOption>,
        actionHolder: ActionHolder,
        onSelect: Callback1,
    ) : super() {
        this.items = items
        this.multi = multi
        this.selected = selected
        this.actionHolder = actionHolder
        this.onSelect = onSelect
    }
}
