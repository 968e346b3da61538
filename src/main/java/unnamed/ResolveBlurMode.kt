/*
 * Chooses a display style from an enable flag and blur support.
 */
package unnamed

import android.os.Build

private fun resolveStyle(enabled: Boolean, blurSupported: Boolean): DisplayStyle? {
    return when {
        !enabled -> DisplayStyle.CLASSIC
        // Blur also needs API 31 or later; otherwise blur support yields plain MODERN.
        blurSupported && Build.VERSION.SDK_INT >= 31 -> DisplayStyle.MODERN_BLUR
        else -> DisplayStyle.MODERN
    }

}
