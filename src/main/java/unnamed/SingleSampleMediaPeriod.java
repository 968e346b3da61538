package unnamed;

import android.net.Uri;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.ExternalLoader;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleSampleMediaPeriod implements MediaPeriod {
    public final AtomicReference<Throwable> error;
    public final AtomicBoolean finished;
    /**
     * Handle cancelled by cancelLoad; null leaves cancelLoad with nothing to do.
     */
    public ListenableFuture loadTask;
    /**
     * Streams currently handed out by selectTracks; seekToUs resets each one.
     */
    public final ArrayList<SampleStream> samples;
    public final byte[] data;
    public final TrackGroupArray trackGroups;
    public final Uri uri;

    public SingleSampleMediaPeriod(Uri uri, String mimeType, ExternalLoader dataSource) {
        this.uri = uri;
        Format format = new Format.Builder().setSampleMimeType(mimeType).build();
        this.trackGroups = new TrackGroupArray(new TrackGroup(format));
        // The sample payload is the URI string itself, encoded once here.
        this.data = uri.toString().getBytes(StandardCharsets.UTF_8);
        this.finished = new AtomicBoolean();
        this.error = new AtomicReference<>();
        this.samples = new ArrayList<>();
    }

    @Override
    public boolean continueLoading(LoadingInfo loadingInfo) {
        // Asks for more loading until finished is set.
        return !this.finished.get();
    }

    @Override
    public long getBufferedPositionUs() {
        // Long.MIN_VALUE once finished, 0 before.
        return this.finished.get() ? Long.MIN_VALUE : 0L;
    }

    @Override
    public long getAdjustedSeekPositionUs(long playbackPositionUs, SeekParameters seekParameters) {
        // Seeks are taken as requested, with no snapping.
        return playbackPositionUs;
    }

    @Override
    public boolean isLoading() {
        return !this.finished.get();
    }

    @Override
    public long getNextLoadPositionUs() {
        return this.finished.get() ? Long.MIN_VALUE : 0L;
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
    }

    @Override
    public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, androidx.media3.exoplayer.source.SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
        for (int i = 0; i < selections.length; i++) {
            androidx.media3.exoplayer.source.SampleStream stream = streams[i];
            // A stream is dropped when its slot is deselected or may not be kept.
            if (stream != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
                this.samples.remove(stream);
                streams[i] = null;
            }
            // Any empty slot with a selection gets a new stream and a reset flag; a slot whose
            // stream was just dropped above gets a replacement in the same pass.
            if (streams[i] == null && selections[i] != null) {
                SampleStream sampleStream = new SampleStream();
                this.samples.add(sampleStream);
                streams[i] = sampleStream;
                streamResetFlags[i] = true;
            }
        }
        // The requested position is accepted unchanged.
        return positionUs;
    }

    public void cancelLoad() {
        Future task = this.loadTask;
        if (task != null) {
            // Cancels without interrupting a load that is already running.
            task.cancel(false);
        }
    }

    @Override
    public void maybeThrowPrepareError() {
    }

    @Override
    public long seekToUs(long positionUs) {
        // Streams in state 2 go back to 1, so after a seek the sample is read again without
        // resending the format.
        for (int i = 0; i < this.samples.size(); i++) {
            this.samples.get(i).reset();
        }
        return positionUs;
    }

    @Override
    public long readDiscontinuity() {
        // Returns the sentinel -9223372036854775807L on every call.
        return -9223372036854775807L;
    }

    @Override
    public void prepare(MediaPeriod.Callback callback, long positionUs) {
        callback.onPrepared(this);
        new ExternalLoader.LoadRequest(this.uri);
        throw null;
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return this.trackGroups;
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyFrame) {
    }

    public final class SampleStream implements androidx.media3.exoplayer.source.SampleStream {
        /**
         * 0 before the format is sent, 1 after the format, 2 after the sample.
         */
        public int state = 0;

        @Override
        public void maybeThrowError() {
            try {
                // The IOException goes out through rethrow because this override declares no
                // checked exception; the catch passes any other throwable on unchanged.
                Throwable cause = error.get();
                if (cause != null) {
                    throw new IOException(cause);
                }
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        @Override
        public int skipData(long positionUs) {
            return 0;
        }

        @Override
        public boolean isReady() {
            // A stream is ready only once finished is set.
            return finished.get();
        }

        public void reset() {
            // Only state 2 is rewound; a stream that has not yet sent its format stays at 0.
            if (this.state == 2) {
                this.state = 1;
            }
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int flags) {
            int i = this.state;
            // After the sample, every read sets buffer flag 4 and returns -4.
            if (i == 2) {
                buffer.addFlag(4);
                return -4;
            }
            // The format goes out first, or again whenever flags bit 2 asks for it. Trace for a
            // fresh stream: the first call returns -5 and moves to state 1, calls before finished
            // return -3, the next call after finished writes the data and returns -4 in state 2,
            // and later calls set flag 4.
            if ((flags & 2) != 0 || i == 0) {
                formatHolder.format = trackGroups.get(0).getFormat(0);
                this.state = 1;
                return -5;
            }
            if (!finished.get()) {
                return -3;
            }
            int length = SingleSampleMediaPeriod.this.data.length;
            buffer.addFlag(1);
            buffer.timeUs = 0L;
            // Flags bit 4 skips copying the bytes; the buffer still gets flag 1 and time 0.
            if ((flags & 4) == 0) {
                buffer.ensureSpaceForWrite(length);
                buffer.data.put(SingleSampleMediaPeriod.this.data, 0, length);
            }
            // With flags bit 1 set, the state stays at 1, so the same sample is delivered again on
            // the next read.
            if ((flags & 1) == 0) {
                this.state = 2;
            }
            return -4;
        }

        // Throws a checked exception without declaring it.
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
