package unnamed;

import android.net.Uri;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.util.Map;

/**
 * Chooses a container extractor by sniffing the input and forwards seek, read and release to it.
 */
public final class ExtractorSampleSource implements StreamExtractor {

    public final ExtractorProvider outputSink;

    public ContainerExtractor extractor;

    public ExtractionInput extractorInput;

    public ExtractorSampleSource(ExtractorProvider provider) {
        this.outputSink = provider;
    }

    public static String extractorName(ContainerExtractor candidate) {
        return candidate.getUnderlyingImplementation().getClass().getSimpleName();
    }

    @Override
    public long getCurrentInputPosition() {
        ExtractionInput input = this.extractorInput;
        if (input != null) {
            return input.getPosition();
        }
        // Returns -1 before init and after release.
        return -1L;
    }

    @Override
    public void seek(long position, long timeUs) {
        // Fails if init has not chosen an extractor yet.
        ContainerExtractor current = (ContainerExtractor) StateChecks.checkNotNull(this.extractor);
        current.seek(position, timeUs);
    }

    @Override
    public void disableSeeking() {
        ContainerExtractor current = this.extractor;
        if (current != null) {
            ContainerExtractor underlying = current.getUnderlyingImplementation();
            // Only underlying extractors that support it disable seeking; for others this is a
            // no-op.
            if (underlying instanceof SeekDisablingExtractor) {
                ((SeekDisablingExtractor) underlying).disableSeeking();
            }
        }
    }

    @Override
    public void init(UpstreamReader reader, Uri uri, Map map, long position, long inputLength, ExtractionOutput output) throws InterruptedIOException, ReadErrors.InputException, ParseErrors.MalformedException, TrackErrors.TrackException, UriListSource, DecodeErrors.DecodeException, InvalidMediaException, CodecErrors.CodecException {
        // A fresh input is made on every init. An extractor kept from an earlier init is reused
        // without sniffing again or calling its init.
        ExtractionInput input = new BufferedExtractionInput(reader, position, inputLength);
        this.extractorInput = input;
        if (this.extractor != null) {
            return;
        }
        ContainerExtractor[] extractors = this.outputSink.createExtractors(uri, map);
        FrozenList.Builder sniffFailures = FrozenList.builderWithExpectedSize(extractors.length);
        // With exactly one extractor, it is used without sniffing.
        if (extractors.length != 1) {
            int length = extractors.length;
            int i = 0;
            // The first extractor that recognises the input is used; the peek position is reset after each attempt.
            while (i < length) {
                ContainerExtractor candidate = extractors[i];
                try {
                    if (candidate.sniff(input)) {
                        this.extractor = candidate;
                        break;
                    }
                    // Details are kept only for candidates that rejected the input, for the error
                    // below.
                    sniffFailures.addAll(candidate.getSniffFailureDetails());
                } catch (EOFException e) {
                    // The input ended while sniffing; the next extractor is tried.
                } finally {
                    // Sniffing may only peek. If no extractor was chosen, the read position must
                    // still equal the start position.
                    StateChecks.checkState(this.extractor != null || input.getPosition() == position);
                    // The peek position is reset so the next candidate, or the chosen extractor,
                    // starts at the beginning.
                    input.resetPeekPosition();
                }
                i++;
            }
            if (this.extractor == null) {
                // The error lists every extractor's simple class name plus the gathered sniff
                // failures. The uri must be non-null here.
                throw new UriListSource("None of the available extractors (" + TextJoiner.on(", ").join(ListTransforms.transform(FrozenList.copyOf(extractors), item -> extractorName((ContainerExtractor) item))) + ") could read the stream.", (Uri) StateChecks.checkNotNull(uri), sniffFailures.build());
            }
        } else {
            this.extractor = extractors[0];
        }
        ContainerExtractor selected = this.extractor;
        // Reached only on the first init after construction or release.
        selected.init(output);
    }

    @Override
    public int read(SeekPosition seekPosition) throws EOFException, InterruptedIOException, ReadErrors.InputException, ParseErrors.MalformedException, SampleReadException, TrackErrors.TrackException, DecodeErrors.DecodeException, InvalidMediaException, CodecErrors.CodecException {
        ContainerExtractor current = (ContainerExtractor) StateChecks.checkNotNull(this.extractor);
        ExtractionInput input = (ExtractionInput) StateChecks.checkNotNull(this.extractorInput);
        return current.read(input, seekPosition);
    }

    @Override
    public void release() {
        ContainerExtractor current = this.extractor;
        if (current != null) {
            current.release();
            // After release the next init sniffs and initialises an extractor again.
            this.extractor = null;
        }
        this.extractorInput = null;
    }
}
