/*
 * Detaches the listener from the player when the Compose effect that added it is disposed, which
 * stops its state updates.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerRemover(
    private val player: ExoPlayer,
    private val listener: PlayerListener
) : DisposableEffectResult {
    override fun dispose() { player.removeListener(listener) }
}
