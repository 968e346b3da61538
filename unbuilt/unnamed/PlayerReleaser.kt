package unnamed

import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaser(
    private val vodState: StateReader,
    private val player: ExoPlayer,
    private val loadingGate: MutableState,
    private val viewModel: PlayerViewModel
) : InputHandler {
    override fun dispose() {
        val info = vodState.value as VodInfo?
        if (!isLoadingGate(loadingGate)) {
            saveProgress(viewModel, info!!.key(), player.k0(), player.getDuration())
        }
        // Progress is read above, before the player is stopped and released.
        player.stop()
        player.release()
    }
}
