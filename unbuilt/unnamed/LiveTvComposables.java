/*
 * Holds nine prebuilt composable lambdas, each showing one text label for an action, with the
 * label colour following the focus state. Each static field wraps a lambda with
 * ComposableLambdas.of that casts its four arguments and forwards them to a matching static
 * compose method. Every compose method follows one pattern: record whether focused changed when
 * the caller left that open, skip the group when the composer decides nothing must run, and
 * otherwise show the label through LiveTvComponents.LiveText between optional trace markers. The
 * instance getters only return the static fields.
 */
package unnamed;

public final class LiveTvComposables {
    /**
     * Single instance through which the getters at the end of the class are reached; the lambdas
     * themselves are static.
     */
    public static final LiveTvComposables INSTANCE = new LiveTvComposables();
    /**
     * ComposableLambdas.of receives a numeric key, false and a lambda; the same key is repeated in
     * the traceEventStart call of the method the lambda forwards to, so the two should be changed
     * together. The lambda casts its untyped arguments to ColumnScope, Boolean, Composer and
     * Integer and unboxes the last two, so wrong types throw ClassCastException and a null focus
     * or flags value throws NullPointerException.
     */
    public static Function4 findAndStreamGuideComposable = ComposableLambdas.of(-761631827, false,
            (Function4) (scope, focused, composer, flags) -> composeFindAndStreamGuide((ColumnScope) scope, (Boolean) focused, (Composer) composer, (Integer) flags));
    public static Function4 watchComposable = ComposableLambdas.of(1139921418, false,
            (Function4) (scope, focused, composer, flags) -> composeWatch((ColumnScope) scope, (Boolean) focused, (Composer) composer, (Integer) flags));
    public static Function4 playFromArchiveComposable = ComposableLambdas.of(-349505229, false,
            (Function4) (scope, focused, composer, flags) -> composePlayFromArchive((ColumnScope) scope, (Boolean) focused, (Composer) composer, (Integer) flags));
    /**
     * watchChannelNowComposable and watchChannelNowLiveComposable show the same text, as do
     * findAndStreamComposable and findAndStreamGuideComposable; only their keys tell them apart.
     */
    public static Function4 watchChannelNowComposable = ComposableLambdas.of(-425343790, false,
            (Function4) (scope, focused, composer, flags) -> composeWatchChannelNow((ColumnScope) scope, (Boolean) focused, (Composer) composer, (Integer) flags));
    public static Function4 watchChannelNowLiveComposable = ComposableLambdas.of(448415571, false,
            (Function4) (scope, focused, composer, flags) -> composeWatchChannelNowLive((ColumnScope) scope, (Boolean) focused, (Composer) composer, (Integer) flags));
    public static Function4 findAndStreamComposable = ComposableLambdas.of(2133768676, false,
            (Function4) (scope, focused, composer, flags) -> composeFindAndStream((ColumnScope) scope, (Boolean) focused, (Composer) composer, (Integer) flags));
    public static Function4 watchFromBeginningComposable = ComposableLambdas.of(-935532827, false,
            (Function4) (scope, focused, composer, flags) -> composeWatchFromBeginning((ColumnScope) scope, (Boolean) focused, (Composer) composer, (Integer) flags));
    public static Function4 closeComposable = ComposableLambdas.of(-873670254, false,
            (Function4) (scope, focused, composer, flags) -> composeClose((ColumnScope) scope, (Boolean) focused, (Composer) composer, (Integer) flags));
    public static Function4 cancelComposable = ComposableLambdas.of(832125438, false,
            (Function4) (scope, focused, composer, flags) -> composeCancel((ColumnScope) scope, (Boolean) focused, (Composer) composer, (Integer) flags));

    public static Unit composeWatchChannelNowLive(ColumnScope item, boolean focused, Composer model, int modifier) {
        // getClass on the scope throws NullPointerException for a null scope before any composer
        // call; the scope is otherwise unused.
        item.getClass();
        // When both bits of mask 48 are clear, the caller gave no answer, so the composer is asked
        // and the flags gain 32 if focused changed or 16 if not. Example: flags 0 with an
        // unchanged focus become 16.
        if ((modifier & 48) == 0) {
            modifier |= model.changed(focused) ? 32 : 16;
        }
        // The first shouldExecute argument is false only when the bits under mask 145 equal
        // exactly 144. Example: flags 16 give 16 & 145 = 16, so the argument is true and the label
        // is shown; flags 144 give false and let the composer skip.
        if (model.shouldExecute((modifier & 145) != 144, modifier & 1)) {
            // Trace start and end are each guarded by isTraceInProgress and bracket only the
            // LiveText call.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(448415571, modifier, -1, "dev.sampledev.openstrm.livetv.ui.ComposableSingletons$LiveTvGuideScreenKt.lambda$448415571.<anonymous> (LiveTvGuideScreen.kt:4833)");
            }
            // (flags >> 3) & 14 hands the recorded focus bits to getFocusedTextColor: flags 32
            // give 4, and flags 16 give 2.
            LiveTvComponents.LiveText("Watch channel now", null, LiveTvComponents.getFocusedTextColor(focused, model, (modifier >> 3) & 14), 0L, null, 0, null, false, null, null, model, 6, 1018);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Taken when the composer decides not to run; skipToGroupEnd moves past this group and
            // LiveText is not called.
            model.skipToGroupEnd();
        }
        // Returns Unit so the method matches the Function4 lambdas that forward to it.
        return Unit.INSTANCE;
    }

    /**
     * Shows Watch with the same flag handling as composeWatchChannelNowLive; all nine compose
     * methods share this body apart from key, trace name and label, so a change to the pattern
     * applies to each of them.
     */
    public static Unit composeWatch(ColumnScope item, boolean focused, Composer model, int modifier) {
        item.getClass();
        // Example: flags 0 with focused just changed become 32.
        if ((modifier & 48) == 0) {
            modifier |= model.changed(focused) ? 32 : 16;
        }
        // Flags 32 give 32 & 145 = 0, not 144, so the label is shown, and (32 >> 3) & 14 = 4 goes
        // to the colour lookup.
        if (model.shouldExecute((modifier & 145) != 144, modifier & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1139921418, modifier, -1, "dev.sampledev.openstrm.livetv.ui.ComposableSingletons$LiveTvGuideScreenKt.lambda$1139921418.<anonymous> (LiveTvGuideScreen.kt:4830)");
            }
            LiveTvComponents.LiveText("Watch", null, LiveTvComponents.getFocusedTextColor(focused, model, (modifier >> 3) & 14), 0L, null, 0, null, false, null, null, model, 6, 1018);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            model.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Shows Play from archive; trace key -349505229 matches playFromArchiveComposable.
     */
    public static Unit composePlayFromArchive(ColumnScope item, boolean focused, Composer model, int modifier) {
        item.getClass();
        // Example: flags that already hold both bits, 48, skip the composer query; 48 & 145 = 16
        // runs the body, and (48 >> 3) & 14 = 6 goes to the colour lookup.
        if ((modifier & 48) == 0) {
            modifier |= model.changed(focused) ? 32 : 16;
        }
        if (model.shouldExecute((modifier & 145) != 144, modifier & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-349505229, modifier, -1, "dev.sampledev.openstrm.livetv.ui.ComposableSingletons$LiveTvGuideScreenKt.lambda$-349505229.<anonymous> (LiveTvGuideScreen.kt:4831)");
            }
            LiveTvComponents.LiveText("Play from archive", null, LiveTvComponents.getFocusedTextColor(focused, model, (modifier >> 3) & 14), 0L, null, 0, null, false, null, null, model, 6, 1018);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            model.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Shows the same label text as composeFindAndStreamGuide; only the key and trace name differ,
     * so the two stay separate composable groups.
     */
    public static Unit composeFindAndStream(ColumnScope item, boolean focused, Composer model, int modifier) {
        item.getClass();
        if ((modifier & 48) == 0) {
            modifier |= model.changed(focused) ? 32 : 16;
        }
        // Example: flags 145 give 145 & 145 = 145, not 144, so the body runs.
        if (model.shouldExecute((modifier & 145) != 144, modifier & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2133768676, modifier, -1, "dev.sampledev.openstrm.livetv.ui.ComposableSingletons$LiveTvGuideScreenKt.lambda$2133768676.<anonymous> (LiveTvGuideScreen.kt:4836)");
            }
            LiveTvComponents.LiveText("Find & stream in OpenStrm", null, LiveTvComponents.getFocusedTextColor(focused, model, (modifier >> 3) & 14), 0L, null, 0, null, false, null, null, model, 6, 1018);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            model.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Shows Watch channel now, the same text as composeWatchChannelNowLive under a different key.
     */
    public static Unit composeWatchChannelNow(ColumnScope item, boolean focused, Composer model, int modifier) {
        item.getClass();
        if ((modifier & 48) == 0) {
            modifier |= model.changed(focused) ? 32 : 16;
        }
        if (model.shouldExecute((modifier & 145) != 144, modifier & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-425343790, modifier, -1, "dev.sampledev.openstrm.livetv.ui.ComposableSingletons$LiveTvGuideScreenKt.lambda$-425343790.<anonymous> (LiveTvGuideScreen.kt:4832)");
            }
            LiveTvComponents.LiveText("Watch channel now", null, LiveTvComponents.getFocusedTextColor(focused, model, (modifier >> 3) & 14), 0L, null, 0, null, false, null, null, model, 6, 1018);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            model.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Shows Watch from the beginning; key -935532827 matches watchFromBeginningComposable.
     */
    public static Unit composeWatchFromBeginning(ColumnScope item, boolean focused, Composer model, int modifier) {
        item.getClass();
        if ((modifier & 48) == 0) {
            modifier |= model.changed(focused) ? 32 : 16;
        }
        if (model.shouldExecute((modifier & 145) != 144, modifier & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-935532827, modifier, -1, "dev.sampledev.openstrm.livetv.ui.ComposableSingletons$LiveTvGuideScreenKt.lambda$-935532827.<anonymous> (LiveTvGuideScreen.kt:4840)");
            }
            LiveTvComponents.LiveText("Watch from the beginning", null, LiveTvComponents.getFocusedTextColor(focused, model, (modifier >> 3) & 14), 0L, null, 0, null, false, null, null, model, 6, 1018);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            model.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Shows Cancel; key 832125438 matches cancelComposable.
     */
    public static Unit composeCancel(ColumnScope item, boolean focused, Composer model, int modifier) {
        item.getClass();
        if ((modifier & 48) == 0) {
            modifier |= model.changed(focused) ? 32 : 16;
        }
        if (model.shouldExecute((modifier & 145) != 144, modifier & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(832125438, modifier, -1, "dev.sampledev.openstrm.livetv.ui.ComposableSingletons$LiveTvGuideScreenKt.lambda$832125438.<anonymous> (LiveTvGuideScreen.kt:4982)");
            }
            LiveTvComponents.LiveText("Cancel", null, LiveTvComponents.getFocusedTextColor(focused, model, (modifier >> 3) & 14), 0L, null, 0, null, false, null, null, model, 6, 1018);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            model.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Shows Close; key -873670254 matches closeComposable.
     */
    public static Unit composeClose(ColumnScope item, boolean focused, Composer model, int modifier) {
        item.getClass();
        if ((modifier & 48) == 0) {
            modifier |= model.changed(focused) ? 32 : 16;
        }
        if (model.shouldExecute((modifier & 145) != 144, modifier & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-873670254, modifier, -1, "dev.sampledev.openstrm.livetv.ui.ComposableSingletons$LiveTvGuideScreenKt.lambda$-873670254.<anonymous> (LiveTvGuideScreen.kt:4848)");
            }
            LiveTvComponents.LiveText("Close", null, LiveTvComponents.getFocusedTextColor(focused, model, (modifier >> 3) & 14), 0L, null, 0, null, false, null, null, model, 6, 1018);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            model.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Shows the same text as composeFindAndStream under key -761631827, which matches
     * findAndStreamGuideComposable.
     */
    public static Unit composeFindAndStreamGuide(ColumnScope item, boolean focused, Composer model, int modifier) {
        item.getClass();
        if ((modifier & 48) == 0) {
            modifier |= model.changed(focused) ? 32 : 16;
        }
        if (model.shouldExecute((modifier & 145) != 144, modifier & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-761631827, modifier, -1, "dev.sampledev.openstrm.livetv.ui.ComposableSingletons$LiveTvGuideScreenKt.lambda$-761631827.<anonymous> (LiveTvGuideScreen.kt:4826)");
            }
            LiveTvComponents.LiveText("Find & stream in OpenStrm", null, LiveTvComponents.getFocusedTextColor(focused, model, (modifier >> 3) & 14), 0L, null, 0, null, false, null, null, model, 6, 1018);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            model.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * The nine getters return the static fields as currently assigned; the fields are not final,
     * so any reassignment shows through here.
     */
    public final Function4 getPlayFromArchiveComposable() {
        return playFromArchiveComposable;
    }

    public final Function4 getWatchChannelNowComposable() {
        return watchChannelNowComposable;
    }

    public final Function4 getFindAndStreamGuideComposable() {
        return findAndStreamGuideComposable;
    }

    public final Function4 getCloseComposable() {
        return closeComposable;
    }

    public final Function4 getWatchFromBeginningComposable() {
        return watchFromBeginningComposable;
    }

    public final Function4 getWatchComposable() {
        return watchComposable;
    }

    public final Function4 getFindAndStreamComposable() {
        return findAndStreamComposable;
    }

    public final Function4 getWatchChannelNowLiveComposable() {
        return watchChannelNowLiveComposable;
    }

    public final Function4 getCancelComposable() {
        return cancelComposable;
    }
}
