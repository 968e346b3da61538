package unnamed

import android.net.Uri
import android.util.Log

/**
 * Downloads an addon's TV channel catalog and renders it as M3U playlist text.
 *
 * Each channel is emitted as `openstrm-addon://<encoded channel id>`.
 *
 * M3U attribute values are quoted, so the double quotes, line breaks and semicolons that a
 * channel id, name, logo or group might contain are replaced before embedding.
 */
class AddonTvFetcher(private val client: AddonRepository) {

    /**
     * Fetches the channel catalog referenced by [source] and renders it as M3U, or null when it
     * could not be fetched (the reason is reported to [CoroutineErrors]). Every view of the
     * catalog is paged through within fixed page and request caps, and channels are
     * deduplicated by id.
     */
    suspend fun fetchChannels(
        source: PlaylistSource,
        forceRefresh: Boolean,
    ): String? {
        val addon = client.findAddon(source.addonBaseUrl)
        if (addon == null) {
            CoroutineErrors.report("The addon is not installed any more")
            return null
        }
        val manifest = addon.manifest
        val catalogs = manifest?.catalogsFor(source.addonCatalogType)
        val catalog = catalogs?.firstOrNull { it.id == source.addonCatalogId }
        if (catalog == null) {
            CoroutineErrors.report("The addon no longer offers this catalog")
            return null
        }
        // A catalog that requires an extra is crawled across each of its values;
        // otherwise the view without an extra is listed once.
        val views =
            if (catalog.requiresExtra && catalog.extras.isNotEmpty()) {
                catalog.extras
            } else if (catalog.requiresExtra) {
                CoroutineErrors.report("This catalog needs a specific genre")
                return null
            } else {
                listOf(null)
            }
        // Insertion order is kept, so the playlist lists channels in the order they were first
        // seen.
        val channels = LinkedHashMap<String, Channel>()
        var requests = 0
        for (view in views) {
            var skip = 0
            var pages = 0
            // Caps the crawl at 25 pages per view and 48 requests in total. The request counter is
            // shared across views and never reset, so once it reaches 48 every later view fetches
            // nothing.
            while (pages < 25 && requests < 48) {
                val page = client.fetchCatalog(addon, catalog, view, skip, null, forceRefresh)
                requests++
                var added = 0
                for (entry in page.items) {
                    val id = entry.id.trim()
                    val name = entry.name.trim()
                    // The first occurrence of a trimmed id wins, so a channel listed under several
                    // views keeps the group of the earliest one.
                    if (id.isEmpty() || id in channels) continue
                    if (name.isEmpty() || name.equals("Unknown Channel", ignoreCase = true)) continue
                    channels[id] =
                        Channel(
                            id = id,
                            name = name,
                            logo = entry.poster?.takeIf { it.isNotBlank() },
                            // The view without an extra is grouped as "All channels".
                            group = view ?: "All channels",
                        )
                    added++
                }
                // Page on only while the catalog supports skipping, the page reports more
                // results and it added at least one new channel.
                if (!catalog.supportsSkip || !page.hasMore || added == 0) break
                // The offset advances by the raw page size, including skipped and duplicate
                // entries, to follow the addon's own position. A page of 100 entries with 3
                // duplicates gives skip += 100.
                skip += page.items.size
                pages++
            }
        }
        // An empty result is reported as a failure and yields null, never a bare header.
        return if (channels.isNotEmpty()) {
            Log.d("AddonTvFetcher", "catalog ${source.addonCatalogId}: ${channels.size} channels in $requests requests")
            buildPlaylist(channels.values)
        } else {
            CoroutineErrors.report("The catalog returned no channels")
            null
        }
    }

    /** One resolved channel ready to be written into the playlist M3U. */
    private data class Channel(
        val id: String,
        val name: String,
        val logo: String?,
        val group: String,
    )

    private fun buildPlaylist(channels: Collection<Channel>): String =
        buildString {
            append("#EXTM3U\n")
            for (channel in channels) {
                append("#EXTINF:-1 tvg-id=\"").append(sanitize(channel.id))
                    .append("\" tvg-name=\"").append(sanitize(channel.name))
                    .append("\" tvg-logo=\"").append(sanitize(channel.logo.orEmpty()))
                    .append("\" group-title=\"").append(sanitize(channel.group))
                    .append("\",").append(channel.name.replace('\r', ' ').replace('\n', ' '))
                    .append('\n')
                // Percent-encoding keeps characters such as '/' or ':' in the id from altering the
                // URI structure.
                append("openstrm-addon://" + Uri.encode(channel.id)).append('\n')
            }
        }

    /**
     * For example, a"b;c becomes a'b,c.
     */
    private fun sanitize(s: String): String =
        s.replace('"', '\'').replace('\r', ' ').replace('\n', ' ').replace(';', ',')

    companion object {
        const val MAX_BATCH_SIZE = 8
    }
}
