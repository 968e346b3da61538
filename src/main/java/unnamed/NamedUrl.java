package unnamed;

import androidx.media3.extractor.metadata.id3.Id3Frame;

import java.util.Objects;

public final class NamedUrl extends Id3Frame {
    public final String name;
    public final String url;

    public NamedUrl(String id, String name, String url) {
        super(id);
        this.name = name;
        this.url = url;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NamedUrl namedUrl = (NamedUrl) o;
        // The exact class must match, so a subclass instance never equals a NamedUrl; id is
        // dereferenced directly while name and url go through null-aware comparison.
        return this.id.equals(namedUrl.id) && Objects.equals(this.name, namedUrl.name) && Objects.equals(this.url, namedUrl.url);
    }

    public int hashCode() {
        // Seeds with 527 (17*31), adds the id hash, then folds name and url in with multiplier 31,
        // each null contributing 0.
        int hashCode = ((this.id.hashCode() + 527) * 31) + ((this.name == null ? 0 : this.name.hashCode()));
        return (hashCode * 31) + ((this.url == null ? 0 : this.url.hashCode()));
    }

    public String toString() {
        // The name is left out of the text form.
        return this.id + ": url=" + this.url;
    }
}
