/*
 * Derives display labels from free-text media descriptions. Each label method joins its strings
 * with joinLowercase and tests the fixed patterns against the result. Every pattern needs the
 * start of the text or a non-alphanumeric character before its token, so "hd" inside "fhd" does
 * not count. getAudioCodec and getResolution return the first match in a fixed priority order,
 * while getHdrFormats collects every match. Separate helpers format a millisecond duration, pick a
 * provider label from a source id, and compare language tags after normalizing them.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class MediaTagParser {
    public static final Regex RESOLUTION_4K = new Regex("(^|[^a-z0-9])(2160p?|4k|uhd)");
    public static final Regex RESOLUTION_1440P = new Regex("(^|[^a-z0-9])(1440p?|2k)([^a-z0-9]|$)");
    public static final Regex RESOLUTION_1080P = new Regex("(^|[^a-z0-9])(1080p?|fhd|full[\\s._-]?hd)([^a-z0-9]|$)");
    public static final Regex RESOLUTION_720P = new Regex("(^|[^a-z0-9])(720p?|hd)([^a-z0-9]|$)");
    public static final Regex RESOLUTION_576P = new Regex("(^|[^a-z0-9])576p?([^a-z0-9]|$)");
    public static final Regex RESOLUTION_480P = new Regex("(^|[^a-z0-9])(480p?|sd)([^a-z0-9]|$)");
    /**
     * Most audio patterns check only the leading boundary, so the token may be followed by
     * anything, as "aac" is in "aac2.0".
     */
    public static final Regex ATMOS = new Regex("(^|[^a-z0-9])atmos");
    public static final Regex TRUE_HD = new Regex("(^|[^a-z0-9])true[\\s._-]?hd");
    public static final Regex DTS_X = new Regex("(^|[^a-z0-9])dts[\\s._-]?x");
    public static final Regex DTS_HD = new Regex("(^|[^a-z0-9])dts[\\s._-]?hd");
    public static final Regex DTS = new Regex("(^|[^a-z0-9])dts");
    public static final Regex DD_PLUS = new Regex("(^|[^a-z0-9])(dd\\+|ddp|eac3|e-ac-3|dolby[\\s._-]?digital[\\s._-]?plus)");
    /**
     * DD also needs a trailing boundary, so "ddp" does not match it.
     */
    public static final Regex DD = new Regex("(^|[^a-z0-9])(ac3|ac-3|dd|dolby[\\s._-]?digital)([^a-z0-9]|$)");
    public static final Regex FLAC = new Regex("(^|[^a-z0-9])flac");
    public static final Regex AAC = new Regex("(^|[^a-z0-9])aac");
    public static final Regex OPUS = new Regex("(^|[^a-z0-9])opus");
    public static final Regex MP3 = new Regex("(^|[^a-z0-9])mp3");
    public static final Regex HDR10_PLUS = new Regex("(^|[^a-z0-9])hdr10\\+");
    public static final Regex DOLBY_VISION = new Regex("(^|[^a-z0-9])(dv|dolby[\\s._-]?vision|dovi)([^a-z0-9]|$)");
    /**
     * The trailing class excludes '+', so "hdr10+" on its own gives HDR10+ without HDR.
     */
    public static final Regex HDR = new Regex("(^|[^a-z0-9])(hdr|hdr10)([^a-z0-9+]|$)");
    public static final Regex REMUX = new Regex("(^|[^a-z0-9])remux");
    public static final Regex HEVC = new Regex("(^|[^a-z0-9])(hevc|h[\\s._-]?265|x265)");
    public static final Regex TEN_BIT = new Regex("(^|[^a-z0-9])10[\\s._-]?bit");

    /**
     * Blank means empty or whitespace only; joinLowercase drops such values.
     */
    public static boolean isNotBlank(String str) {
        return !StringsKt.isBlank(str);
    }

    public static final String getProviderLabel(VodItem itemRequest) {
        // The "addon:" prefix is checked ignoring case; those items get null, and all others get
        // "IPTV".
        return StringsKt.startsWith(itemRequest.getSourceId(), "addon:", true) ? null : "IPTV";
    }

    public static final String formatDuration(long millis) {
        // Zero and negative durations both render as 00:00.
        if (millis <= 0) {
            return "00:00";
        }
        // Integer division drops partial seconds, so 999 ms also gives 00:00.
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        // Hours appear only when nonzero and are not padded: 3,725,000 ms is 3725 s, which gives
        // 1:02:05, while 65,000 ms gives 01:05.
        if (hours > 0) {
            String format = String.format(Locale.US, "%d:%02d:%02d", Arrays.copyOf(new Object[]{Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds)}, 3));
            return format;
        }
        String format2 = String.format(Locale.US, "%02d:%02d", Arrays.copyOf(new Object[]{Long.valueOf(minutes), Long.valueOf(seconds)}, 2));
        return format2;
    }

    public static final String getAudioCodec(String... strArr) {
        String strJoinLowercase = joinLowercase((String[]) Arrays.copyOf(strArr, strArr.length));
        // Null values, blank values or no arguments at all join to an empty string, which gives
        // null.
        if (strJoinLowercase.length() == 0) {
            return null;
        }
        // The order of the checks sets priority: "truehd atmos" returns Atmos, and "dts-hd ma"
        // stops at DTS-HD before the plain DTS check is reached.
        if (ATMOS.containsMatchIn(strJoinLowercase)) {
            return "Atmos";
        }
        if (TRUE_HD.containsMatchIn(strJoinLowercase)) {
            return "TrueHD";
        }
        if (DTS_X.containsMatchIn(strJoinLowercase)) {
            return "DTS:X";
        }
        if (DTS_HD.containsMatchIn(strJoinLowercase)) {
            return "DTS-HD";
        }
        if (DTS.containsMatchIn(strJoinLowercase)) {
            return "DTS";
        }
        if (DD_PLUS.containsMatchIn(strJoinLowercase)) {
            return "DD+";
        }
        if (DD.containsMatchIn(strJoinLowercase)) {
            return "DD";
        }
        if (FLAC.containsMatchIn(strJoinLowercase)) {
            return "FLAC";
        }
        if (AAC.containsMatchIn(strJoinLowercase)) {
            return "AAC";
        }
        if (OPUS.containsMatchIn(strJoinLowercase)) {
            return "Opus";
        }
        if (MP3.containsMatchIn(strJoinLowercase)) {
            return "MP3";
        }
        return null;
    }

    // Joins the non-null, non-blank values with spaces and lowercases the result.
    public static final String joinLowercase(String... strArr) {
        // A limit of -1 keeps every value, and the US locale keeps lowercasing independent of the
        // device locale; for example ("Atmos", null, " ", "DTS") gives "atmos dts".
        String joined = SequencesKt.joinToString(SequencesKt.filter(SequencesKt.filterNotNull(ArraysKt.asSequence(strArr)), value -> isNotBlank((String) value)), " ", "", "", -1, "...", null);
        Locale locale = Locale.US;
        String lowerCase = joined.toLowerCase(locale);
        return lowerCase;
    }

    public static final String getResolution(String... strArr) {
        String strJoinLowercase = joinLowercase((String[]) Arrays.copyOf(strArr, strArr.length));
        if (strJoinLowercase.length() == 0) {
            return null;
        }
        // Checks run from the highest resolution to the lowest, so "movie.1080p.web" fails 4K and
        // 1440p and returns 1080p, and text that names two resolutions gets the higher one.
        if (RESOLUTION_4K.containsMatchIn(strJoinLowercase)) {
            return "4K";
        }
        if (RESOLUTION_1440P.containsMatchIn(strJoinLowercase)) {
            return "1440p";
        }
        if (RESOLUTION_1080P.containsMatchIn(strJoinLowercase)) {
            return "1080p";
        }
        if (RESOLUTION_720P.containsMatchIn(strJoinLowercase)) {
            return "720p";
        }
        if (RESOLUTION_576P.containsMatchIn(strJoinLowercase)) {
            return "576p";
        }
        if (RESOLUTION_480P.containsMatchIn(strJoinLowercase)) {
            return "480p";
        }
        return null;
    }

    public static final boolean languageMatches(String str, String str2) {
        String strNormalizeLanguage = normalizeLanguage(str);
        String strNormalizeLanguage2 = normalizeLanguage(str2);
        // An empty or "und" tag never matches anything, not even itself.
        if (strNormalizeLanguage.length() == 0 || strNormalizeLanguage2.length() == 0 || Intrinsics.areEqual(strNormalizeLanguage, "und") || Intrinsics.areEqual(strNormalizeLanguage2, "und")) {
            return false;
        }
        // Prefix matching lets "en-US", normalized to "en", match "eng", because "eng" starts with
        // "en".
        return Intrinsics.areEqual(strNormalizeLanguage, strNormalizeLanguage2) || StringsKt.startsWith(strNormalizeLanguage, strNormalizeLanguage2, false) || StringsKt.startsWith(strNormalizeLanguage2, strNormalizeLanguage, false);
    }

    // Trims and lowercases a language tag and keeps only the part before any '-' or '_'.
    public static final String normalizeLanguage(String str) {
        if (str == null) {
            return "";
        }
        String string = StringsKt.trim((CharSequence) str).toString();
        if (string == null) {
            return "";
        }
        Locale locale = Locale.US;
        String lowerCase = string.toLowerCase(locale);
        if (lowerCase == null) {
            return "";
        }
        // For example, " pt-BR " becomes "pt" here, and a tag such as "en_GB" is cut to "en" at
        // the next step.
        String beforeDash = StringsKt.substringBefore(lowerCase, '-', lowerCase);
        if (beforeDash == null) {
            return "";
        }
        String beforeUnderscore = StringsKt.substringBefore(beforeDash, '_', beforeDash);
        return beforeUnderscore == null ? "" : beforeUnderscore;
    }

    public static final List<String> getHdrFormats(String... strArr) {
        String strJoinLowercase = joinLowercase((String[]) Arrays.copyOf(strArr, strArr.length));
        if (strJoinLowercase.length() == 0) {
            // Empty input returns an empty list, never null.
            return CollectionsKt.emptyList();
        }
        // The tags are independent and are added in this fixed order, so "hdr10+ dv x265 10bit"
        // gives [HDR10+, DV, HEVC, 10-bit].
        List tags = CollectionsKt.createListBuilder();
        if (HDR10_PLUS.containsMatchIn(strJoinLowercase)) {
            tags.add("HDR10+");
        }
        if (DOLBY_VISION.containsMatchIn(strJoinLowercase)) {
            tags.add("DV");
        }
        if (HDR.containsMatchIn(strJoinLowercase)) {
            tags.add("HDR");
        }
        if (REMUX.containsMatchIn(strJoinLowercase)) {
            tags.add("REMUX");
        }
        if (HEVC.containsMatchIn(strJoinLowercase)) {
            tags.add("HEVC");
        }
        if (TEN_BIT.containsMatchIn(strJoinLowercase)) {
            tags.add("10-bit");
        }
        return CollectionsKt.build(tags);
    }
}
