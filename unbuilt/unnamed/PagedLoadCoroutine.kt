package unnamed

suspend fun pagedLoadCoroutine(
    player: PlayerViewModel,
    event: ChannelEvent.Refresh,
    episode: EpisodeRecord
) {
    // A failed fetch propagates its error instead of publishing an empty list.
    val response = player.fetchList(event.request())
    player.publish(event.request(), episode, response, event.token())
}
