package unnamed;

import java.util.Objects;

/**
 * Closed set of three variants, each carrying the addon id and the preview it concerns, so callers
 * can read those two through the interface whichever variant they hold; only Ready adds details
 * and a match, and only Error adds a message.
 */
public interface PreviewState {
    /**
     * Every variant implements this from its own final field, with no null check.
     */
    MetaPreview getPreview();

    String getAddonId();

    /**
     * Holds just the addon id and preview, and equality and hashing cover both fields.
     */
    final class Loading implements PreviewState {
        public final String addonId;
        public final MetaPreview preview;

        public Loading(String addonId, MetaPreview preview) {
            this.addonId = addonId;
            this.preview = preview;
        }

        @Override
        public MetaPreview getPreview() {
            return preview;
        }

        @Override
        public String getAddonId() {
            return addonId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            // A null obj fails instanceof and yields false; since Loading is final, this check
            // matches only Loading itself.
            if (!(obj instanceof Loading)) return false;
            final Loading other = (Loading) obj;
            if (!Objects.equals(addonId, other.addonId)) return false;
            if (!Objects.equals(preview, other.preview)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Dereferences addonId and preview directly, so both must be non-null before hashing,
            // although equals compares them null-tolerantly through Objects.equals.
            return (addonId.hashCode() * 31 + preview.hashCode());
        }

        @Override
        public String toString() {
            return ("Loading(addonId=" + addonId + ", preview=" + preview + ")");
        }
    }

    /**
     * Carries loaded details and an optional match alongside the addon id and preview.
     */
    final class Ready implements PreviewState {
        public final String addonId;
        public final MetaPreview preview;
        public final MetaDetails detail;
        // May be null.
        public final VodItem match;

        public Ready(String addonId, MetaPreview preview, MetaDetails detail, VodItem match) {
            this.addonId = addonId;
            this.preview = preview;
            this.detail = detail;
            this.match = match;
        }

        @Override
        public MetaPreview getPreview() {
            return preview;
        }

        @Override
        public String getAddonId() {
            return addonId;
        }

        public final MetaDetails getDetail() {
            return detail;
        }

        public final VodItem getMatch() {
            return match;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Ready)) return false;
            final Ready other = (Ready) obj;
            if (!Objects.equals(addonId, other.addonId)) return false;
            if (!Objects.equals(preview, other.preview)) return false;
            if (!Objects.equals(detail, other.detail)) return false;
            if (!Objects.equals(match, other.match)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Folds each field in with multiplier 31; for example, hashes addonId 1, preview 2 and
            // detail 3 with a null match give 1*31+2=33, then 33*31+3=1026, then 1026*31+0=31806.
            int result = (addonId.hashCode() * 31 + preview.hashCode());
            result = result * 31 + detail.hashCode();
            // Match is the only field guarded here and hashes to 0 when null, which agrees with
            // equals treating two null matches as equal.
            result = result * 31 + (match == null ? 0 : match.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return ("Ready(addonId=" + addonId + ", preview=" + preview + ", detail=" + detail + ", match=" + match + ")");
        }
    }

    /**
     * Inside this interface the simple name Error refers to this class rather than
     * java.lang.Error, so code within it needs the qualified name for the latter.
     */
    final class Error implements PreviewState {
        public final String addonId;
        public final MetaPreview preview;
        public final String message;

        public Error(String addonId, MetaPreview preview, String message) {
            this.addonId = addonId;
            this.preview = preview;
            this.message = message;
        }

        @Override
        public MetaPreview getPreview() {
            return preview;
        }

        @Override
        public String getAddonId() {
            return addonId;
        }

        public final String getMessage() {
            return message;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Error)) return false;
            final Error other = (Error) obj;
            if (!Objects.equals(addonId, other.addonId)) return false;
            if (!Objects.equals(preview, other.preview)) return false;
            if (!Objects.equals(message, other.message)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same scheme as Ready without the detail and match steps; message is
            // dereferenced, so it must be non-null for hashing.
            int result = (addonId.hashCode() * 31 + preview.hashCode());
            result = result * 31 + message.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return ("Error(addonId=" + addonId + ", preview=" + preview + ", message=" + message + ")");
        }
    }
}
