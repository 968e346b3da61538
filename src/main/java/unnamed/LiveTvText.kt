package unnamed

import androidx.compose.foundation.basicMarquee
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Ordinary forms of two pieces that only the hand-lowered LiveTvComponents.kt defines.

/**
 * The app's text: one line by default. A [checked] (focused) single line scrolls as a marquee
 * instead of being cut off, so a long name can be read on the focused row.
 */
@Composable
fun LiveText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurface,
    fontSize: TextUnit = 16.sp,
    fontWeight: FontWeight? = FontWeight.Normal,
    maxLines: Int = 1,
    textAlign: TextAlign? = null,
    checked: Boolean = false,
) {
    val marquee = checked && maxLines == 1
    Text(
        text,
        if (marquee) modifier.basicMarquee(iterations = 2, repeatDelayMillis = 1500, initialDelayMillis = 1200) else modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        overflow = if (marquee) TextOverflow.Clip else TextOverflow.Ellipsis,
        // A marquee line must not wrap, or there is nothing to scroll.
        softWrap = !marquee,
        maxLines = maxLines,
    )
}

