/*
 * Immutable result pairing an Image with whether it was sampled and the DataSource it came from,
 * with equals, hashCode and toString built over those three fields.
 */
package unnamed;

public final class ImageFetchResult implements FetchResult {
    public final Image image;
    public final boolean isSampled;
    public final DataSource dataSource;

    public ImageFetchResult(Image image, boolean isSampled, DataSource dataSource) {
        this.image = image;
        this.isSampled = isSampled;
        this.dataSource = dataSource;
    }

    public final DataSource getDataSource() {
        return this.dataSource;
    }

    public final Image getImage() {
        return this.image;
    }

    public final boolean isSampled() {
        return this.isSampled;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImageFetchResult)) {
            return false;
        }
        ImageFetchResult imageFetchResult = (ImageFetchResult) obj;
        // The image is compared through Equality.areEqual but dataSource by identity, so equal
        // results share the same dataSource object and therefore the same hashCode.
        if (Equality.areEqual(this.image, imageFetchResult.image)) {
            return this.isSampled == imageFetchResult.isSampled && this.dataSource == imageFetchResult.dataSource;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Dereferences image and dataSource, so hashing needs both to be non-null; the
        // 31-multiplier chain mixes all three fields.
        return (((this.image.hashCode() * 31) + Boolean.hashCode(this.isSampled)) * 31) + this.dataSource.hashCode();
    }

    @Override
    public String toString() {
        return "ImageFetchResult(image=" + this.image + ", isSampled=" + this.isSampled + ", dataSource=" + this.dataSource + ')';
    }
}
