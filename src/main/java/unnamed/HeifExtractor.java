/*
 * Recognizes input by two peeked 4-byte values, then hands output setup, seeking and all reads to
 * a SingleSampleExtractor set to MIME type image/heif. sniff only peeks, so it does not consume
 * input.
 */
package unnamed;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;

import java.io.IOException;

public final class HeifExtractor implements Extractor {

    private final ParsableByteArray scratch = new ParsableByteArray(4);
    private final SingleSampleExtractor delegate = new SingleSampleExtractor(-1, -1, "image/heif");

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        // Skips the first four bytes, so the two checks below compare bytes 4–7 and then 8–11 as
        // big-endian unsigned values; the second peek happens only if the first one matches.
        input.advancePeekPosition(/* length= */ 4);
        return matchesBoxType(input, 1718909296) && matchesBoxType(input, 1751476579);
    }

    @Override
    public void init(ExtractorOutput output) {
        delegate.init(output);
    }

    @Override
    public void seek(long position, long timeUs) {
        delegate.seek(position, timeUs);
    }

    @Override
    public int read(ExtractorInput input,  PositionHolder seekPosition) throws IOException {
        return delegate.read(input, seekPosition);
    }

    @Override
    public void release() {}

    /**
     * Reusing scratch relies on reset(4) before each read, so readUnsignedInt() sees only these 4 bytes.
     */
    private boolean matchesBoxType(ExtractorInput input, int boxType) throws IOException {
        scratch.reset(/* limit= */ 4);
        input.peekFully(scratch.getData(), /* offset= */ 0, /* length= */ 4);
        return scratch.readUnsignedInt() == boxType;
    }
}
