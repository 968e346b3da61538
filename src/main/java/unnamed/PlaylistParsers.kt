/*
 * Turns M3U playlist text and XMLTV guide streams into channels and guide programmes. M3uParser
 * reads the text once, line by line: it keeps the last #EXTINF line and the header and licence
 * options seen since, and applies them to the next line that isn't a comment. That line is the
 * stream URL, and the kept state is cleared after it. XmltvParser walks pull-parser events and
 * gathers each programme's channel, times and first texts between its start and end tags.
 */
package unnamed

import android.util.Xml
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser

/** A playlist read from M3U text: its live channels and the guide URLs its header names. */
class M3uPlaylist(val channels: List<Channel>, val epgUrls: List<String>)

/** Reads M3U playlists (`#EXTINF` with tvg attributes, VLC options and Kodi DRM properties). */
object M3uParser {
    /**
     * Matches key="value" pairs whose values hold no quote; attributes() lowercases the keys, so
     * TVG-ID and tvg-id read the same.
     */
    private val attribute = Regex("([A-Za-z0-9_-]+)=\"([^\"]*)\"")

    fun parse(text: String, source: PlaylistSource): M3uPlaylist {
        val channels = ArrayList<Channel>()
        val epgUrls = ArrayList<String>()
        // The state of the entry being built; the URL branch resets all of it, so options never
        // carry over to the next channel.
        var info: String? = null
        val headers = LinkedHashMap<String, String>()
        var licenseType: String? = null
        var licenseKey: String? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.isEmpty() -> Unit
                line.startsWith("#EXTM3U") -> {
                    // The header may list several guides, split on commas: url-tvg="a.xml, b.xml"
                    // adds both; url-tvg is used over x-tvg-url when both are present.
                    val attrs = attributes(line)
                    (attrs["url-tvg"] ?: attrs["x-tvg-url"])?.split(',')
                        ?.map { it.trim() }?.filter { it.isNotEmpty() }?.let(epgUrls::addAll)
                }
                // A second #EXTINF before any URL replaces the first.
                line.startsWith("#EXTINF") -> info = line
                line.startsWith("#EXTVLCOPT:http-user-agent=") -> headers["User-Agent"] = line.substringAfter('=')
                line.startsWith("#EXTVLCOPT:http-referrer=") -> headers["Referer"] = line.substringAfter('=')
                line.startsWith("#KODIPROP:inputstream.adaptive.license_type=") -> licenseType = line.substringAfter('=')
                line.startsWith("#KODIPROP:inputstream.adaptive.license_key=") -> licenseKey = line.substringAfter('=')
                // This catch-all for other directives must stay below the specific prefixes, which
                // when tests in order.
                line.startsWith("#") -> Unit
                else -> {
                    // Movies and series of an Xtream get.php belong to the VOD library, not live TV.
                    val extinf = info
                    // A URL with no #EXTINF before it adds no channel but still clears the pending
                    // state.
                    if (extinf != null && !line.contains("/movie/") && !line.contains("/series/")) {
                        // DRM is set only when both the licence type and the key were given.
                        val drm = if (licenseType != null && licenseKey != null) {
                            DrmConfig(licenseType, licenseKey, emptyMap(), null)
                        } else {
                            null
                        }
                        // The position counts only kept channels, so skipped VOD lines leave no
                        // gap in numbering; headers is copied because it is cleared just below.
                        channels += channel(extinf, line, source, channels.size + 1, HashMap(headers), drm)
                    }
                    info = null
                    headers.clear()
                    licenseType = null
                    licenseKey = null
                }
            }
        }
        return M3uPlaylist(channels, epgUrls)
    }

    private fun channel(
        extinf: String,
        url: String,
        source: PlaylistSource,
        position: Int,
        headers: Map<String, String>,
        drm: DrmConfig?,
    ): Channel {
        val attrs = attributes(extinf)
        // The display name follows the comma after the last quoted attribute.
        val nameStart = extinf.indexOf(',', extinf.lastIndexOf('"').coerceAtLeast(0))
        val name = extinf.substring(nameStart + 1).trim().ifEmpty { attrs["tvg-name"] ?: url }
        // A missing or blank group becomes "Uncategorized"; its id is scoped by source.
        val group = attrs["group-title"]?.trim()?.takeIf { it.isNotEmpty() } ?: "Uncategorized"
        // Catch-up exists only when the catchup attribute does; unreadable days become 0.
        val catchup = attrs["catchup"]?.let { type ->
            CatchupConfig(type, attrs["catchup-source"], attrs["catchup-days"]?.toIntOrNull() ?: 0)
        }
        return Channel(
            id = "${source.id}|$url",
            sourceId = source.id,
            sourceName = source.name,
            name = name,
            tvgId = attrs["tvg-id"]?.takeIf { it.isNotBlank() },
            tvgName = attrs["tvg-name"]?.takeIf { it.isNotBlank() },
            logo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() },
            groupId = "${source.id}|$group",
            groupTitle = group,
            // Without a channel number the playlist position numbers the channel.
            number = attrs["tvg-chno"]?.toIntOrNull() ?: position,
            url = url,
            headers = headers,
            catchup = catchup,
            drm = drm,
        )
    }

    private fun attributes(line: String): Map<String, String> =
        attribute.findAll(line).associate { it.groupValues[1].lowercase(Locale.ROOT) to it.groupValues[2] }
}

/** Reads XMLTV guides into programmes per guide channel id, each list sorted by start. */
object XmltvParser {
    fun parse(input: InputStream): Map<String, List<EpgItem>> {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        val programmes = HashMap<String, MutableList<EpgItem>>()
        var channel: String? = null
        var start = 0L
        var stop = 0L
        var title: String? = null
        var description: String? = null
        var category: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "programme" -> {
                        // A programme tag starts a new record; title, desc and category count only
                        // while channel is set.
                        channel = parser.getAttributeValue(null, "channel")
                        start = parseTime(parser.getAttributeValue(null, "start"))
                        stop = parseTime(parser.getAttributeValue(null, "stop"))
                        title = null
                        description = null
                        category = null
                    }
                    // The first title, description and category win; guides repeat them per language.
                    "title" -> if (channel != null && title == null) title = parser.nextText()
                    "desc" -> if (channel != null && description == null) description = parser.nextText()
                    "category" -> if (channel != null && category == null) category = parser.nextText()
                }
            } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "programme") {
                val id = channel
                // Programmes with an unreadable start (0) or a stop not after the start are
                // dropped.
                if (id != null && start > 0 && stop > start) {
                    programmes.getOrPut(id) { ArrayList() } += EpgItem(id, title.orEmpty(), description, category, start, stop)
                }
                // Clearing the channel ends the programme, so title tags elsewhere, such as in
                // channel elements, are ignored.
                channel = null
            }
        }
        // Each channel's list is sorted here, since guides need not list programmes in time order.
        return programmes.mapValues { (_, list) -> list.sortedBy { it.startMs } }
    }

    /** "20240101120000 +0100"; a time without an offset is UTC. 0 when unreadable. */
    private fun parseTime(value: String?): Long {
        val text = value?.trim().orEmpty()
        return runCatching {
            // Fourteen digits hold the date and time, so anything longer carries an offset:
            // "20240101120000 +0100" has 20 characters. A null value or a failed parse gives 0.
            if (text.length > 14) {
                SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(text)!!.time
            } else {
                SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(text)!!.time
            }
        }.getOrDefault(0L)
    }
}
