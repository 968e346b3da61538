package unnamed

import android.net.Uri
import java.net.InetAddress

// Resolves the host of the item's address; the outcome, including any failure, is discarded.
private fun resolveHostAddress(item: Channel) {
    runCatching {
        // A URL with no host skips the lookup, so nothing is resolved.
        Uri.parse(item.url).host?.let { InetAddress.getByName(it) }
    }
}
