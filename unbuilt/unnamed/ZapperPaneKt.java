/*
 * Builds a player pane and its styling helpers. _ZapperPane emits one layout node and runs its
 * content with the given mode and visibility supplied through the LocalZapperMode and
 * LocalZapperVisible locals. zapperPanelColor reads LocalZapperVisible back to pick a panel color
 * from theme values, so it sees the pane's visibility only when called inside that content.
 * zapperBorder attaches drawZapperBorder as a draw step, and computeFitScale derives a scale and
 * centering offsets. The static block gives the locals their defaults and sets ZapperWidth from
 * 44.
 */
package unnamed;

public abstract class ZapperPaneKt {
    public static final xo5 LocalZapperMode;
    public static final xo5 LocalZapperVisible;
    public static final float ZapperWidth;

    public static final void _ZapperPane(ZapperMode zapperMode, wm4 modifier, boolean zapperVisible, gz1 content, hi0 composer, int changed, int defaultMask) {
        hi0 restartGroup = composer.p(-1823600369);
        int dirty;
        // changed holds one slot per argument: mask 6 for zapperMode, 48 for modifier, 384 for
        // zapperVisible and 3072 for content. A zero slot means the caller gave no information, so
        // the composer is asked about the value; the slot gets its upper bit (4, 32, 256, 2048)
        // when that call returns true and its lower bit (2, 16, 128, 1024) otherwise.
        if ((changed & 6) == 0) {
            dirty = (restartGroup.h(zapperMode.ordinal()) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Bits 2 and 4 of the default mask mark the modifier and visibility arguments as omitted.
        int over1 = defaultMask & 2;
        if (over1 != 0) {
            // An omitted argument fills both bits of its slot without asking the composer, because
            // its default is substituted later.
            dirty |= 48;
        } else if ((changed & 48) == 0) {
            dirty |= restartGroup.T(modifier) ? 32 : 16;
        }
        int over2 = defaultMask & 4;
        if (over2 != 0) {
            dirty |= 384;
        } else if ((changed & 384) == 0) {
            dirty |= restartGroup.c(zapperVisible) ? 256 : 128;
        }
        if ((changed & 3072) == 0) {
            dirty |= restartGroup.k(content) ? 2048 : 1024;
        }
        // 1171 is 1024|128|16|2|1, so the first argument is false exactly when the lower bit of
        // each slot is set and bit 0 is clear. Dirty 1170 (2|16|128|1024) gives false, while 1172,
        // with mode reported as 4, masks to 1168 and gives true.
        if (restartGroup.C((dirty & 1171) != 1170, dirty & 1)) {
            if (over1 != 0) {
                // Defaults are substituted only in this branch; when it is not taken, the
                // arguments pass on as given.
                modifier = wm4.a_4;
            }
            if (over2 != 0) {
                zapperVisible = false;
            }
            if (ki0.j()) {
                ki0.m(-1823600369, dirty, -1, "dev.appmaker.openstrm.livetv.ui.player.ZapperPane (ZapperPane.kt:283)");
            }
            wm4 boxModifier = hm6.f(modifier, 0.0f, 1, null);
            uf4 measurePolicy = ww.h(m8.a_4.o(), false);
            int compositeKeyHash = Long.hashCode(ah0.b(restartGroup, 0));
            mj0 localMap = restartGroup.G();
            wm4 materializedModifier = gi0.e(restartGroup, boxModifier);
            bi0.a nodeFactory = bi0.b_3;
            qy1 nodeConstructor = nodeFactory.b();
            if (restartGroup.u() == null) {
                ah0.d();
            }
            restartGroup.r();
            if (restartGroup.m()) {
                restartGroup.l(nodeConstructor);
            } else {
                restartGroup.I();
            }
            hi0 updater = am7.b(restartGroup);
            am7.e(updater, measurePolicy, nodeFactory.d());
            am7.e(updater, localMap, nodeFactory.f());
            am7.e(updater, compositeKeyHash, nodeFactory.c());
            am7.d(updater, nodeFactory.a());
            am7.e(updater, materializedModifier, nodeFactory.e());
            dx boxScope = dx.a;
            // Supplies zapperMode and the possibly defaulted zapperVisible to the content; the
            // lambda's key -1071441655 matches the one passed to ki0.m in zapperPaneBody.
            lj0.e(new zo5[]{LocalZapperMode.d(zapperMode), LocalZapperVisible.d(zapperVisible)},
                    be0.d(-1071441655, true, (gz1) (slotComposer, slotChanged) -> zapperPaneBody(content, (hi0) slotComposer, (Integer) slotChanged), restartGroup, 54),
                    restartGroup, zo5.i | 48);
            restartGroup.R();
            if (ki0.j()) {
                ki0.l();
            }
        } else {
            restartGroup.A();
        }
        // Effectively final copies for the restart lambda; they already hold any substituted
        // defaults, and defaultMask is passed on unchanged.
        wm4 finalModifier = modifier;
        boolean finalVisible = zapperVisible;
        n76 scope = restartGroup.x();
        if (scope != null) {
            // Re-entry goes through zapperPaneRestart, which sets bit 0 of changed before handing
            // it to ss5.a.
            scope.a((scopeComposer, force) -> zapperPaneRestart(zapperMode, finalModifier, finalVisible, content, changed, defaultMask, (hi0) scopeComposer, (Integer) force));
        }
    }

    public static al7 zapperPaneBody(gz1 content, hi0 composer, int changed) {
        // The first argument is false only when the two low bits of changed are exactly 2; content
        // is invoked with 0 as its own changed value.
        if (composer.C((changed & 3) != 2, changed & 1)) {
            if (ki0.j()) {
                ki0.m(-1071441655, changed, -1, "dev.appmaker.openstrm.livetv.ui.player.ZapperPane.<anonymous>.<anonymous> (ZapperPane.kt:289)");
            }
            content.invoke(composer, 0);
            if (ki0.j()) {
                ki0.l();
            }
        } else {
            composer.A();
        }
        return al7.a;
    }

    public static al7 zapperPaneRestart(ZapperMode zapperMode, wm4 modifier, boolean zapperVisible, gz1 content, int changed, int defaultMask, hi0 composer, int force) {
        _ZapperPane(zapperMode, modifier, zapperVisible, content, composer, ss5.a(changed | 1), defaultMask);
        return al7.a;
    }

    public static final long zapperPanelColor(ZapperPanel zapperPanel, hi0 composer, int changed) {
        composer.U(2043599405);
        if (ki0.j()) {
            ki0.m(2043599405, changed, -1, "dev.appmaker.openstrm.livetv.ui.player.zapperPanelColor (ZapperPane.kt:243)");
        }
        // Reads the value provided by _ZapperPane; with no provider, isPreviewMode supplies false.
        boolean zapperVisible = ((Boolean) composer.z(LocalZapperVisible)).booleanValue();
        long primaryVariant;
        if (zapperVisible) {
            composer.U(-291424582);
            m45 theme = m45.a;
            long background = theme.a(composer, 6).Q();
            long surface = theme.a(composer, 6).e();
            // Visible panels use the theme's Q() directly for CHANNEL, and r90.i of e() and Q()
            // with weight 0.75 for GROUP and 0.5 for EPG.
            switch (zapperPanel) {
                case CHANNEL:
                    primaryVariant = background;
                    break;
                case GROUP:
                    primaryVariant = r90.i(surface, background, 0.75f);
                    break;
                case EPG:
                    primaryVariant = r90.i(surface, background, 0.5f);
                    break;
                default:
                    qu0.a();
                    return 0L;
            }
            // Two J calls follow: one pairs with U(-291424582) and the other with U(2043599405) at
            // entry, keeping each U call matched on this path.
            composer.J();
            if (ki0.j()) {
                ki0.l();
            }
            composer.J();
        } else {
            // In the hidden branch this U is paired with a J at once, and each case then pairs its
            // own U and J around the theme lookup.
            composer.U(-301923755);
            composer.J();
            // Each panel passes Q() together with a different theme value (e0, g0 or f0) to n90.k,
            // with the same fixed trailing arguments.
            switch (zapperPanel) {
                case CHANNEL:
                    composer.U(1098993925);
                    m45 channelTheme = m45.a;
                    primaryVariant = n90.k(channelTheme.a(composer, 6).Q(), channelTheme.a(composer, 6).e0(), 0.0f, 0.0f, 0.0f, 14, null);
                    composer.J();
                    break;
                case GROUP:
                    composer.U(1098998083);
                    m45 groupTheme = m45.a;
                    primaryVariant = n90.k(groupTheme.a(composer, 6).Q(), groupTheme.a(composer, 6).g0(), 0.0f, 0.0f, 0.0f, 14, null);
                    composer.J();
                    break;
                case EPG:
                    composer.U(1099002113);
                    m45 epgTheme = m45.a;
                    primaryVariant = n90.k(epgTheme.a(composer, 6).Q(), epgTheme.a(composer, 6).f0(), 0.0f, 0.0f, 0.0f, 14, null);
                    composer.J();
                    break;
                default:
                    composer.U(1098991393);
                    composer.J();
                    qu0.a();
                    return 0L;
            }
            if (ki0.j()) {
                ki0.l();
            }
            composer.J();
        }
        return primaryVariant;
    }

    public static final float getZapperWidth() {
        return ZapperWidth;
    }

    public static final wm4 zapperBorder(wm4 zapperBorder, long cornerColor, long borderColor, float cornerRadius, float borderWidth) {
        // The same cornerRadius reaches uz5.c, so the value wrapped by s70.a and the painted
        // corners use one radius.
        return s70.a(be1.d(zapperBorder, scope -> drawZapperBorder(cornerRadius, cornerColor, borderWidth, borderColor, (sl0) scope)), uz5.c(cornerRadius));
    }

    // Fills the area outside each rounded corner, then strokes the rounded border inside the bounds.
    public static al7 drawZapperBorder(float cornerRadius, long cornerColor, float borderWidth, long borderColor, sl0 drawWithContent) {
        drawWithContent.Y1();
        // a() packs two floats into one long, with width's bits in the upper 32 and height's bits
        // in the lower 32.
        float width = Float.intBitsToFloat((int) (drawWithContent.a() >> 32));
        float height = Float.intBitsToFloat((int) (drawWithContent.a() & 0xffffffffL));
        // Passes the converted corner radius and half the shorter side to br5.i; with 100 by 40
        // that half is 20.
        float radius = br5.i(drawWithContent.e1(cornerRadius), Math.min(width, height) / 2.0f);
        if (radius > 0.0f) {
            float diameter = radius * 2.0f;
            p85 topLeft = pe.a();
            topLeft.a(0.0f, 0.0f);
            topLeft.c(radius, 0.0f);
            // Each corner path uses the corner point, a point one radius along the horizontal edge
            // and a 90-degree arc in a diameter-sized box at that corner; with width 100, height
            // 40 and radius 8, the top-right box spans 84 to 100 across and 0 to 16 down.
            topLeft.j(new lt5(0.0f, 0.0f, diameter, diameter), 270.0f, -90.0f, false);
            topLeft.close();
            fe1.v1(drawWithContent, topLeft, cornerColor, 0.0f, null, null, 0, 60, null);
            p85 topRight = pe.a();
            topRight.a(width, 0.0f);
            topRight.c(width - radius, 0.0f);
            float arcLeft = width - diameter;
            topRight.j(new lt5(arcLeft, 0.0f, width, diameter), 270.0f, 90.0f, false);
            topRight.close();
            fe1.v1(drawWithContent, topRight, cornerColor, 0.0f, null, null, 0, 60, null);
            p85 bottomRight = pe.a();
            bottomRight.a(width, height);
            bottomRight.c(width, height - radius);
            float arcTop = height - diameter;
            bottomRight.j(new lt5(arcLeft, arcTop, width, height), 0.0f, 90.0f, false);
            bottomRight.close();
            fe1.v1(drawWithContent, bottomRight, cornerColor, 0.0f, null, null, 0, 60, null);
            p85 bottomLeft = pe.a();
            bottomLeft.a(0.0f, height);
            bottomLeft.c(radius, height);
            bottomLeft.j(new lt5(0.0f, arcTop, diameter, height), 90.0f, 90.0f, false);
            bottomLeft.close();
            fe1.v1(drawWithContent, bottomLeft, cornerColor, 0.0f, null, null, 0, 60, null);
        }
        float strokeWidth = drawWithContent.e1(borderWidth);
        // Skipped when the stroke is zero or is not narrower than both sides, which would leave no
        // room for the inset rectangle.
        if (strokeWidth > 0.0f && width > strokeWidth && height > strokeWidth) {
            // The offset is half the stroke on each axis and the size shrinks by a full stroke:
            // width 100 with stroke 2 gives an x offset of 1 and a width of 98.
            float inset = strokeWidth / 2.0f;
            // The low half is masked with 0xffffffffL so that a float whose bits form a negative
            // int does not sign-extend over the high half.
            long topLeftOffset = vy4.e((long) Float.floatToRawIntBits(inset) << 32 | Float.floatToRawIntBits(inset) & 0xffffffffL);
            long strokeSize = dm6.d((long) Float.floatToRawIntBits(width - strokeWidth) << 32
                    | Float.floatToRawIntBits(height - strokeWidth) & 0xffffffffL);
            float strokeRadius = br5.d(radius - inset, 0.0f);
            fe1.p1(drawWithContent, borderColor, topLeftOffset, strokeSize,
                    aq0.b((long) Float.floatToRawIntBits(strokeRadius) << 32 | Float.floatToRawIntBits(strokeRadius) & 0xffffffffL),
                    new qw6(strokeWidth, 0.0f, 0, 0, null, 30, null), 0.0f, null, 0, 224, null);
        }
        return al7.a;
    }

    public static wm4 zapperBorder$default(wm4 zapperBorder, long cornerColor, long borderColor, float f, float f2, int i, Object obj) {
        // Bits 4 and 8 of i select ZapperDefaults values for an omitted cornerRadius and
        // borderWidth.
        float cornerRadius = (i & 4) != 0 ? ZapperDefaults.INSTANCE.getCornerRadius() : f;
        float borderWidth = (i & 8) != 0 ? ZapperDefaults.INSTANCE.getBorderWidth() : f2;
        return zapperBorder(zapperBorder, cornerColor, borderColor, cornerRadius, borderWidth);
    }

    public static boolean isPreviewMode() {
        return false;
    }

    public static final xo5 getLocalZapperMode() {
        return LocalZapperMode;
    }

    /**
     * Returns scale 1 with zero offsets when either factor, or either scaled span, is not
     * positive.
     */
    public static final FitTransform computeFitScale(lt5 bounds, float scaleX, float scaleY) {
        if (scaleX <= 0.0f || scaleY <= 0.0f) {
            return new FitTransform(1.0f, 0.0f, 0.0f);
        }
        float scaledWidth = (bounds.i() - bounds.h()) * scaleX;
        float scaledHeight = (bounds.e() - bounds.k()) * scaleY;
        if (scaledWidth <= 0.0f || scaledHeight <= 0.0f) {
            return new FitTransform(1.0f, 0.0f, 0.0f);
        }
        // Dividing each scaled span by its factor gives back the bound spans (i - h and e - k);
        // br5.i combines the smaller of the two with 1.
        float scale = br5.i(Math.min(scaledWidth / scaleX, scaledHeight / scaleY), 1.0f);
        // Centers the result: the bounds' start times the factor, plus half the space left after
        // scaleX * scale.
        float offsetX = bounds.h() * scaleX + (scaledWidth - scaleX * scale) / 2.0f;
        float offsetY = bounds.k() * scaleY + (scaledHeight - scaleY * scale) / 2.0f;
        return new FitTransform(scale, offsetX, offsetY);
    }

    public static ZapperMode defaultZapperMode() {
        return ZapperMode.BrowseOnly;
    }

    static {
        // A mode read with no provider gets BrowseOnly, and a visibility read gets false.
        LocalZapperMode = lj0.j(ZapperPaneKt::defaultZapperMode);
        LocalZapperVisible = lj0.j(ZapperPaneKt::isPreviewMode);
        ZapperWidth = vc1.l(44.0f);
    }
}
