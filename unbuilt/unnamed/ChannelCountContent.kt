/*
 * Row content for a channel group that draws the group name with a color that depends on focus,
 * plus the channel count when it is positive. The changed flags and composer checks are folded
 * into dirty, which decides whether the body runs or the group is skipped.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

internal class ChannelCountContent(
    private val group: ChannelGroup,
) : Function4<RowScope, Boolean, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        scope: RowScope,
        focused: Boolean,
        composer: Composer,
        changed: Int,
    ) {
        var dirty: Int
        // Bits 1-2 of changed describe scope and bits 4-5 describe focused. When a field is empty,
        // the composer is asked and 4 or 2 (for focused, 32 or 16) is recorded.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(focused)) 32 else 16)
        }
        // 0x93 keeps both parameter fields plus bit 0. If both parameters are unchanged (2 + 16)
        // and bit 0 is clear, the result is 146, so the first argument is false and the body can
        // be skipped.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val title = group.name
            val textColor =
                LiveTvComponents.getFocusedTextColor(focused, composer, (dirty shr 3) and 0xe)
            val fontSize = 15.sp
            // Modifier.weight is only reachable inside RowScope, so the name takes the row's
            // remaining width.
            val weightModifier = scope.run { Modifier.weight(1f) }
            LiveTvComponents.LiveText(
                title,
                weightModifier,
                textColor,
                fontSize,
                null,
                0,
                null,
                focused,
                null,
                null,
                composer,
                ((dirty shl 18) and 0x1c00000) or 0xc00,
                880
            )
            // Counts of zero or less draw nothing. Each branch opens a replace group with its own
            // key, so the composer can tell the two layouts apart.
            if (group.channelCount > 0) {
                composer.startReplaceGroup(1558349232)
                LiveTvComponents.LiveText(
                    group.channelCount.toString(),
                    null,
                    MaterialTheme.colorScheme.onSurface,
                    12.sp,
                    null,
                    0,
                    null,
                    false,
                    null,
                    null,
                    composer,
                    3072,
                    1010
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1488868839)
                composer.endReplaceGroup()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
