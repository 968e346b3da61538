/*
 * Reacts to a channel event by purging stale streams for the affected items, then reloading the
 * "continue" row; any other event only reloads that row.
 */
package unnamed

suspend fun syncChannels(event: ChannelEvent, vm: HomeViewModel) {
    when (event) {
        is ChannelEvent.Refresh -> {
            val contentMeta = event.episode
            // Episodes are purged only when the event carries an episode, but the series itself is
            // purged either way.
            if (contentMeta != null) {
                // A failed load is treated as an empty episode list
                val episodes = runCatching { vm.contentSource.loadEpisodes(event.series) }.getOrElse { emptyList() }
                episodes.forEach { episode -> vm.contentSource.purgeStaleStreams(episode.id, 0L) }
            }
            vm.contentSource.purgeStaleStreams(event.series.id, 0L)
            vm.loadRow("continue")
        }
        is ChannelEvent.Filter -> {
            val filter = event.playlist
            // Each entry of the title is purged, then removed from installedAddons.
            val addons = vm.installedAddons.entriesFlow.value.filter { it.metaId == filter.metaId }
            addons.forEach {
                vm.contentSource.purgeStaleStreams(it.id, 0L)
                vm.installedAddons.removeEntry(it.id)
            }
            // An empty or whitespace-only key skips this extra purge.
            if (event.key.isNotBlank()) vm.contentSource.purgeStaleStreams(event.key, 0L)
            vm.loadRow("continue")
        }
        else -> vm.loadRow("continue")
    }
}
