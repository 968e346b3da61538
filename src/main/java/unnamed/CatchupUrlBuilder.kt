package unnamed

import androidx.media3.common.MimeTypes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Builds the archive (timeshift) URL of a past programme from a channel's [CatchupConfig]: the
 * Xtream `/timeshift/` path ("xc"), a playlist `catchup-source` template that replaces ("default")
 * or extends ("append") the stream URL, the `utc`/`lutc` query ("shift") or Flussonic's archive
 * paths ("flussonic").
 */
object CatchupUrlBuilder {
    private const val DAY_MS = 86_400_000L

    /** `{utc}`, `${start}`, `{duration:60}`, `{Y}`…: a name in braces, an optional `$` and `:argument`. */
    private val placeholder = Regex("\\$?\\{([A-Za-z]+)(?::([^}]*))?\\}")

    /**
     * True when the channel's archive still holds a programme that started at [startMs]: it has
     * started before [now] and lies within the archive's days.
     */
    fun isAvailable(catchup: CatchupConfig, startMs: Long, now: Long): Boolean {
        if (catchup.type.isBlank() || catchup.days <= 0) return false
        return startMs < now && startMs >= now - catchup.days * DAY_MS
    }

    /**
     * The URL that plays [streamUrl]'s archive from [startMs] to [endMs], or null when the channel's
     * catch-up type gives no way to reach it. [format] is the container of an Xtream archive (null
     * keeps the live stream's own); [sourceTemplate] is a template of the whole playlist, used when
     * the channel names none. Times are filled in UTC.
     */
    fun buildUrl(
        streamUrl: String,
        catchup: CatchupConfig,
        startMs: Long,
        endMs: Long,
        now: Long,
        format: String?,
        sourceTemplate: String?,
    ): String? {
        val template = catchup.source?.takeIf { it.isNotBlank() } ?: sourceTemplate?.takeIf { it.isNotBlank() }
        return when (catchup.type.lowercase(Locale.ROOT)) {
            "xc" -> xtreamUrl(streamUrl, startMs, endMs, format)
            "append" -> template?.let { streamUrl + fill(it, startMs, endMs, now) }
            "shift", "timeshift" -> streamUrl + (if ('?' in streamUrl) "&" else "?") +
                "utc=${startMs / 1000}&lutc=${now / 1000}"
            "flussonic", "flussonic-hls", "flussonic-ts", "fs" -> flussonicUrl(streamUrl, startMs, endMs)
            // "default" and the other playlist types: the template is the whole archive URL.
            else -> template?.let { fill(it, startMs, endMs, now) }
        }
    }

    /** The MIME type the URL's path names (HLS or DASH), or null to let the player tell from the data. */
    fun streamType(url: String): String? {
        val path = url.substringBefore('?').lowercase(Locale.ROOT)
        return when {
            path.endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
            path.endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            else -> null
        }
    }

    /**
     * `<server>/live/<user>/<pass>/<id>.<ext>` (or without `/live`) becomes
     * `<server>/timeshift/<user>/<pass>/<minutes>/<yyyy-MM-dd:HH-mm>/<id>.<ext>`.
     */
    private fun xtreamUrl(streamUrl: String, startMs: Long, endMs: Long, format: String?): String? {
        val query = streamUrl.substringAfter('?', "")
        val path = streamUrl.substringBefore('?')
        val schemeEnd = path.indexOf("://").takeIf { it >= 0 }?.plus(3) ?: return null
        val parts = path.substring(schemeEnd).split('/')
        if (parts.size < 4) return null
        val (user, pass, file) = parts.takeLast(3)
        // The server is what comes before them, without the live streams' "live" folder.
        val serverParts = parts.dropLast(3).let { if (it.size > 1 && it.last() == "live") it.dropLast(1) else it }
        val server = path.substring(0, schemeEnd) + serverParts.joinToString("/")
        val id = file.substringBeforeLast('.')
        val extension = format?.takeIf { it.isNotBlank() } ?: file.substringAfterLast('.', "ts")
        // The archive is asked for in whole minutes, rounded up so the programme's end is included.
        val minutes = ((endMs - startMs + 59_999L) / 60_000L).coerceAtLeast(1L)
        val url = "$server/timeshift/$user/$pass/$minutes/${utc("yyyy-MM-dd:HH-mm", startMs)}/$id.$extension"
        return if (query.isEmpty()) url else "$url?$query"
    }

    /** `…/<channel>/mpegts` → `…/<channel>/timeshift_abs-<utc>.ts`; `…/<name>.m3u8` → `…/<name>-<utc>-<seconds>.m3u8`. */
    private fun flussonicUrl(streamUrl: String, startMs: Long, endMs: Long): String? {
        val query = streamUrl.substringAfter('?', "")
        val path = streamUrl.substringBefore('?')
        val base = path.substringBeforeLast('/')
        val last = path.substringAfterLast('/')
        val start = startMs / 1000
        val url = when {
            last == "mpegts" -> "$base/timeshift_abs-$start.ts"
            last.endsWith(".m3u8") -> "$base/${last.removeSuffix(".m3u8")}-$start-${(endMs - startMs) / 1000}.m3u8"
            else -> return null
        }
        return if (query.isEmpty()) url else "$url?$query"
    }

    /** Fills a `catchup-source` template; an unknown placeholder is left as it stands. */
    private fun fill(template: String, startMs: Long, endMs: Long, now: Long): String {
        val durationS = (endMs - startMs) / 1000
        return placeholder.replace(template) { match ->
            val argument = match.groupValues[2]
            // `{duration:60}` is the duration divided by 60, i.e. in minutes; `{offset:60}` likewise.
            val divisor = argument.toLongOrNull()?.takeIf { it > 0 } ?: 1L
            when (match.groupValues[1].lowercase(Locale.ROOT)) {
                "utc", "start" -> "${startMs / 1000}"
                "utcend", "end" -> "${endMs / 1000}"
                "lutc", "now", "timestamp" -> "${now / 1000}"
                "duration" -> "${durationS / divisor}"
                "offset" -> "${(now - startMs) / 1000 / divisor}"
                else -> when (match.groupValues[1]) {
                    "Y" -> utc("yyyy", startMs)
                    "m" -> utc("MM", startMs)
                    "d" -> utc("dd", startMs)
                    "H" -> utc("HH", startMs)
                    "M" -> utc("mm", startMs)
                    "S" -> utc("ss", startMs)
                    else -> match.value
                }
            }
        }
    }

    private fun utc(pattern: String, timeMs: Long): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(timeMs))
}
