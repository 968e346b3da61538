/*
 * On dispose, saves playback progress unless loadingGate is set, then stops and releases the
 * player.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaser(
    private val vodState: State<VodInfo>,
    private val player: ExoPlayer,
    private val loadingGate: MutableState<Boolean>,
    private val viewModel: PlayerViewModel
) : DisposableEffectResult {
    override fun dispose() {
        val info = vodState.value as VodInfo?
        if (!loadingGate.value) {
            // Position and duration are read before stop and release. A null VodInfo throws here.
            saveProgress(viewModel, info!!.id, player.currentPosition, player.getDuration())
        }
        player.stop()
        player.release()
    }
}
