/*
 * Extracts a resolution label, audio format, video codec and file size from free text such as a
 * stream's name, title and description. parse joins the non-null, non-blank inputs with spaces,
 * lowercases them with Locale.US and hands the same string to each parser, which is why every
 * regex is written in lowercase. Each parser tries its patterns in a fixed order and returns the
 * label of the first that matches, so more specific names must come before broader ones. The
 * results sit in an immutable value class with field-wise equality.
 */
package unnamed;

import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class TextTraits {
    public static final Companion Companion = new Companion(null);

    /**
     * The shared prefix (^|[^a-z0-9]) makes a token match only at the start of the text or after a
     * non-alphanumeric character, so "haac" is not AAC; with no right boundary, "aac2.0" still
     * matches.
     */
    public static final Regex aacPattern = new Regex("(^|[^a-z0-9])aac");
    public static final Regex atmosPattern = new Regex("(^|[^a-z0-9])atmos");
    /**
     * Unlike most audio patterns this one also needs a right boundary, and its left boundary keeps
     * "eac3" from counting as plain AC-3.
     */
    public static final Regex dolbyDigitalPattern = new Regex("(^|[^a-z0-9])(ac3|ac-3|dolby[\\s._-]?digital)([^a-z0-9]|$)");
    /**
     * No right boundary, so a channel suffix such as "ddp5.1" still matches.
     */
    public static final Regex dolbyDigitalPlusPattern = new Regex("(^|[^a-z0-9])(dd\\+|ddp|eac3|e-ac-3)");
    public static final Regex dtsPattern = new Regex("(^|[^a-z0-9])dts");
    public static final Regex dtsHdPattern = new Regex("(^|[^a-z0-9])dts[\\s._-]?hd");
    /**
     * The optional separator also allows a colon, so "dts:x", "dts-x" and "dtsx" all match.
     */
    public static final Regex dtsXPattern = new Regex("(^|[^a-z0-9])dts[\\s._:-]?x");
    public static final Regex flacPattern = new Regex("(^|[^a-z0-9])flac");
    public static final Regex trueHdPattern = new Regex("(^|[^a-z0-9])true[\\s._-]?hd");
    public static final Regex opusPattern = new Regex("(^|[^a-z0-9])opus");
    public static final Regex mp3Pattern = new Regex("(^|[^a-z0-9])mp3");

    /**
     * Video codec patterns need boundaries on both sides, so "av1" matches in "movie.av1.mkv" but
     * not in "av1x".
     */
    public static final Regex av1Pattern = new Regex("(^|[^a-z0-9])(av1|av01)([^a-z0-9]|$)");
    public static final Regex avcPattern = new Regex("(^|[^a-z0-9])(x264|h[\\s._-]?264|avc)([^a-z0-9]|$)");
    public static final Regex hevcPattern = new Regex("(^|[^a-z0-9])(x265|h[\\s._-]?265|hevc)([^a-z0-9]|$)");

    /**
     * No boundary on either side; group 1 is the number, with an optional fraction after a dot or
     * comma, and group 2 is the unit, e.g. "1,5 gb" gives "1,5" and "gb".
     */
    public static final Regex sizePattern = new Regex("(\\d+(?:[.,]\\d+)?)\\s*(tib|tb|gib|gb|mib|mb)");

    /**
     * Resolution patterns also need boundaries on both sides; the "p" is optional, so "2160" and
     * "2160p" both match, as do "4k" and "uhd".
     */
    public static final Regex pattern2160 =
        new Regex("(^|[^a-z0-9])(2160p?|4k|uhd)([^a-z0-9]|$)");

    public static final Regex pattern1440 =
        new Regex("(^|[^a-z0-9])(1440p?|2k)([^a-z0-9]|$)");

    public static final Regex pattern1080 =
        new Regex("(^|[^a-z0-9])(1080p?|fhd|full[\\s._-]?hd)([^a-z0-9]|$)");

    /**
     * "hd" alone also matches the "hd" in "full hd", which is why parseQuality tries 1080 first.
     */
    public static final Regex pattern720 =
        new Regex("(^|[^a-z0-9])(720p?|hd)([^a-z0-9]|$)");

    public static final Regex pattern576 =
        new Regex("(^|[^a-z0-9])576p?([^a-z0-9]|$)");

    public static final Regex pattern480 =
        new Regex("(^|[^a-z0-9])(480p?|sd)([^a-z0-9]|$)");

    /**
     * Each field is null when the text gives no match for it.
     */
    public final String quality;
    public final String audio;
    public final String codec;
    public final Long sizeBytes;
    /**
     * Decimal gigabytes derived from sizeBytes, not parsed separately.
     */
    public final Double sizeGb;

    // Bits 1, 2, 4, 8 and 16 of the mask select null defaults for the matching arguments.
    public TextTraits(String quality, String audio, String codec, Long sizeBytes, Double sizeGb, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : quality, (mask & 2) != 0 ? null : audio, (mask & 4) != 0 ? null : codec,
                (mask & 8) != 0 ? null : sizeBytes, (mask & 0x10) != 0 ? null : sizeGb);
    }

    public TextTraits(String quality, String audio, String codec, Long sizeBytes, Double sizeGb) {
        this.quality = quality;
        this.audio = audio;
        this.codec = codec;
        this.sizeBytes = sizeBytes;
        this.sizeGb = sizeGb;
    }

    /** The traits that a stream's name, title and description tell. */
    public static TextTraits fromStrings(String name, String title, String description) {
        // Any of the three strings may be null or blank; such inputs are dropped before parsing.
        return Companion.parse(name, title, description);
    }

    public static final Regex getAacPattern() {
        return aacPattern;
    }

    public static final Regex getAtmosPattern() {
        return atmosPattern;
    }

    public static final Regex getDolbyDigitalPattern() {
        return dolbyDigitalPattern;
    }

    public static final Regex getDolbyDigitalPlusPattern() {
        return dolbyDigitalPlusPattern;
    }

    public static final Regex getDtsPattern() {
        return dtsPattern;
    }

    public static final Regex getDtsHdPattern() {
        return dtsHdPattern;
    }

    public static final Regex getDtsXPattern() {
        return dtsXPattern;
    }

    public static final Regex getFlacPattern() {
        return flacPattern;
    }

    public static final Regex getMp3Pattern() {
        return mp3Pattern;
    }

    public static final Regex getOpusPattern() {
        return opusPattern;
    }

    public static final Regex getTrueHdPattern() {
        return trueHdPattern;
    }

    public static final Regex getAv1Pattern() {
        return av1Pattern;
    }

    public static final Regex getAvcPattern() {
        return avcPattern;
    }

    public static final Regex getHevcPattern() {
        return hevcPattern;
    }

    public static final Regex get1080Pattern() {
        return pattern1080;
    }

    public static final Regex get1440Pattern() {
        return pattern1440;
    }

    public static final Regex get2160Pattern() {
        return pattern2160;
    }

    public static final Regex get480Pattern() {
        return pattern480;
    }

    public static final Regex get576Pattern() {
        return pattern576;
    }

    public static final Regex get720Pattern() {
        return pattern720;
    }

    public static final Regex getSizePattern() {
        return sizePattern;
    }

    public final String getAudio() {
        return audio;
    }

    public final String getCodec() {
        return codec;
    }

    public final String getQuality() {
        return quality;
    }

    public final Long getSizeBytes() {
        return sizeBytes;
    }

    /**
     * Compares all five fields with null-safe equality, so two instances with every field null are
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TextTraits)) {
            return false;
        }
        TextTraits traits = (TextTraits) other;
        if (!Intrinsics.areEqual(quality, traits.quality)) {
            return false;
        }
        if (!Intrinsics.areEqual(audio, traits.audio)) {
            return false;
        }
        if (!Intrinsics.areEqual(codec, traits.codec)) {
            return false;
        }
        if (!Intrinsics.areEqual(sizeBytes, traits.sizeBytes)) {
            return false;
        }
        if (!Intrinsics.areEqual(sizeGb, traits.sizeGb)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String quality = this.quality;
        // Combines the fields in declaration order with the usual multiply-by-31 scheme, with a
        // null field contributing 0, so it agrees with equals.
        int result = (quality == null ? 0 : quality.hashCode()) * 31;
        String audio = this.audio;
        result = (result + (audio == null ? 0 : audio.hashCode())) * 31;
        String codec = this.codec;
        result = (result + (codec == null ? 0 : codec.hashCode())) * 31;
        Long sizeBytes = this.sizeBytes;
        result = (result + (sizeBytes == null ? 0 : sizeBytes.hashCode())) * 31;
        Double sizeGb = this.sizeGb;
        return result + (sizeGb != null ? sizeGb.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "TextTraits(quality=" + quality + ", audio=" + audio + ", codec=" + codec + ", sizeBytes=" + sizeBytes
                + ", sizeGb=" + sizeGb + ")";
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        public static boolean isNotBlank(String text) {
            return !StringsKt.isBlank(text);
        }

        /**
         * Accepts any number of inputs and returns a TextTraits whose fields are each null when
         * nothing matched.
         */
        public final TextTraits parse(String... inputs) {

            // Skips null and blank items and joins the rest with single spaces; limit -1 means no
            // truncation, e.g. ("Movie", null, "  ", "1080p x265") becomes "Movie 1080p x265".
            String joined = SequencesKt.joinToString(
                SequencesKt.filter(SequencesKt.filterNotNull(ArraysKt.asSequence(inputs)), item -> isNotBlank((String) item)),
                " ", "", "", -1, "...", null);
            String normalized = joined.toLowerCase(Locale.US);

            // Empty only when every input was null or blank; mask 31 sets all five default bits,
            // so every field is null.
            if (normalized.length() == 0) {
                return new TextTraits(null, null, null, null, null, 31, null);
            }

            Long sizeBytes = parseSizeBytes(normalized);
            String quality = parseQuality(normalized);
            String audio = parseAudio(normalized);
            String codec = parseVideoCodec(normalized);

            // Decimal gigabytes: "1.5 gb" gives 1,500,000,000 bytes and 1.5 here.
            Double sizeGb = sizeBytes != null ? Double.valueOf(sizeBytes.longValue() / 1E09) : null;
            return new TextTraits(quality, audio, codec, sizeBytes, sizeGb);
        }

        /**
         * Order matters: "dts" also matches the start of "dts-hd" and "dtsx", so DTS:X and DTS-HD
         * are tried before plain DTS, and text naming both "truehd" and "atmos" yields "Atmos".
         */
        public final String parseAudio(String text) {
            if (TextTraits.getAtmosPattern().containsMatchIn(text)) {
                return "Atmos";
            }
            if (TextTraits.getTrueHdPattern().containsMatchIn(text)) {
                return "TrueHD";
            }
            if (TextTraits.getDtsXPattern().containsMatchIn(text)) {
                return "DTS:X";
            }
            if (TextTraits.getDtsHdPattern().containsMatchIn(text)) {
                return "DTS-HD";
            }
            if (TextTraits.getDtsPattern().containsMatchIn(text)) {
                return "DTS";
            }
            if (TextTraits.getDolbyDigitalPlusPattern().containsMatchIn(text)) {
                return "DD+";
            }
            if (TextTraits.getDolbyDigitalPattern().containsMatchIn(text)) {
                return "DD";
            }
            if (TextTraits.getFlacPattern().containsMatchIn(text)) {
                return "FLAC";
            }
            if (TextTraits.getAacPattern().containsMatchIn(text)) {
                return "AAC";
            }
            if (TextTraits.getOpusPattern().containsMatchIn(text)) {
                return "Opus";
            }
            if (TextTraits.getMp3Pattern().containsMatchIn(text)) {
                return "MP3";
            }
            return null;
        }

        /**
         * AV1 beats HEVC, which beats AVC, so text naming both "x264" and "hevc" yields "x265";
         * HEVC is labelled "x265" and AVC "x264" whichever spelling matched.
         */
        public final String parseVideoCodec(String text) {
            if (TextTraits.getAv1Pattern().containsMatchIn(text)) {
                return "AV1";
            }
            if (TextTraits.getHevcPattern().containsMatchIn(text)) {
                return "x265";
            }
            if (TextTraits.getAvcPattern().containsMatchIn(text)) {
                return "x264";
            }
            return null;
        }

        /**
         * Tried from highest to lowest, so "full hd", which pattern720 would also match through
         * "hd", becomes "1080p", and text listing several resolutions yields the highest.
         */
        public final String parseQuality(String text) {
            if (TextTraits.get2160Pattern().containsMatchIn(text)) {
                return "2160p";
            }
            if (TextTraits.get1440Pattern().containsMatchIn(text)) {
                return "1440p";
            }
            if (TextTraits.get1080Pattern().containsMatchIn(text)) {
                return "1080p";
            }
            if (TextTraits.get720Pattern().containsMatchIn(text)) {
                return "720p";
            }
            if (TextTraits.get576Pattern().containsMatchIn(text)) {
                return "576p";
            }
            if (TextTraits.get480Pattern().containsMatchIn(text)) {
                return "480p";
            }
            return null;
        }

        public final Long parseSizeBytes(String text) {

            // find from index 0 gives only the first size in the text; any later size is ignored.
            MatchResult match = TextTraits.getSizePattern().find(text, 0);
            if (match == null) {
                return null;
            }

            // A comma is read as the decimal point, so "1,5" becomes 1.5; text that still fails to
            // parse gives null.
            Double number = StringsKt.toDoubleOrNull(
                StringsKt.replace((String) match.getGroupValues().get(1), ',', '.', false));
            if (number == null) {
                return null;
            }

            // The regex allows no sign, so this only rejects zero values such as "0 gb".
            if (number <= 0.0) {
                return null;
            }

            String unit = (String) match.getGroupValues().get(2);

            double multiplier;
            // Binary and decimal units share decimal multipliers, so "2 gib" gives 2,000,000,000
            // bytes; the regex allows only these six units, so default is reached only for "mb"
            // and "mib".
            switch (unit) {
                case "tib":
                case "tb":
                    multiplier = 1E12;
                    break;
                case "gib":
                case "gb":
                    multiplier = 1E09;
                    break;
                case "mib":
                case "mb":
                default:
                    multiplier = 1E06;
                    break;
            }

            // The cast drops any fraction: "1.2345 mb" gives 1,234,500 bytes.
            return (long) (number * multiplier);
        }
    }
}
