package unnamed

suspend fun pagedLoadCoroutine(
    player: PlayerViewModel,
    event: ChannelEvent.Refresh,
    episode: EpisodeRecord
) {
    // A failed fetch publishes an empty list instead of propagating the error.
    val response = runCatching { player.fetchList(event.request()) }.getOrDefault(emptyList())
    player.publish(event.request(), episode, response, event.token())
}
