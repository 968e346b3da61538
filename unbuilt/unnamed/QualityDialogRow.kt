/*
 * Draws the content of one quality option row as a vertical column holding two texts. The first
 * text is the option's label, prefixed with a check mark when the constructor's checked flag is
 * set. The second is the option's detail at 13 sp in the secondary colour. The selected argument
 * passed in at call time, not checked, picks both colours. QualityListItem creates it with checked
 * equal to whether this option's key is the current one.
 */
package unnamed

class QualityDialogRow : Callback4 {
    fun drawRow(column: ItemRowScope, selected: Boolean, composer: UiComposer, changed: Int) {
        var dirty = changed
        // Only the selected parameter is tracked: 32 if the composer reports it changed, 16 if
        // unchanged.
        if ((dirty and 0x30) == 0) {
            dirty = dirty or if (composer.changedBoolean(selected)) 32 else 16
        }
        // The first argument is false only for 144: selected same (16), bit 0x80 set and bit 0
        // clear. Dirty 16 alone gives 16, so the body runs.
        if (composer.shouldExecute((dirty and 0x91) != 144, dirty and 1)) {
            if (CompositionTrace.isEnabled()) {
                CompositionTrace.beginEvent(
                    1762279904,
                    dirty,
                    -1,
                    "dev.example.openstrm.livetv.ui.StreamQualityDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LiveTvPlayerScreen.kt:2412)",
                )
            }
            // Lays out the two labels top to bottom in a new layout node
            val base = UiModifier.Companion
            val policy = ColumnLayouts.measurePolicy(Arrangements.INSTANCE.top(), Alignments.Companion.start(), composer, 0)
            val keyHash = ComposerSupport.compositeKeyHash(composer, 0).hashCode()
            val locals = composer.currentLocals()
            val modifier = ModifierMaterializer.materialize(composer, base)
            val nodes = LayoutNodes.Companion
            val factory = nodes.factory()
            // The node must be started, then created or reused, before the updater writes to it.
            // Children emitted before endNode become its contents.
            if (composer.applier() == null) {
                ComposerSupport.reportInvalidApplier()
            }
            composer.startReusableNode()
            if (composer.isInserting()) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            val updater = NodeUpdater.of(composer)
            // Policy, locals, key hash, deferred updates and the modifier are applied in this
            // order to the node just started.
            NodeUpdater.set(updater, policy, nodes.setPolicy())
            NodeUpdater.set(updater, locals, nodes.setLocals())
            NodeUpdater.set(updater, keyHash, nodes.setKeyHash())
            NodeUpdater.reconcile(updater, nodes.applyDeferred())
            NodeUpdater.set(updater, modifier, nodes.setModifier())
            val prefix = if (checked) "✓  " else ""
            val label = option.getLabel()
            val text = prefix + label
            // This moves the selected bits into the callee's first slot: dirty 32 gives 32 shr 3 =
            // 4, and 4 and 0xe = 4. Dirty 16 gives 2.
            val colorChanged = dirty shr 3 and 0xe
            LiveTvComponents.LiveText(text, null, LiveTvComponents.getFocusedTextColor(selected, composer, colorChanged), 0L,
                null, 0, null, false, null, null, composer, 0, 1018)
            LiveTvComponents.LiveText(option.getDetail(), null,
                LiveTvComponents.getTextColorSecondary(selected, composer, colorChanged), TextSizes.sp(13),
                null, 0, null, false, null, null, composer, 3072, 1010)
            composer.endNode()
            if (CompositionTrace.isEnabled()) {
                CompositionTrace.endEvent()
            }
            return
        }
        composer.skipToGroupEnd()
    }

    override fun invoke(scope: Any?, selected: Any?, composer: Any?, changed: Any?) {
        drawRow(scope as ItemRowScope, selected as Boolean,
            composer as UiComposer, (changed as Number).toInt())
    }

    private val checked: Boolean
    private val option: QualityOption

    constructor(checked: Boolean, option: QualityOption) : super() {
        this.checked = checked
        this.option = option
    }
}
