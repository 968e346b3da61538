/*
 * Draws one time cell per index: times[index] is formatted with format and placed in a padded box
 * whose background and border come from focusColors, with a different background when the index
 * equals selectedIndex. The label switches to the themed K() color when its time equals
 * currentTime, except in a selected and focused cell, where pal.content stays. When composer.C
 * returns false only composer.A runs.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Date

class DateHeaderItem(
    private val times: List<Long>,
    private val selectedIndex: Int,
    private val hasFocus: Boolean,
    private val format: SimpleDateFormat,
    private val currentTime: Long
) : (vu2, Int, hi0, Int) -> Unit {

    /**
     * index must lie within times; the dirty-bit setup matches the other item renderers, and host
     * is used only there.
     */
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
            val time = times[index]
            composer.U(467307511)
            val sel = index == selectedIndex
            val focused = sel && hasFocus
            val colors = n90.b
            // Selected cells take colors.f() with 0.1f, differing from the 0.08f used by the row
            // renderers; others get colors.d().
            val bg = if (sel) n90.k(colors.f(), 0.1f, 0f, 0f, 0f, 14, null)
            else colors.d()
            val pal = focusColors(focused, bg, 0L, composer, 0, 4)
            val shape = uz5.c(vc1.l(6f))
            // tv.h with the 2f value and pal.border is chained only when n90.m(pal.border,
            // colors.d()) is false.
            val cellMod = wr.c(
                p65.l(
                    hm6.i(hm6.h(wm4.a_4, 0f, 1, null), vc1.l(64f)),
                    vc1.l(8f), vc1.l(3f)
                ), pal.background, shape
            ).c(if (!n90.m(pal.border, colors.d())) tv.h(wm4.a_4, vc1.l(2f), pal.border, shape) else wm4.a_4)
            // Box layout node
            val boxPolicy = ww.h(m8.a_4.e(), false)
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
            am7.e(updater, boxPolicy, node.d())
            am7.e(updater, localMap, node.f())
            am7.e(updater, keyHash, node.c())
            am7.d(updater, node.a())
            am7.e(updater, materialized, node.e())
            // Date reads time as epoch milliseconds, and the text follows format's pattern and
            // time zone.
            val label = format.format(Date(time))
            // The match is exact: with currentTime 1000, a time of 1000 gets K() while 1001 does
            // not; the !sel || !hasFocus test is the same as !focused.
            val color = if (time == currentTime && (!sel || !hasFocus)) {
                composer.U(-224540814)
                val themed = m45.a.a(composer, 6).K()
                composer.J()
                themed
            } else {
                composer.U(-224540115)
                composer.J()
                pal.content
            }
            LiveText(
                label,
                null,
                color,
                cb7.e(13), null, 2, j27.h(j27.b.a()), false, null, null,
                composer, 199680, 914
            )
            composer.R()
            composer.J()
            if (ki0.j()) {
                ki0.l()
            }
            return
        }
        composer.A()
    }

    override fun invoke(p1: vu2, p2: Int, p3: hi0, p4: Int) {
        itemContent(p1, p2, p3, p4)
    }
}
