/*
 * Adapts an ExtractorsFactory to the progressive-extractor contract. init wraps the reader in a
 * fresh ExtractorInput and chooses an extractor only when none is held, then attaches it to the
 * output. After that, read, seek and disableSeekingOnMp3Streams act on the chosen extractor, and
 * getCurrentInputPosition reports the input's position. release drops both the extractor and the
 * input, so a later init chooses again.
 */
package unnamed;

import android.net.Uri;
import androidx.media3.common.DataReader;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.source.ProgressiveMediaExtractor;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.mp3.Mp3Extractor;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.EOFException;
import java.io.IOException;
import java.util.Map;

public final class ExtractorSampleSource implements ProgressiveMediaExtractor {

    /**
     * Supplies the candidate extractors for the URI and header map passed to init.
     */
    public final ExtractorsFactory outputSink;

    /**
     * Chosen extractor; null until init selects one, and null again after release.
     */
    public Extractor extractor;

    /**
     * Input from the latest init; it is replaced on every call, even when the extractor is kept.
     */
    public ExtractorInput extractorInput;

    public ExtractorSampleSource(ExtractorsFactory provider) {
        this.outputSink = provider;
    }

    public static String extractorName(Extractor candidate) {
        return candidate.getUnderlyingImplementation().getClass().getSimpleName();
    }

    @Override
    public long getCurrentInputPosition() {
        ExtractorInput input = this.extractorInput;
        if (input != null) {
            return input.getPosition();
        }
        // -1 means no input exists, either before init or after release.
        return -1L;
    }

    @Override
    public void seek(long position, long timeUs) {
        // Fails when called before init has chosen an extractor.
        Extractor current = (Extractor) Assertions.checkNotNull(this.extractor);
        current.seek(position, timeUs);
    }

    @Override
    public void disableSeekingOnMp3Streams() {
        // This does nothing before an extractor is chosen, and it affects only an Mp3Extractor
        // found behind getUnderlyingImplementation.
        Extractor current = this.extractor;
        if (current != null) {
            Extractor underlying = current.getUnderlyingImplementation();
            if (underlying instanceof Mp3Extractor) {
                ((Mp3Extractor) underlying).disableSeeking();
            }
        }
    }

    @Override
    public void init(DataReader reader, Uri uri, Map map, long position, long inputLength, ExtractorOutput output) throws IOException {
        ExtractorInput input = new DefaultExtractorInput(reader, position, inputLength);
        this.extractorInput = input;
        // An extractor kept from an earlier init carries on with the new input without sniffing
        // again.
        if (this.extractor != null) {
            return;
        }
        Extractor[] extractors = this.outputSink.createExtractors(uri, map);
        ImmutableList.Builder sniffFailures = ImmutableList.builderWithExpectedSize(extractors.length);
        // A single candidate is taken without sniffing; with zero candidates the loop never runs
        // and the exception below is thrown.
        if (extractors.length != 1) {
            int length = extractors.length;
            int i = 0;
            // The first extractor that recognises the input is used; the peek position is reset after each attempt.
            while (i < length) {
                Extractor candidate = extractors[i];
                try {
                    if (candidate.sniff(input)) {
                        this.extractor = candidate;
                        break;
                    }
                    // Failure details are kept only for candidates that reject the input normally;
                    // a candidate that ends in EOFException adds none.
                    sniffFailures.addAll(candidate.getSniffFailureDetails());
                } catch (EOFException e) {
                    // The input ended while sniffing; the next extractor is tried.
                } finally {
                    // Sniffing may only peek: a rejecting candidate must leave the read position
                    // where init placed it, or the next candidate would start on shifted data.
                    Assertions.checkState(this.extractor != null || input.getPosition() == position);
                    input.resetPeekPosition();
                }
                i++;
            }
            if (this.extractor == null) {
                // The message lists every candidate by its underlying class name, for example
                // "None of the available extractors (A, B) could read the stream.", and the
                // exception carries the collected sniff failures.
                throw new UriListSource("None of the available extractors (" + Joiner.on(", ").join(Lists.transform(ImmutableList.copyOf(extractors), item -> extractorName((Extractor) item))) + ") could read the stream.", (Uri) Assertions.checkNotNull(uri), sniffFailures.build());
            }
        } else {
            this.extractor = extractors[0];
        }
        Extractor selected = this.extractor;
        // The output is attached only here, so only to an extractor chosen by this init.
        selected.init(output);
    }

    @Override
    public int read(PositionHolder seekPosition) throws IOException {
        Extractor current = (Extractor) Assertions.checkNotNull(this.extractor);
        ExtractorInput input = (ExtractorInput) Assertions.checkNotNull(this.extractorInput);
        // Both checks fail if init has not run or if release has cleared the fields.
        return current.read(input, seekPosition);
    }

    @Override
    public void release() {
        Extractor current = this.extractor;
        if (current != null) {
            // The extractor field is nulled after release so that the next init selects an
            // extractor again.
            current.release();
            this.extractor = null;
        }
        this.extractorInput = null;
    }
}
