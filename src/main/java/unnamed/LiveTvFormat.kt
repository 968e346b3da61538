package unnamed

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Plain declarations moved from the hand-lowered LiveTvComponents.kt, which stays out of the build.

/** Per-thread cache of date formats, keyed by pattern and locale. */
val dateFormatCache: ThreadLocal<HashMap<String, SimpleDateFormat>> =
    ThreadLocal.withInitial { newDateFormatCache() }

/**
 * Each thread keeps its own map because a SimpleDateFormat instance keeps mutable state while
 * formatting.
 */
fun cachedDateFormat(pattern: String, locale: Locale = Locale.getDefault()): SimpleDateFormat {
    val cache: MutableMap<String, SimpleDateFormat> = dateFormatCache.get()
    // Keyed by the full locale tag, e.g. "HH:mm|en-US". Locales that share a language but differ in
    // country or script each get their own format.
    val cacheKey = pattern + "|" + locale.toLanguageTag()
    var format = cache[cacheKey]
    if (format == null) {
        format = SimpleDateFormat(pattern, locale)
        cache[cacheKey] = format
    }
    format.timeZone = TimeZone.getDefault()
    return format
}

fun formatClock(time: Long, use24Hour: Boolean): String {
    return cachedDateFormat(if (use24Hour) "HH:mm" else "h:mm a").format(Date(time))
}

/** Prefixes the weekday when [time] falls on another day than [now]. */
fun formatTimeWithDay(time: Long, now: Long, use24Hour: Boolean): String {
    val locale = Locale.US
    // Locale.US keeps the digits of the day key fixed, so the two dates compare the same way in
    // every locale. The default time zone decides where a day starts.
    val dayFormat: DateFormat = cachedDateFormat("yyyyMMdd", locale)
    // Same calendar day gives "" + clock, e.g. "21:30". Another day gives the weekday first, e.g.
    // "Tue 21:30".
    return (if (dayFormat.format(Date(time)) == dayFormat.format(Date(now))) ""
    else cachedDateFormat("EEE ").format(Date(time))) + formatClock(time, use24Hour)
}

fun newDateFormatCache(): HashMap<String, SimpleDateFormat> {
    return HashMap()
}

fun formatTimeLeft(end: Long, now: Long): String {
    // Whole minutes, truncated toward zero. 59999 ms left counts as 0 minutes.
    var minutes = ((end - now) / 60000L).coerceAtLeast(0L)
    val builder = StringBuilder()
    // 90 minutes gives "1h 30m left", 45 minutes gives "45m left" and 120 gives "2h 0m left".
    if (minutes >= 60L) {
        builder.append(minutes / 60L).append("h ")
        minutes %= 60L
    }
    return builder.append(minutes).append("m left").toString()
}
