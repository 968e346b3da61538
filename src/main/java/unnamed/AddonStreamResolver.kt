/*
 * Turns a channel into a list of playable streams, fetched from the addon source and kept per
 * channel id for five minutes. resolveStreams gets its lookup key from buildStreamUrl, then either
 * returns a fresh cache entry or fetches, drops unusable streams and moves the channel's own addon
 * to the front. The cache map is shared by concurrent callers, and each fetch overwrites that
 * channel's entry.
 */
package unnamed

import android.net.Uri
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.withTimeoutOrNull

class AddonStreamResolver(
    private val source: AddonRepository,
    private val repository: PlaylistRepository
) {

    private val cache = ConcurrentHashMap<String, CacheEntry>()

    suspend fun resolveStreams(channel: Channel, force: Boolean = false): List<StreamInfo> {
        val streamUrl = buildStreamUrl(channel) ?: return emptyList()

        val now = System.currentTimeMillis()
        if (!force) {
            cache[channel.id]?.let { entry ->
                if (now - entry.timestamp < CACHE_TTL_MS) {
                    return entry.items
                }
            }
        }

        // A 20 second timeout or any thrown failure yields null, which becomes an empty list
        // below, and that empty list is cached as well.
        val response = withTimeoutOrNull(20_000) {
            runCatching { source.fetchStreams(type = "tv", streamUrl, force) }
                .getOrNull()
        }

        val filtered = response?.streams.orEmpty()
            .filter { stream -> stream.isValid && !stream.url.isNullOrBlank() }

        val playlists = repository.loadPlaylists()
        val preferredAddon = playlists.firstOrNull { it.sourceId == channel.sourceId }
            ?.addonManifestId
            ?.takeIf { it.isNotBlank() }

        // If no playlist matches or its manifest id is blank, preferredAddon is null, so streams
        // whose own manifest id is null go first; order inside each group is kept.
        val preferred = filtered.filter { it.addonManifestId == preferredAddon }
        val others = filtered.filterNot { it.addonManifestId == preferredAddon }

        val results = preferred + others
        cache[channel.id] = CacheEntry(timestamp = now, items = results)
        return results
    }

    fun buildStreamUrl(channel: Channel): String? {
        // A non-blank tvg id (the addon channel id) wins. Otherwise the scheme is stripped from the URL, and the rest
        // is decoded.
        channel.tvgId?.takeIf { it.isNotBlank() }?.let { return it }
        val raw = channel.url.removePrefix(ADDON_SCHEME)
        return Uri.decode(raw).takeIf { it.isNotBlank() }
    }

    private class CacheEntry(
        val timestamp: Long,
        val items: List<StreamInfo>
    )

    companion object {
        private const val CACHE_TTL_MS = 300_000L
        private const val ADDON_SCHEME = "openstrm-addon://"
    }
}
