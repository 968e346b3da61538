/*
 * Holds a cached composable lambda that draws the TV guide banner: a 50 dp icon followed by a "TV
 * guide" label, both in the palette's content color. The lambda is built once under key 509318381
 * and returned by getTvGuideBanner. When invoked, it casts its three arguments and calls
 * TvGuideContent, which either skips to the group end or emits the icon and text between optional
 * trace events.
 */
package unnamed;

public final class PlayerOsdComposables {
    public static final PlayerOsdComposables instance = new PlayerOsdComposables();
    public static TriFunction tvGuideBanner = ComposableLambdas.create(509318381, false,
            (TriFunction) (scope, composer, changed) -> TvGuideContent((WeightFunction) scope, (UiComposer) composer, (Integer) changed));

    public static VoidResult TvGuideContent(WeightFunction $this$Box, UiComposer composer, int $changed) {
        // Skips recomposition when the inputs are unchanged
        if (!composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
            composer.skipToGroupEnd();

        } else {
            if (ComposeTracing.isTraceInProgress()) {
                // Trace events run only while a trace is being recorded, and the start and end
                // calls must stay paired around the emitted content.
                ComposeTracing.traceEventStart(509318381, $changed, -1, "dev.example.openstrm.livetv.ui.player.ComposableSingletons$PlayerOsdPanelsKt.lambda$509318381.<anonymous> (PlayerOsdPanels.kt:1136)");
            }

            IconPainter icon = VectorPainters.create(AppIcons.filled.getVector());
            UiColor.Palette palette = UiColor.palette;
            long textColor2 = palette.contentColor();
            IconViews.icon(icon, null, SizeModifiers.size(UiModifier.empty, DpConverter.dp(50.0F)), textColor2, composer, 3504, 0);
            String str = "TV guide";
            long f = palette.contentColor();
            long j = f;
            int textAlign = 0;
            boolean z = false;
            // The label is 14 sp with the preset label weight, and the unused optional parameters
            // are passed as null, 0 or false.
            LiveTvComponents.LiveText(str, null, j, TextSizes.sp(14), TextWeight.presets.labelWeight(), textAlign, null, z, TextUnitHolder.box(TextSizes.spDecimal(16.5)), null, composer, 100691334, 738);
            if (ComposeTracing.isTraceInProgress()) {
                ComposeTracing.traceEventEnd();
            }
        }
        return VoidResult.instance;
    }

    public final TriFunction getTvGuideBanner() {
        return tvGuideBanner;
    }
}
