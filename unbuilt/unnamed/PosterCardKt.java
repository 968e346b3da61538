/*
 * Draws a focusable poster card for a VOD item. VodPosterCard turns an ItemRequest into a title, a
 * year string and a starred rating, then hands them, together with a content lambda that calls
 * PosterImage, to PosterCardFrame. PosterCardFrame stacks four parts in a column: an image box, a
 * spacer, a title box and PosterCardMetaRow. It colours them from a remembered focus state, and
 * onFrameFocusChanged keeps that state up to date. Each composable folds its arguments into a
 * $dirty bit set, three bits per parameter, and takes its short else path only when every slot
 * reads as unchanged. At the end of each pass it registers a lambda that re-enters the same
 * function through its restart helper.
 */
package unnamed;

import android.view.KeyEvent;

public abstract class PosterCardKt {

    /**
     * Padding that p65.k applies around the whole card, after the focus, key and long-click
     * handling has been attached.
     */
    public static final float ContentPadding = vc1.l(6.0F);

    /**
     * Passed as the one explicit padding value of p65.m on the text column under the image; mask 2
     * leaves p65.m's second value at its default.
     */
    public static final float MetaRowTopSpacing = vc1.l(2.0F);

    /**
     * Height of the spacer between the image box and the text column.
     */
    public static final float SpacerHeight = vc1.l(6.0F);

    /**
     * Used with TitlePaddingBottom as padding around PosterCardMetaRow, not around the title.
     * p65.o receives them as its second and fourth values, and mask 5 leaves the first and third
     * at their defaults.
     */
    public static final float TitlePaddingTop = vc1.l(3.0F);

    public static final float TitlePaddingBottom = vc1.l(2.0F);

    /**
     * Used only to build the card's outer shape through uz5.c. That shape goes to s70.a and so
     * bounds the background colour.
     */
    public static final float OutlineWidth = vc1.l(6.0F);

    /**
     * Shape size for the poster image box only.
     */
    public static final float CornerRadius = vc1.l(3.0F);

    /**
     * Given to hm6.k for the box that holds the title text.
     */
    public static final float MetaRowHeight = vc1.l(34.0F);

    /**
     * Body of the content lambda that VodPosterCard hands to PosterCardFrame. It draws the poster
     * from its URL when one is usable, and otherwise a 40-unit icon chosen by item kind. The test
     * (changed & 17) != 16 is false only when bit 16, the low bit of slot 1, is set and bit 0 is
     * clear; in that case A is called instead. PosterCardFrame invokes the lambda with 6 in slot 0
     * and its own content bits moved into slot 1.
     */
    public static al7 PosterImage(ItemRequest item, cx boxScope, hi0 composer, int changed) {
        boxScope.getClass();
        if (composer.C((changed & 17) != 16, changed & 1)) {
            if (ki0.j()) {
                ki0.m(-1809577797, changed, -1, "dev.example.openstrm.livetv.vod.VodPosterCard.<anonymous> (PosterCard.kt:95)");
            }
            String posterUrl = item.getPosterUrl();
            // A URL is used only when it is non-null and nw6.h0 returns false for it; otherwise
            // the icon branch runs.
            if (posterUrl != null && !nw6.h0(posterUrl)) {
                composer.U(1297399714);
                String posterUrl1 = item.getPosterUrl();
                am0 contentScale = am0.a_4.a();
                wl6.a(posterUrl1, null, hm6.f(wm4.a_4, 0.0F, 1, null), null, null, null, contentScale, 0.0F, null, 0, false, composer, 1573296, 0, 1976);
                composer.J();
            } else {
                // No poster: show a placeholder icon for the item kind
                composer.U(1297635190);
                // Movies get the jo4 icon and every other kind gets the dr7 icon; both are built
                // from the same je2 value and tinted with the theme's Z() colour.
                ag2 icon = item.getKind() == VodKind.MOVIE ? jo4.a(je2.a_4.a()) : dr7.a(je2.a_4.a());
                long iconTint = m45.a.a(composer, 6).Z();
                ie2.d(icon, null, hm6.o(wm4.a_4, vc1.l(40.0F)), iconTint, composer, 432, 0);
                composer.J();
            }
            if (ki0.j()) {
                ki0.l();
            }
        } else {
            composer.A();
        }
        return al7.a;
    }

    /** Restarts {@link #PosterCardFrame} from its recompose scope. */
    public static al7 restartPosterCardFrame(String title, String primary, String secondary, wm4 modifier, mu1 actionHolder,
                                             boolean focused, qy1 onClick, qy1 onLongClick, iz1 content, int changed,
                                             int changed1, hi0 composer, int force) {
        // Re-enters with the captured arguments and changed1 as given. Only changed is altered:
        // bit 0 is forced on through ss5.a(changed | 1).
        PosterCardFrame(title, primary, secondary, modifier, actionHolder, focused, onClick, onLongClick, content, composer,
                ss5.a(changed | 1), changed1);
        return al7.a;
    }

    /** Restarts {@link #PosterCardMetaRow} from its recompose scope. */
    public static al7 restartPosterCardMetaRow(String primary, String secondary, long textColor, wm4 modifier, int changed,
                                               int changed1, hi0 composer, int force) {
        PosterCardMetaRow(primary, secondary, textColor, modifier, composer, ss5.a(changed | 1), changed1);
        return al7.a;
    }

    /**
     * Focus callback that PosterCardFrame installs through ht1.a. It copies focusState.b() into
     * the shared state, and PosterCardFrame reads that state on its next pass to choose the
     * background, title and meta colours.
     */
    public static al7 onFrameFocusChanged(er4 focusedState, vu1 focusState) {
        focusState.getClass();
        setFocused(focusedState, focusState.b());
        return al7.a;
    }

    /** Restarts {@link #PosterCardMetaRow} when it previously had nothing to show. */
    public static al7 restartEmptyPosterCardMetaRow(String primary, String secondary, long textColor, wm4 modifier,
                                                    int changed, int changed1, hi0 composer, int force) {
        // Makes the same call as restartPosterCardMetaRow; it is registered from the early-return
        // path of PosterCardMetaRow instead.
        PosterCardMetaRow(primary, secondary, textColor, modifier, composer, ss5.a(changed | 1), changed1);
        return al7.a;
    }

    /** Restarts {@link #VodPosterCard} from its recompose scope. */
    public static al7 restartVodPosterCard(ItemRequest item, wm4 modifier, mu1 actionHolder, boolean focused, qy1 onClick,
                                           qy1 onLongClick, int changed, int changed1, hi0 composer, int force) {
        VodPosterCard(item, modifier, actionHolder, focused, onClick, onLongClick, composer, ss5.a(changed | 1), changed1);
        return al7.a;
    }

    /**
     * Lays out one card and owns its focus state. Parameter slots are title 0, primary 1,
     * secondary 2, modifier 3, actionHolder 4, focused 5, onClick 6, onLongClick 7 and content 8,
     * each three bits wide starting at bit 1. Value 2<<3k marks a parameter as reported unchanged
     * and 4<<3k as reported changed. Bit 8 of changed1 means the modifier was omitted, and wm4.a_4
     * then replaces it.
     */
    public static final void PosterCardFrame(final String title,
                                             final String primary,
                                             final String secondary, wm4 modifier, final mu1 actionHolder,
                                             final boolean focused, final qy1 onClick, final qy1 onLongClick,
                                             final iz1 content, hi0 composer, final int changed, final int changed1) {
        int $dirty = changed;
        // These getClass calls throw NullPointerException for a null title, actionHolder, onClick,
        // onLongClick or content. primary and secondary may be null, because PosterCardMetaRow
        // treats null as absent.
        title.getClass();
        actionHolder.getClass();
        onClick.getClass();
        onLongClick.getClass();
        content.getClass();
        hi0 composer1 = composer.p(-231313284);
        int flag;
        // A slot is filled only when the caller left it zero; bits the caller supplies are kept.
        // For title, T reporting true records 4, otherwise 2. The later blocks repeat this pattern
        // with the slot's own pair of values.
        if ((changed & 6) == 0) {
            if (composer1.T(title)) {
                flag = 4;
            } else {
                flag = 2;
            }

            $dirty = changed | flag;
        }

        if ((changed & 48) == 0) {
            if (composer1.T(primary)) {
                flag = 32;
            } else {
                flag = 16;
            }

            $dirty |= flag;
        }

        if ((changed & 384) == 0) {
            if (composer1.T(secondary)) {
                flag = 256;
            } else {
                flag = 128;
            }

            $dirty |= flag;
        }

        // When the modifier was omitted, slot 3 gets 3072, both of its bits, without consulting T.
        if ((changed1 & 8) != 0) {
            $dirty |= 3072;
        } else if ((changed & 3072) == 0) {
            if (composer1.T(modifier)) {
                flag = 2048;
            } else {
                flag = 1024;
            }

            $dirty |= flag;
        }

        if ((changed & 24576) == 0) {
            if (composer1.T(actionHolder)) {
                flag = 16384;
            } else {
                flag = 8192;
            }

            $dirty |= flag;
        }

        if ((196608 & changed) == 0) {
            if (composer1.c(focused)) {
                flag = 131072;
            } else {
                flag = 65536;
            }

            $dirty |= flag;
        }

        if ((1572864 & changed) == 0) {
            if (composer1.k(onClick)) {
                flag = 1048576;
            } else {
                flag = 524288;
            }

            $dirty |= flag;
        }

        if ((12582912 & changed) == 0) {
            if (composer1.k(onLongClick)) {
                flag = 8388608;
            } else {
                flag = 4194304;
            }

            $dirty |= flag;
        }

        if ((100663296 & changed) == 0) {
            if (composer1.k(content)) {
                flag = 67108864;
            } else {
                flag = 33554432;
            }

            $dirty |= flag;
        }

        // 38347922 is the sum of every slot's low bit:
        // 2+16+128+1024+8192+65536+524288+4194304+33554432. The mask adds bit 0 to that. The first
        // argument is therefore false only when all nine slots hold that low bit and bit 0 is
        // clear.
        if (composer1.C(($dirty & 38347923) != 38347922, $dirty & 1)) {
            if ((changed1 & 8) != 0) {
                modifier = wm4.a_4;
            }

            if (ki0.j()) {
                ki0.m(-231313284, $dirty, -1, "dev.example.openstrm.livetv.vod.PosterCardFrame (PosterCard.kt:131)");
            }

            Object remembered = composer1.f();
            hi0.a composerCompanion = hi0.a_4;
            // A new state holding FALSE is created and stored with K only when the value read back
            // equals composerCompanion.a(). Otherwise the stored state is reused, so the focus
            // flag carries over between passes.
            if (remembered == composerCompanion.a()) {
                remembered = wo6.j(Boolean.FALSE, null, 2, null);
                composer1.K(remembered);
            }

            final er4 focusedState = (er4) remembered;
            tz5 shape = uz5.c(OutlineWidth);
            m45 theme;
            long backgroundColor;
            // The background, title and meta colours all follow focusedState, not the focused
            // parameter. theme is assigned in both branches and reused for the two colour choices
            // below.
            if (isFocused(focusedState)) {
                composer1.U(1046254181);
                theme = m45.a;
                backgroundColor = theme.a(composer1, 6).j();
            } else {
                composer1.U(1046255274);
                theme = m45.a;
                backgroundColor = theme.a(composer1, 6).f();
            }

            composer1.J();
            long titleColor;
            if (isFocused(focusedState)) {
                composer1.U(1046257452);
                titleColor = theme.a(composer1, 6).k();
            } else {
                composer1.U(1046258759);
                titleColor = theme.a(composer1, 6).X();
            }

            composer1.J();
            long metaColor;
            if (isFocused(focusedState)) {
                composer1.U(1046261359);
                // The focused meta colour is derived from the focused title colour through n90.k
                // with 0.78; mask 14 leaves its other three float arguments at their defaults.
                metaColor = n90.k(theme.a(composer1, 6).k(), 0.78F, 0.0F, 0.0F, 0.0F, 14, null);
                composer1.J();
            } else {
                composer1.U(1046262889);
                metaColor = theme.a(composer1, 6).Y();
                composer1.J();
            }

            // Wrapping order is ou1.a with actionHolder, then s70.a with the shape, then wr.d with
            // the background colour. The focus callback, key handler, long-click handling and
            // ContentPadding are added afterwards, in that order.
            wm4 cardModifier = wr.d(s70.a(ou1.a(modifier, actionHolder), shape), backgroundColor, null, 2, null);
            Object focusCallback = composer1.f();
            if (focusCallback == composerCompanion.a()) {
                // Built only when nothing is stored yet. It captures only focusedState, which is
                // itself reused across passes.
                focusCallback = (sy1) state -> onFrameFocusChanged(focusedState, (vu1) state);
                composer1.K(focusCallback);
            }

            cardModifier = ht1.a(cardModifier, (sy1) focusCallback);
            // Each flag tests for exactly the "changed" value of its slot: 131072 in slot 5 and
            // 1048576 in slot 6. The key handler captures the focused and onClick parameters, so
            // it is rebuilt when either is reported changed or nothing is stored yet. Without the
            // rebuild, the stored handler would keep acting on the earlier values.
            boolean focusedChanged = ($dirty & 458752) == 131072;
            boolean onClickChanged = false;
            if (($dirty & 3670016) == 1048576) {
                onClickChanged = true;
            }

            Object keyHandler = composer1.f();
            if (focusedChanged | onClickChanged || keyHandler == composerCompanion.a()) {
                keyHandler = new sy1() {
                    public final Boolean handleKeyEvent(KeyEvent event) {
                        event.getClass();
                        boolean handled;
                        // Enter pressed down triggers the click action
                        if (focused && dp2.e(ep2.b(event), dp2.a.a()) && yo2.b0(ep2.a(event), yo2.b.m())) {
                            onClick.invoke();
                            handled = true;
                        } else {
                            handled = false;
                        }

                        return handled;
                    }

                    @Override
                    public Object invoke(Object given) {
                        // The argument is cast to ap2, and its f() result goes to handleKeyEvent
                        // as the KeyEvent.
                        return handleKeyEvent(((ap2) given).f());
                    }
                };
                composer1.K(keyHandler);
            }

            cardModifier = hp2.b(cardModifier, (sy1) keyHandler);
            Object interactionSource = composer1.f();
            if (interactionSource == composerCompanion.a()) {
                interactionSource = kl2.a();
                composer1.K(interactionSource);
            }

            // h70.p receives onLongClick and the stored interaction source but no onClick. onClick
            // is reached only through the key handler above.
            cardModifier = p65.k(h70.p(cardModifier, (fq4) interactionSource, null, false, null, null, null, null, null, false, onLongClick, 508, null), ContentPadding);
            am arrangement = am.a;
            am.n top = arrangement.h();
            m8.a alignment = m8.a_4;
            uf4 columnPolicy = xa0.a(top, alignment.k(), composer1, 0);
            int keyHash = Long.hashCode(ah0.b(composer1, 0));
            mj0 localMap = composer1.G();
            wm4 materialized = gi0.e(composer1, cardModifier);
            bi0.a nodeCompanion = bi0.b_3;
            qy1 factory = nodeCompanion.b();
            if (composer1.u() == null) {
                ah0.d();
            }

            composer1.r();
            if (composer1.m()) {
                composer1.l(factory);
            } else {
                composer1.I();
            }

            hi0 updater = am7.b(composer1);
            am7.e(updater, columnPolicy, nodeCompanion.d());
            am7.e(updater, localMap, nodeCompanion.f());
            am7.e(updater, keyHash, nodeCompanion.c());
            am7.d(updater, nodeCompanion.a());
            am7.e(updater, materialized, nodeCompanion.e());
            bb0 columnScope = bb0.a;
            wm4.a modifierCompanion = wm4.a_4;
            // Image box: hm6.h with default arguments, then um.b with 0.6666667 (that is, 2/3),
            // shaped by CornerRadius, with the colour hn3.Z gives as background.
            wm4 imageModifier = wr.d(s70.a(um.b(hm6.h(modifierCompanion, 0.0F, 1, null), 0.6666667F, false, 2, null), uz5.c(CornerRadius)), hn3.Z(composer1, 0), null, 2, null);
            uf4 imagePolicy = ww.h(alignment.e(), false);
            int imageKeyHash = Long.hashCode(ah0.b(composer1, 0));
            mj0 imageLocalMap = composer1.G();
            wm4 imageMaterialized = gi0.e(composer1, imageModifier);
            // Content's slot 8 bits, 33554432 or 67108864, are shifted into 1024 or 2048, and 0x30
            // is added. Example: content reported changed gives 67108864 >> 15 = 2048, and 2048 |
            // 0x30 = 2096.
            int contentFlags = $dirty >> 15 & 0x1c00 | 0x30;
            qy1 imageFactory = nodeCompanion.b();
            if (composer1.u() == null) {
                ah0.d();
            }

            composer1.r();
            if (composer1.m()) {
                composer1.l(imageFactory);
            } else {
                composer1.I();
            }

            hi0 imageUpdater = am7.b(composer1);
            am7.e(imageUpdater, imagePolicy, nodeCompanion.d());
            am7.e(imageUpdater, imageLocalMap, nodeCompanion.f());
            am7.e(imageUpdater, imageKeyHash, nodeCompanion.c());
            am7.d(imageUpdater, nodeCompanion.a());
            am7.e(imageUpdater, imageMaterialized, nodeCompanion.e());
            // Continuing the example, 2096 >> 6 = 32, 32 & 0x70 = 32, and 32 | 6 = 38. The lambda
            // thus sees its scope as slot 0 with value 6 and content's state as slot 1 with value
            // 32.
            content.invoke(dx.a, composer1, contentFlags >> 6 & 0x70 | 6);
            // Matches the image box's node sequence; the spacer and text column that follow sit in
            // the outer column.
            composer1.R();
            vq6.a(hm6.i(modifierCompanion, SpacerHeight), composer1, 6);
            wm4 textColumnModifier = p65.m(hm6.h(modifierCompanion, 0.0F, 1, null), MetaRowTopSpacing, 0.0F, 2, null);
            uf4 textColumnPolicy = xa0.a(arrangement.h(), alignment.k(), composer1, 0);
            int textColumnKeyHash = Long.hashCode(ah0.b(composer1, 0));
            mj0 textColumnLocalMap = composer1.G();
            wm4 textColumnMaterialized = gi0.e(composer1, textColumnModifier);
            qy1 textColumnFactory = nodeCompanion.b();
            if (composer1.u() == null) {
                ah0.d();
            }

            composer1.r();
            if (composer1.m()) {
                composer1.l(textColumnFactory);
            } else {
                composer1.I();
            }

            hi0 textColumnUpdater = am7.b(composer1);
            am7.e(textColumnUpdater, textColumnPolicy, nodeCompanion.d());
            am7.e(textColumnUpdater, textColumnLocalMap, nodeCompanion.f());
            am7.e(textColumnUpdater, textColumnKeyHash, nodeCompanion.c());
            am7.d(textColumnUpdater, nodeCompanion.a());
            am7.e(textColumnUpdater, textColumnMaterialized, nodeCompanion.e());
            wm4 titleBoxModifier = hm6.k(hm6.h(modifierCompanion, 0.0F, 1, null), MetaRowHeight, 0.0F, 2, null);
            uf4 titleBoxPolicy = ww.h(alignment.o(), false);
            int titleBoxKeyHash = Long.hashCode(ah0.b(composer1, 0));
            mj0 titleBoxLocalMap = composer1.G();
            wm4 titleBoxMaterialized = gi0.e(composer1, titleBoxModifier);
            qy1 titleBoxFactory = nodeCompanion.b();
            if (composer1.u() == null) {
                ah0.d();
            }

            composer1.r();
            if (composer1.m()) {
                composer1.l(titleBoxFactory);
            } else {
                composer1.I();
            }

            hi0 titleBoxUpdater = am7.b(composer1);
            am7.e(titleBoxUpdater, titleBoxPolicy, nodeCompanion.d());
            am7.e(titleBoxUpdater, titleBoxLocalMap, nodeCompanion.f());
            am7.e(titleBoxUpdater, titleBoxKeyHash, nodeCompanion.c());
            am7.d(titleBoxUpdater, nodeCompanion.a());
            am7.e(titleBoxUpdater, titleBoxMaterialized, nodeCompanion.e());
            // $dirty & 14 passes title's slot 0 bits straight to hn3.I, whose first argument is
            // also the title text.
            hn3.I(title, hm6.h(modifierCompanion, 0.0F, 1, null), titleColor, cb7.e(14), qw1.o.d(), 2, null, false, null, null, composer1, $dirty & 14 | 224304, 960);
            composer1.R();
            wm4 metaModifier = p65.o(modifierCompanion, 0.0F, TitlePaddingTop, 0.0F, TitlePaddingBottom, 5, null);
            // Shifting by 3 moves primary from slot 1 to slot 0 and secondary from slot 2 to slot
            // 1, and 3072 is added for the meta row's modifier slot. Example: primary changed (32)
            // and secondary unchanged (128) become 4 | 16 | 3072 = 3092.
            int metaFlags = $dirty >> 3;
            PosterCardMetaRow(primary, secondary, metaColor, metaModifier, composer1, metaFlags & 14 | 3072 | metaFlags & 112, 0);
            // The first of these two R calls closes the text column and the second closes the
            // outer column; dropping either would leave a node open.
            composer1.R();
            composer1.R();
            if (ki0.j()) {
                ki0.l();
            }
        } else {
            composer1.A();
        }

        // The lambda captures modifier as it stands at this point, which is the default only when
        // the body ran with changed1 bit 8 set.
        n76 recomposeScope = composer1.x();
        if (recomposeScope != null) {
            wm4 finalModifier = modifier;
            recomposeScope.a((scopeComposer, scopeChanged) -> restartPosterCardFrame(title, primary, secondary, finalModifier,
                    actionHolder, focused, onClick, onLongClick, content, changed, changed1, (hi0) scopeComposer, (Integer) scopeChanged));
        }

    }

    /**
     * Unboxes the state's value. PosterCardFrame stores only FALSE at creation and boolean focus
     * results afterwards.
     */
    public static final boolean isFocused(er4 state) {
        return (Boolean) state.getValue();
    }

    public static final void setFocused(er4 state, boolean value) {
        state.setValue(value);
    }

    /**
     * Shows primary and secondary in one row in textColor; either may be null. Slots are primary
     * 0, secondary 1, textColor 2 and modifier 3, and bit 8 of changed1 marks the modifier as
     * omitted. The mask 1171 is bit 0 plus the low bit of each of those four slots (2+16+128+1024
     * = 1170).
     */
    public static final void PosterCardMetaRow(final String primary,
                                               final String secondary,
                                               final long textColor,
                                               wm4 modifier, hi0 composer, final int changed,
                                               final int changed1) {
        String shownPrimary = primary;
        String shownSecondary = secondary;
        int $dirty = changed;
        hi0 composer1 = composer.p(464459106);
        int flag;
        if ((changed & 6) == 0) {
            if (composer1.T(primary)) {
                flag = 4;
            } else {
                flag = 2;
            }

            $dirty = changed | flag;
        }

        if ((changed & 48) == 0) {
            if (composer1.T(secondary)) {
                flag = 32;
            } else {
                flag = 16;
            }

            $dirty |= flag;
        }

        if ((changed & 384) == 0) {
            // textColor is a long, so it is checked with i rather than T.
            if (composer1.i(textColor)) {
                flag = 256;
            } else {
                flag = 128;
            }

            $dirty |= flag;
        }

        if ((changed1 & 8) != 0) {
            $dirty |= 3072;
        } else if ((changed & 3072) == 0) {
            if (composer1.T(modifier)) {
                flag = 2048;
            } else {
                flag = 1024;
            }

            $dirty |= flag;
        }

        n76 recomposeScope;
        if (composer1.C(($dirty & 1171) != 1170, $dirty & 1)) {
            if ((changed1 & 8) != 0) {
                modifier = wm4.a_4;
            }

            if (ki0.j()) {
                ki0.m(464459106, $dirty, -1, "dev.example.openstrm.livetv.vod.PosterCardMetaRow (PosterCard.kt:212)");
            }

            // A string for which nw6.h0 returns true counts as absent, the same as null.
            // shownPrimary and shownSecondary hold the results, while the original arguments stay
            // unchanged for the restart lambdas.
            if (primary == null || nw6.h0(primary)) {
                shownPrimary = null;
            }

            if (secondary == null || nw6.h0(secondary)) {
                shownSecondary = null;
            }

            // Nothing to show: emit no row at all
            if (shownPrimary == null && shownSecondary == null) {
                // The early return calls ki0.l and registers a restart itself, because the shared
                // tail at the end of the method is skipped.
                if (ki0.j()) {
                    ki0.l();
                }
                recomposeScope = composer1.x();
                if (recomposeScope != null) {
                    wm4 finalModifier = modifier;
                    recomposeScope.a((scopeComposer, scopeChanged) -> restartEmptyPosterCardMetaRow(primary, secondary,
                            textColor, finalModifier, changed, changed1, (hi0) scopeComposer, (Integer) scopeChanged));
                }
                return;
            }

            wm4 rowModifier = hm6.h(modifier, 0.0F, 1, null);
            // The row fills the width through hm6.h. It is built with g06.b from am.a.f() and
            // m8.a_4.i(), and 54 is passed as flags.
            uf4 rowPolicy = g06.b(am.a.f(), m8.a_4.i(), composer1, 54);
            int keyHash = Long.hashCode(ah0.b(composer1, 0));
            mj0 localMap = composer1.G();
            wm4 materialized = gi0.e(composer1, rowModifier);
            bi0.a nodeCompanion = bi0.b_3;
            qy1 factory = nodeCompanion.b();
            if (composer1.u() == null) {
                ah0.d();
            }

            composer1.r();
            if (composer1.m()) {
                composer1.l(factory);
            } else {
                composer1.I();
            }

            hi0 updater = am7.b(composer1);
            am7.e(updater, rowPolicy, nodeCompanion.d());
            am7.e(updater, localMap, nodeCompanion.f());
            am7.e(updater, keyHash, nodeCompanion.c());
            am7.d(updater, nodeCompanion.a());
            am7.e(updater, materialized, nodeCompanion.e());
            j06 rowScope = k06.a;
            if (shownPrimary != null) {
                composer1.U(716468743);
                // Primary is passed through rowScope.a with 1.0F. The else branch puts a spacer
                // through j06.b with the same 1.0F, so either way a 1.0F element sits ahead of the
                // secondary text. $dirty & 896 passes textColor's slot 2 bits to hn3.I, whose
                // third argument is the colour.
                hn3.I(shownPrimary, rowScope.a(wm4.a_4, 1.0F, false), textColor, cb7.e(11), null, 1, null, false, null, null, composer1, $dirty & 896 | 199680, 976);
                composer1.J();
            } else {
                composer1.U(716691602);
                vq6.a(j06.b(rowScope, wm4.a_4, 1.0F, false, 2, null), composer1, 0);
                composer1.J();
            }

            if (shownSecondary != null) {
                composer1.U(716864644);
                // Each branch calls U with its own key, and the single J after the if closes
                // either one; the else branch emits nothing.
                hn3.I(shownSecondary, null, textColor, cb7.e(11), null, 1, null, false, null, null, composer1, $dirty & 896 | 199680, 978);
            } else {
                composer1.U(707509092);
            }

            composer1.J();
            composer1.R();
            if (ki0.j()) {
                ki0.l();
            }
        } else {
            composer1.A();
        }

        // Reached after the row is built or after A; the empty case never gets here.
        recomposeScope = composer1.x();
        if (recomposeScope == null) {
            return;
        }
        wm4 finalModifier = modifier;
        recomposeScope.a((scopeComposer, scopeChanged) -> restartPosterCardMetaRow(primary, secondary, textColor,
                finalModifier, changed, changed1, (hi0) scopeComposer, (Integer) scopeChanged));

    }

    /**
     * Maps an ItemRequest onto PosterCardFrame. The title is used as is, the year becomes its
     * decimal string or null, and the rating goes through formatRating unless it is null or nw6.h0
     * holds. Slots are item 0, modifier 1, actionHolder 2, focused 3, onClick 4 and onLongClick 5.
     * Bit 2 of changed1 marks the modifier as omitted. 74898 = 2+16+128+1024+8192+65536.
     */
    public static final void VodPosterCard(final ItemRequest item, wm4 modifier,
                                           final mu1 actionHolder, final boolean focused,
                                           final qy1 onClick, final qy1 onLongClick,
                                           hi0 composer, final int changed, final int changed1) {
        int $dirty = changed;
        item.getClass();
        actionHolder.getClass();
        onClick.getClass();
        onLongClick.getClass();
        hi0 composer1 = composer.p(-1692663947);
        int flag;
        if ((changed & 6) == 0) {
            if (composer1.T(item)) {
                flag = 4;
            } else {
                flag = 2;
            }

            $dirty = changed | flag;
        }

        if ((changed1 & 2) != 0) {
            $dirty |= 48;
        } else if ((changed & 48) == 0) {

            if (composer1.T(modifier)) {
                flag = 32;
            } else {
                flag = 16;
            }

            $dirty |= flag;
        }

        if ((changed & 384) == 0) {

            if (composer1.T(actionHolder)) {
                flag = 256;
            } else {
                flag = 128;
            }

            $dirty |= flag;
        }

        if ((changed & 3072) == 0) {

            if (composer1.c(focused)) {
                flag = 2048;
            } else {
                flag = 1024;
            }

            $dirty |= flag;
        }

        if ((changed & 24576) == 0) {

            if (composer1.k(onClick)) {
                flag = 16384;
            } else {
                flag = 8192;
            }

            $dirty |= flag;
        }

        if ((196608 & changed) == 0) {

            if (composer1.k(onLongClick)) {
                flag = 131072;
            } else {
                flag = 65536;
            }

            $dirty |= flag;
        }

        if (composer1.C(($dirty & 74899) != 74898, $dirty & 1)) {
            if ((changed1 & 2) != 0) {
                modifier = wm4.a_4;
            }

            if (ki0.j()) {
                ki0.m(-1692663947, $dirty, -1, "dev.example.openstrm.livetv.vod.VodPosterCard (PosterCard.kt:83)");
            }

            String title = item.getTitle();
            Integer year = item.getYear();
            String rating = null;
            String yearText;
            if (year != null) {
                yearText = year.toString();
            } else {
                yearText = null;
            }

            // Example: a rating of "8.1" becomes "⭐ 8.1", while a null rating or one for which
            // nw6.h0 holds stays null.
            String ratingValue = item.getRating();
            if (ratingValue != null) {
                if (nw6.h0(ratingValue)) {
                    ratingValue = null;
                }

                if (ratingValue != null) {
                    rating = formatRating(ratingValue);
                }
            }

            // Key -1809577797 is the same one PosterImage reports to ki0.m. The lambda captures
            // item, so the image reads the item passed on this pass.
            td0 content = be0.d(-1809577797, true,
                    (iz1) (boxScope, imageComposer, imageChanged) -> PosterImage(item, (cx) boxScope, (hi0) imageComposer, (Integer) imageChanged),
                    composer1, 54);
            // Shifting by 6 moves each slot up by two: modifier 1→3, actionHolder 2→4, focused
            // 3→5, onClick 4→6 and onLongClick 5→7, matching PosterCardFrame's layout. Example:
            // focused changed is 2048 in slot 3, becomes 131072 and passes the 458752 mask. Slots
            // 0 to 2, the derived strings, receive no bits, so PosterCardFrame checks them itself;
            // 100663296 sets both bits of the content slot.
            int shifted = $dirty << 6;
            PosterCardFrame(title, yearText, rating, modifier, actionHolder, focused, onClick, onLongClick, content, composer1,
                    shifted & 7168 | 100663296 | 57344 & shifted | 458752 & shifted | 3670016 & shifted | shifted & 29360128, 0);
            if (ki0.j()) {
                ki0.l();
            }
        } else {
            composer1.A();
        }

        n76 recomposeScope = composer1.x();
        if (recomposeScope != null) {
            wm4 finalModifier = modifier;
            recomposeScope.a((scopeComposer, scopeChanged) -> restartVodPosterCard(item, finalModifier, actionHolder, focused,
                    onClick, onLongClick, changed, changed1, (hi0) scopeComposer, (Integer) scopeChanged));
        }

    }

    /**
     * Prefixes a star and a space, so "8.1" gives "⭐ 8.1". A null argument throws
     * NullPointerException, but VodPosterCard calls this only with a non-null value.
     */
    public static final String formatRating(String $this$formatRating) {
        $this$formatRating.getClass();
        return "⭐ " + $this$formatRating;
    }

}
