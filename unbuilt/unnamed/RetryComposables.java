/*
 * Holds one cached composable lambda that draws the label "Retry" in a color chosen by focus; the
 * lambda unboxes its four arguments and forwards them to renderRetry.
 */
package unnamed;

public final class RetryComposables {
    public static final RetryComposables instance = new RetryComposables();

    public static Function4<j06, Boolean, Composer, Integer, Unit> retryLambda = ComposableLambdas.composableLambda(1375471447, false, (Function4) new Function4() {
        @Override
        public Object invoke(Object scope, Object focused, Object composer, Object changed) {
            return renderRetry((j06) scope, ((Boolean) focused).booleanValue(), (Composer) composer, ((Integer) changed).intValue());
        }
    });

    public final Function4<j06, Boolean, Composer, Integer, Unit> getRetryLambda() {
        return retryLambda;
    }

    public static Unit renderRetry(j06 scope, boolean isFocused, Composer composer, int changed) {
        // When the caller left bits 16 and 32 unset, records whether isFocused changed: 32 for
        // changed, 16 for unchanged.
        if ((changed & 48) == 0) {
            changed |= composer.changed(isFocused) ? 32 : 16;
        }
        // The body runs unless the masked bits equal 144; a recorded change sets 32 and leaves bit
        // 16 clear, so it always runs.
        if (composer.shouldExecute((changed & 145) != 144, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1375471447, changed, -1, "dev.example.openstrm.livetv.home.ComposableSingletons$HomeScreenKt.lambda$1375471447.<anonymous> (HomeScreen.kt:1605)");
            }
            // Shifting by 3 moves the focus bits 16 and 32 to 2 and 4, the slot for
            // getFocusedTextColor's first argument.
            LiveTvComponents.LiveText("Retry", null, LiveTvComponents.getFocusedTextColor(isFocused, composer, (changed >> 3) & 14), Dimensions.dp(13), FontWeight.o.d(), 0, null, false, null, null, composer, 27654, 994);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
