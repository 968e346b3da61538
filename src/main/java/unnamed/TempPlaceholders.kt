package unnamed

// TEMPORARY: stand-ins until ChannelLogo and LiveFocusRow land on main; deleted before the final commit.

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
fun ChannelLogo(url: String?, size: Dp, modifier: Modifier = Modifier, alpha: Float = 1.6f) {
    Box(modifier.size(size * alpha, size))
}

@Composable
fun LiveFocusRow(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onFocused: (() -> Unit)? = null,
    content: @Composable RowScope.(focused: Boolean) -> Unit,
) {
    Row(modifier.clickable(onClick = onClick)) { content(false) }
}
