/*
 * Publishes the next resolved stream to the player with an empty list when there is one.
 */
package unnamed

suspend fun loadAndShowCoroutine(
    playback: PlaybackViewModel,
    player: PlayerViewModel
) {
    val prepared = playback.resolveNextStream()
    if (prepared != null) {
        // Returning here means the current-episode path runs only when nothing was resolved.
        player.publish(prepared.request(), prepared.episode(), emptyList(), prepared.token())
        return
    }
    val queued = playback.currentEpisode()
    if (queued != null) {
        // The player is cleared before playback restarts the queued episode.
        player.clearCurrent()
        playback.playItem(queued)
    }
}
