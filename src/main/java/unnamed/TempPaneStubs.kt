package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Temporary: stands in for ChannelLogo until LiveTvComponentsKt.kt lands on main. Deleted before the final commit.
@Composable
fun ChannelLogo(url: String?, size: Dp, alpha: Float = 1f) {
    Box(Modifier.size(size))
}
