/*
 * Row content for one channel: an optional number in a 46 dp column, the channel logo at 30 dp,
 * then the name filling the remaining width with a focus-dependent color. Like the group row, it
 * folds the changed flags and composer checks into dirty before deciding to draw or skip.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChannelTitleContent(
    private val channel: Channel,
) : Function4<RowScope, Boolean, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        scope: RowScope,
        focused: Boolean,
        composer: Composer,
        changed: Int,
    ) {
        var dirty: Int
        if ((changed and 6) == 0) {
            // Bits 1-2 of changed hold scope's state and bits 4-5 hold focused's. An empty field
            // is filled from composer.changed, using 4 or 2 for scope and 32 or 16 for focused.
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(focused)) 32 else 16)
        }
        // If both parameters are unchanged and bit 0 is clear, dirty and 0x93 equals 146. The body
        // then runs only if shouldExecute decides so; otherwise skipToGroupEnd is reached.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            // A number such as 7 is drawn as "7" in the primary color. A number of zero or less
            // leaves out the column, so the logo starts the row.
            if (channel.number > 0) {
                composer.startReplaceGroup(636370458)
                val numberText =
                    channel.number.toString()
                val numberColor =
                    MaterialTheme.colorScheme.primary
                val numberSize = 14.sp
                val modifierWidth = Modifier.width(46.dp)
                LiveTvComponents.LiveText(
                    numberText,
                    modifierWidth,
                    numberColor,
                    numberSize,
                    null,
                    0,
                    null,
                    false,
                    null,
                    null,
                    composer,
                    3120,
                    1008
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(565141417)
                composer.endReplaceGroup()
            }
            LiveTvComponents.ChannelLogo(channel.logo, 30.dp, null, 1.5f, composer, 3120, 4)
            val title = channel.name
            val textColor =
                LiveTvComponents.getFocusedTextColor(focused, composer, (dirty shr 3) and 0xe)
            val fontSize = 15.sp
            // The name is weighted to fill the row after the number and logo, which needs the
            // RowScope receiver.
            val weightModifier = scope.run { Modifier.weight(1f) }
            LiveTvComponents.LiveText(
                title,
                weightModifier,
                textColor,
                fontSize,
                null,
                1,
                null,
                false,
                null,
                null,
                composer,
                199680,
                976
            )
            return
        }
        composer.skipToGroupEnd()
    }
}
