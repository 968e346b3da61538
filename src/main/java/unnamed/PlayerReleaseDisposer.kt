/*
 * Compose effect cleanup that releases the provider monitor's player on dispose, or does nothing
 * when the player is null.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerReleaseDisposer(
    private val provider: CandidateProvider,
) : DisposableEffectResult {
    override fun dispose() {
        provider.monitor.player?.release()
    }
}
