/*
 * Draws one channel row of an indexed list: it takes channels[index], looks up the program airing
 * at currentTime in programsByChannel, and derives selection and focus from selectedIndex and
 * hasFocus. The row holds an optional number, an optional logo, a column with a name line and a
 * program line, and a trailing icon when channel.id equals favoriteLabel. Background and border
 * come from focusColors, and the tag color picked once is reused for the program text and that
 * icon. When composer.C returns false nothing is drawn and only composer.A runs; invoke forwards
 * to itemContent.
 */
package unnamed

/**
 * favoriteIds is a List, so each membership test scans it; query, groupCursor and the selection
 * values are shared by every index drawn.
 */
class ChannelProgramRow(
    private val channels: List<Channel>,
    private val programsByChannel: Map<String, List<EpgItem>>,
    private val selectedIndex: Int,
    private val hasFocus: Boolean,
    private val currentTime: Long,
    private val showNumber: Boolean,
    private val showLogo: Boolean,
    private val query: String,
    private val favoriteLabel: String,
    private val favoriteIds: List<String>,
    private val groupCursor: eq4
) : (vu2, Int, hi0, Int) -> Unit {

    /**
     * index must lie within channels, since channels[index] throws otherwise; host is used only
     * for the dirty bits.
     */
    fun itemContent(host: vu2, index: Int, composer: hi0, changed: Int) {
        var dirty = changed
        // Only when the caller left both bits of mask 6 clear does composer.T(host) choose 4 or 2;
        // otherwise the caller's bits pass through unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.T(host)) 4 else 2)
        }
        // The index gets the same treatment with mask 0x30, choosing 32 or 16 from
        // composer.h(index).
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.h(index)) 32 else 16)
        }
        // Runs the body unless the item's inputs are unchanged.
        if (composer.C((dirty and 0x93) != 146, dirty and 1)) {
            if (ki0.j()) {
                ki0.m(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val channel: Channel = channels[index]
            composer.U(-1708688923)
            // Picks the first program whose half-open span contains currentTime: with start 1000
            // and end 2000, time 1999 matches but 2000 does not. A channel id missing from the
            // map, or no covering slot, gives null.
            val prog = programsByChannel[channel.id]
                ?.firstOrNull { currentTime >= it.start && currentTime < it.end }
            val sel = index == selectedIndex
            // focused needs both; a selected but unfocused row still gets the selected background
            // and can still pass true as the name and program highlight flag below.
            val focused = sel && hasFocus
            val colors = n90.b
            val bg = if (sel) n90.k(colors.f(), 0.08f, 0f, 0f, 0f, 14, null)
            else colors.d()
            val pal = focusColors(focused, bg, 0L, composer, 0, 4)
            // tag is colors.f() when focused, otherwise the themed K() color; it later colors the
            // program text and tints the trailing icon.
            val tag = if (focused) {
                composer.U(-470749453)
                composer.J()
                colors.f()
            } else {
                composer.U(-470748489)
                val themed = m45.a.a(composer, 6).K()
                composer.J()
                themed
            }
            val shape = uz5.c(vc1.l(6f))
            // Builds the row modifier from the sizes 62, 8, 3 and the outer 8, then chains tv.h
            // with the 2f value and pal.border only when n90.m(pal.border, colors.d()) is false;
            // otherwise it chains wm4.a_4.
            val rowMod = p65.m(
                wr.c(
                    p65.l(
                        hm6.i(hm6.h(wm4.a_4, 0f, 1, null), vc1.l(62f)),
                        vc1.l(8f), vc1.l(3f)
                    ), pal.background, shape
                ).c(if (n90.m(pal.border, colors.d())) wm4.a_4 else tv.h(wm4.a_4, vc1.l(2f), pal.border, shape)),
                vc1.l(8f), 0f, 2, null
            )
            val alignment = m8.a_4
            val arrangement = am.a
            // Outer row layout node
            val rowAlignment = alignment.i()
            // The outer row, the column and the name row each run this same setup in this order:
            // policy, key hash, locals and materialized modifier are computed, then handed to
            // am7.e against node's d, f, c and e, with am7.d on node.a in between.
            val rowPolicy = g06.b(arrangement.g(), rowAlignment, composer, 48)
            val rowKeyHash = ah0.b(composer, 0).hashCode()
            val rowLocals = composer.G()
            val rowMaterialized = gi0.e(composer, rowMod)
            val node = bi0.b_3
            val rowFactory = node.b()
            if (composer.u() == null) {
                ah0.d()
            }
            composer.r()
            if (composer.m()) {
                composer.l(rowFactory)
            } else {
                composer.I()
            }
            val rowUpdater = am7.b(composer)
            am7.e(rowUpdater, rowPolicy, node.d())
            am7.e(rowUpdater, rowLocals, node.f())
            am7.e(rowUpdater, rowKeyHash, node.c())
            am7.d(rowUpdater, node.a())
            am7.e(rowUpdater, rowMaterialized, node.e())
            val rowScope = k06.a
            // Each branch makes one composer.U call with its own key, and the single composer.J
            // after the if follows whichever ran; the else key 1097540048 is reused by the logo
            // and trailing icon branches.
            if (showNumber) {
                composer.U(452160554)
                LiveText(
                    channel.number.toString(),
                    hm6.r(wm4.a_4, vc1.l(36f)),
                    m45.a.a(composer, 6).Y(), cb7.e(13),
                    null, 0, null, false, null, null,
                    composer, 3120, 1008
                )
            } else {
                composer.U(1097540048)
            }
            composer.J()
            if (showLogo) {
                composer.U(1132231187)
                // The logo source is built from both the channel and query, and vq6.a with the 8f
                // value follows only when the logo is shown.
                ChannelLogo(channelLogoSource(channel, query, composer, 0), vc1.l(32f), null, 0f, composer, 48, 12)
                vq6.a(hm6.r(wm4.a_4, vc1.l(8f)), composer, 6)
            } else {
                composer.U(1097540048)
            }
            composer.J()
            // Column layout node holding name and program lines
            val columnMod = j06.b(rowScope, wm4.a_4, 1f, false, 2, null)
            val columnPolicy = xa0.a(arrangement.h(), alignment.k(), composer, 0)
            val columnKeyHash = ah0.b(composer, 0).hashCode()
            val columnLocals = composer.G()
            val columnMaterialized = gi0.e(composer, columnMod)
            val columnFactory = node.b()
            if (composer.u() == null) {
                ah0.d()
            }
            composer.r()
            if (composer.m()) {
                composer.l(columnFactory)
            } else {
                composer.I()
            }
            val columnUpdater = am7.b(composer)
            am7.e(columnUpdater, columnPolicy, node.d())
            am7.e(columnUpdater, columnLocals, node.f())
            am7.e(columnUpdater, columnKeyHash, node.c())
            am7.d(columnUpdater, node.a())
            am7.e(columnUpdater, columnMaterialized, node.e())
            // Inner row layout node for the name line
            val nameAlignment = alignment.i()
            val namePolicy = g06.b(arrangement.g(), nameAlignment, composer, 48)
            val nameKeyHash = ah0.b(composer, 0).hashCode()
            val nameLocals = composer.G()
            val nameMaterialized = gi0.e(composer, wm4.a_4)
            val nameFactory = node.b()
            if (composer.u() == null) {
                ah0.d()
            }
            composer.r()
            if (composer.m()) {
                composer.l(nameFactory)
            } else {
                composer.I()
            }
            val nameUpdater = am7.b(composer)
            am7.e(nameUpdater, namePolicy, node.d())
            am7.e(nameUpdater, nameLocals, node.f())
            am7.e(nameUpdater, nameKeyHash, node.c())
            am7.d(nameUpdater, node.a())
            am7.e(nameUpdater, nameMaterialized, node.e())
            // The eighth argument is true only when this row is selected and its index equals
            // focusedRowIndex(groupCursor), regardless of hasFocus; the program line uses the same
            // test.
            LiveText(
                channel.name,
                rowScope.a(wm4.a_4, 1f, false),
                pal.content,
                cb7.e(15),
                null, 0, null,
                sel && index == focusedRowIndex(groupCursor),
                null, null,
                composer, 3072, 880
            )
            // A catch-up icon, preceded by vq6.a with 4f, appears for any non-null catchUp; its
            // tint is colors.f() when focused, else the themed Y().
            if (channel.catchUp != null) {
                composer.U(-588027819)
                vq6.a(hm6.r(wm4.a_4, vc1.l(4f)), composer, 6)
                val catchUpIcon = b72.a(je2.a_4.a())
                val catchUpTint = if (focused) {
                    composer.U(396679889)
                    composer.J()
                    colors.f()
                } else {
                    composer.U(396680857)
                    val themed = m45.a.a(composer, 6).Y()
                    composer.J()
                    themed
                }
                ie2.d(catchUpIcon, "Catch-up", hm6.o(wm4.a_4, vc1.l(13f)), catchUpTint, composer, 432, 0)
            } else {
                composer.U(-623237898)
            }
            composer.J()
            // A star follows the name for channels listed in favoriteIds; its color is colors.f()
            // when focused, else the themed I().
            if (favoriteIds.contains(channel.id)) {
                composer.U(396685130)
                val starColor = if (focused) {
                    composer.U(396686417)
                    composer.J()
                    colors.f()
                } else {
                    composer.U(396687378)
                    val themed = m45.a.a(composer, 6).I()
                    composer.J()
                    themed
                }
                LiveText(
                    "  \u2605", null, starColor, cb7.e(12),
                    null, 0, null, false, null, null,
                    composer, 3078, 1010
                )
            } else {
                composer.U(-623237898)
            }
            composer.J()
            composer.R()
            // A channel with no airing program still shows a program line, carrying the fixed
            // fallback text.
            val programText = prog?.title ?: "No program information"
            // Without a program the text uses colors.f() with 0.8f when focused or the themed Z()
            // otherwise; with a program it reuses tag.
            val programColor = if (prog == null) {
                if (focused) {
                    composer.U(-859691750)
                    composer.J()
                    n90.k(colors.f(), 0.8f, 0f, 0f, 0f, 14, null)
                } else {
                    composer.U(-859690380)
                    val themed = m45.a.a(composer, 6).Z()
                    composer.J()
                    themed
                }
            } else {
                tag
            }
            LiveText(
                programText,
                null, programColor,
                cb7.e(13),
                null, 0, null,
                sel && index == focusedRowIndex(groupCursor),
                null, null,
                composer, 3072, 882
            )
            // The progress bar appears only with a program, fed prog.progress(currentTime); colors
            // built from colors.f() are passed only when focused, and null otherwise.
            if (prog != null) {
                composer.U(-880319932)
                vq6.a(hm6.i(wm4.a_4, vc1.l(3f)), composer, 6)
                ProgramProgress(
                    prog.progress(currentTime),
                    hm6.h(wm4.a_4, 0f, 1, null),
                    if (focused) n90.g(colors.f()) else null,
                    if (focused) n90.g(n90.k(colors.f(), 0.35f, 0f, 0f, 0f, 14, null)) else null,
                    composer, 48, 0
                )
            } else {
                composer.U(-916544486)
            }
            composer.J()
            composer.R()
            // The trailing icon, described as "Playing" and tinted with tag, shows only when
            // channel.id equals favoriteLabel exactly.
            if (channel.id == favoriteLabel) {
                composer.U(1134258835)
                ie2.d(
                    yd5.a(je2.a_4.a()), "Playing",
                    hm6.o(wm4.a_4, vc1.l(20f)), tag,
                    composer, 432, 0
                )
            } else {
                composer.U(1097540048)
            }
            composer.J()
            composer.R()
            composer.J()
            if (ki0.j()) {
                ki0.l()
            }
            return
        }
        composer.A()
    }

    /**
     * Forwards to itemContent so the row can be passed as a four-argument function.
     */
    override fun invoke(p1: vu2, p2: Int, p3: hi0, p4: Int) {
        itemContent(p1, p2, p3, p4)
    }
}
