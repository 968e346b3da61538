package unnamed

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * The `home` route's screen: rows of continue watching, favourite and recent channels, the
 * installed addons' catalogs and the provider's categories.
 */
@Composable
fun HomeRoute(navController: NavController) {
}
