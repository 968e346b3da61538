package unnamed;

import androidx.media3.common.Metadata;
import com.google.common.primitives.Floats;

public final class SmtaMetadata implements Metadata.Entry {
    public final float captureFrameRate;
    public final int svcTemporalLayerCount;

    public SmtaMetadata(float captureFrameRate, int svcTemporalLayerCount) {
        this.captureFrameRate = captureFrameRate;
        this.svcTemporalLayerCount = svcTemporalLayerCount;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class must match, so subclass instances never compare equal.
        if (obj == null || SmtaMetadata.class != obj.getClass()) {
            return false;
        }
        SmtaMetadata smtaMetadata = (SmtaMetadata) obj;
        // The rate is compared with float ==, not bit patterns.
        return this.captureFrameRate == smtaMetadata.captureFrameRate && this.svcTemporalLayerCount == smtaMetadata.svcTemporalLayerCount;
    }

    public int hashCode() {
        // Seed 527 (17*31) plus the rate's hash, multiplied by 31, plus the layer count; for
        // example, layer count 2 adds 2 to the final value.
        return ((527 + Floats.hashCode(this.captureFrameRate)) * 31) + this.svcTemporalLayerCount;
    }

    public String toString() {
        return "smta: captureFrameRate=" + this.captureFrameRate + ", svcTemporalLayerCount=" + this.svcTemporalLayerCount;
    }
}
