package unnamed

import androidx.media3.exoplayer.ExoPlayer

/**
 * Runnable that removes the stream listener from the given ExoPlayer.
 */
internal class PlayerReleaseTask(
    private val player: ExoPlayer,
    private val listener: StreamPlayerListener,
) : Runnable {
    override fun run() {
        player.removeListener(listener)
    }
}
