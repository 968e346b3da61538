/*
 * Draws one entry of a program list, switching on the ProgramListEntry at index. A Header draws
 * its text with the themed K() color at size 14. A Program draws a row with its start time, title,
 * an optional icon and a LIVE tag, where timing comes from timeMillis against the program's
 * half-open start-to-end span and colors from selection, focus and whether the program has ended.
 * When composer.C returns false only composer.A runs.
 */
package unnamed

/**
 * channel.id is compared with query to gate the icon, and use24Hour only affects the start time
 * text.
 */
class ProgramSlotItem(
    private val items: List<ProgramListEntry>,
    private val timeMillis: Long,
    private val selectedIndex: Int,
    private val hasFocus: Boolean,
    private val use24Hour: Boolean,
    private val channel: Channel,
    private val query: String
) : (vu2, Int, hi0, Int) -> Unit {

    fun itemContent(host: vu2, index: Int, composer: hi0, changed: Int) {
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.T(host)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.h(index)) 32 else 16)
        }
        // Runs the body unless the item's inputs are unchanged.
        if (composer.C((dirty and 0x93) != 146, dirty and 1)) {
            if (ki0.j()) {
                ki0.m(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            // index must lie within items; a value that is neither Header nor Program draws
            // nothing between the composer.U and composer.J around the when.
            val item = items[index]
            composer.U(-1154593010)
            when (item) {
                is ProgramListEntry.Header -> {
                    composer.U(-1154627204)
                    val text = item.text
                    val color = m45.a.a(composer, 6).K()
                    val size = cb7.e(14)
                    val weight = qw1.o.d()
                    LiveText(
                        text,
                        p65.o(wm4.a_4, vc1.l(18f), vc1.l(12f), 0f, vc1.l(4f), 4, null),
                        color,
                        size,
                        weight,
                        0, null, false, null, null,
                        composer, 27696, 992
                    )
                    composer.J()
                }
                is ProgramListEntry.Program -> {
                    composer.U(-1154195715)
                    val epg = item.program
                    // Spans are half-open: with start 100 and end 200, time 150 is current, time
                    // 200 is past and not current, and time 99 is neither, so isCurrent and isPast
                    // never both hold.
                    val isCurrent = timeMillis >= epg.start && timeMillis < epg.end
                    val isPast = epg.end <= timeMillis
                    val sel = index == selectedIndex
                    val focused = sel && hasFocus
                    val colors = n90.b
                    // Selected rows get colors.f() with 0.08f; others get colors.d().
                    val bg = if (sel) n90.k(colors.f(), 0.08f, 0f, 0f, 0f, 14, null)
                    else colors.d()
                    // Ended programs use the themed Y() as foreground, current and future ones
                    // X(); the one composer.J after the if follows either branch's composer.U.
                    val fg = if (isPast) {
                        composer.U(932612632)
                        m45.a.a(composer, 6).Y()
                    } else {
                        composer.U(932613846)
                        m45.a.a(composer, 6).X()
                    }
                    composer.J()
                    // Unlike the other renderers, which pass 0L here, this call hands the computed
                    // fg to focusColors.
                    val pal = focusColors(focused, bg, fg, composer, 0, 0)
                    val shape = uz5.c(vc1.l(6f))
                    // Row modifier from the sizes 40, 8, 2 and the outer 10; tv.h with the 2f
                    // value and pal.border is chained only when n90.m(pal.border, colors.d()) is
                    // false.
                    val cellMod = p65.m(
                        wr.c(
                            p65.l(
                                hm6.i(hm6.h(wm4.a_4, 0f, 1, null), vc1.l(40f)),
                                vc1.l(8f), vc1.l(2f)
                            ),
                            pal.background, shape
                        ).c(if (n90.m(pal.border, colors.d())) wm4.a_4 else tv.h(wm4.a_4, vc1.l(2f), pal.border, shape)),
                        vc1.l(10f), 0f, 2, null
                    )
                    // Row layout node
                    val verticalAlignment = m8.a_4.i()
                    val measurePolicy = g06.b(am.a.g(), verticalAlignment, composer, 48)
                    val keyHash = ah0.b(composer, 0).hashCode()
                    val localMap = composer.G()
                    val materialized = gi0.e(composer, cellMod)
                    val node = bi0.b_3
                    val factory = node.b()
                    if (composer.u() == null) {
                        ah0.d()
                    }
                    composer.r()
                    if (composer.m()) {
                        composer.l(factory)
                    } else {
                        composer.I()
                    }
                    val updater = am7.b(composer)
                    am7.e(updater, measurePolicy, node.d())
                    am7.e(updater, localMap, node.f())
                    am7.e(updater, keyHash, node.c())
                    am7.d(updater, node.a())
                    am7.e(updater, materialized, node.e())
                    val rowScope = k06.a
                    // Only the start time is shown, formatted by LiveTvComponentsFormat with
                    // use24Hour, inside hm6.r with the 80f value.
                    val time = LiveTvComponentsFormat(epg.start, use24Hour)
                    LiveText(
                        time,
                        hm6.r(wm4.a_4, vc1.l(80f)),
                        pal.content, cb7.e(14),
                        null, 0, null, false, null, null,
                        composer, 3120, 1008
                    )
                    // The title gets j06.b(rowScope, ..., 1f) and receives sel, not focused, as
                    // its eighth argument, so a selected but unfocused row still passes true.
                    LiveText(
                        epg.title,
                        j06.b(
                            rowScope,
                            wm4.a_4,
                            1f,
                            false,
                            2,
                            null
                        ),
                        pal.content,
                        cb7.e(14),
                        null, 0, null,
                        sel,
                        null, null,
                        composer, 3072, 880
                    )
                    // The icon needs the program to be current and channel.id to equal query; past
                    // or future slots, or another id, skip it. Its tint is colors.f() when
                    // focused, else the themed K().
                    if (isCurrent && channel.id == query) {
                        composer.U(950184805)
                        val icon = yd5.a(je2.a_4.a())
                        val iconCol = if (focused) {
                            composer.U(-1770456395)
                            composer.J()
                            colors.f()
                        } else {
                            composer.U(-1770455431)
                            val themed = m45.a.a(composer, 6).K()
                            composer.J()
                            themed
                        }
                        ie2.d(icon, null, hm6.o(wm4.a_4, vc1.l(18f)), iconCol, composer, 432, 0)
                    } else {
                        composer.U(905860850)
                    }
                    composer.J()
                    // Every current program gets the LIVE tag after vq6.a with the 6f value,
                    // whether or not the icon above was drawn.
                    if (isCurrent) {
                        composer.U(950651944)
                        vq6.a(hm6.r(wm4.a_4, vc1.l(6f)), composer, 6)
                        LiveText(
                            "LIVE",
                            p65.l(
                                wm4.a_4,
                                vc1.l(5f),
                                vc1.l(1f)
                            ),
                            pal.content,
                            cb7.e(10),
                            qw1.o.a(), 0, null, false, null, null,
                            composer, 27702, 992
                        )
                    } else {
                        composer.U(905860850)
                    }
                    composer.J()
                    composer.R()
                    composer.J()
                }
            }
            composer.J()
            if (ki0.j()) {
                ki0.l()
            }
            return
        }
        composer.A()
    }

    /**
     * Forwards to itemContent so the item can be passed as a four-argument function.
     */
    override fun invoke(p1: vu2, p2: Int, p3: hi0, p4: Int) {
        itemContent(p1, p2, p3, p4)
    }
}
