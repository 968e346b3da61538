package unnamed

import androidx.compose.runtime.Composable

/**
 * The search route's screen: one query over live channels, programmes, and the provider's and
 * addons' movies and series. [onBack] leaves the screen.
 */
@Composable
fun LiveTvSearchScreen(onBack: () -> Unit) {
}
