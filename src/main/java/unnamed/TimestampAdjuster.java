/*
 * Shifts sample timestamps onto an output timeline by adding one offset, which the first sample
 * adjusted after reset fixes. The reset value picks the mode: Long.MAX_VALUE adds nothing,
 * Long.MAX_VALUE - 1 takes the first output time from a per-thread value stored by
 * waitUntilInitialized, and any other value is the wanted first output time. adjustTsTimestamp and
 * adjustReverseTimestamp first undo 33-bit wrap-around of 90 kHz ticks against the last input,
 * then convert to microseconds and call adjustSampleTimestamp. The state-touching instance methods
 * are synchronized, and the first adjustment's notifyAll wakes threads waiting in
 * waitUntilInitialized.
 */
package unnamed;

import android.os.SystemClock;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

import java.util.concurrent.TimeoutException;

public final class TimestampAdjuster {
    /**
     * Holds the value given to reset, not a per-sample value; adjusting never changes it.
     */
    public long lastSampleTimestamp;
    public final ThreadLocal<Long> threadTimestamp = new ThreadLocal<>();
    /**
     * Long.MIN_VALUE + 1 marks the offset as not yet fixed.
     */
    public long timestampOffset;
    public long lastUnadjustedTimestamp;

    public TimestampAdjuster(long firstSampleTimestampUs) {
        reset(firstSampleTimestampUs);
    }

    public static long ptsToUs(long ptsUs) {
        return Util.scaleLargeTimestamp(ptsUs, 1000000L, 90000L);
    }

    public static long usToPts(long timeUs) {
        return Util.scaleLargeTimestamp(timeUs, 90000L, 1000000L);
    }

    public static long usToWrappedPts(long timeUs) {
        return usToPts(timeUs) % 8589934592L;
    }

    public synchronized long adjustSampleTimestamp(long timeUs) {
        if (timeUs == -9223372036854775807L) {
            return -9223372036854775807L;
        } else {
            // Example: with a reset value of 0 and a first input of 5000000, the offset becomes
            // -5000000, so that input returns 0 and a later input of 6000000 returns 1000000.
            if (!isInitialized()) {
                long firstTimestamp = this.lastSampleTimestamp;
                // checkNotNull throws if this thread never stored a value through
                // waitUntilInitialized with canInitialize true.
                if (firstTimestamp == 9223372036854775806L) {
                    firstTimestamp = ((Long) Assertions.checkNotNull(this.threadTimestamp.get())).longValue();
                }
                this.timestampOffset = firstTimestamp - timeUs;
                notifyAll();
            }
            this.lastUnadjustedTimestamp = timeUs;
            return timeUs + this.timestampOffset;
        }
    }

    public synchronized long adjustTsTimestamp(long pts) {
        if (pts == -9223372036854775807L) {
            return -9223372036854775807L;
        } else {
            if (this.lastUnadjustedTimestamp != -9223372036854775807L) {
                // Pick the wrap-around candidate closest to the last timestamp.
                long lastUnadjustedPts = usToPts(this.lastUnadjustedTimestamp);
                // Adding 2^32 rounds to the nearest multiple of 2^33. Example: a last value of
                // 2^33 + 100 ticks gives wrapCount 1; input 200 then maps to 2^33 + 200, while
                // input 2^33 - 50 stays as it is, being only 150 ticks back. On a tie the strict
                // comparison picks nextCandidate.
                long wrapCount = (lastUnadjustedPts + 4294967296L) / 8589934592L;
                long previousCandidate = (wrapCount - 1) * 8589934592L + pts;
                long nextCandidate = pts + (wrapCount * 8589934592L);
                pts = Math.abs(previousCandidate - lastUnadjustedPts) < Math.abs(nextCandidate - lastUnadjustedPts) ? previousCandidate : nextCandidate;
            }
            return adjustSampleTimestamp(ptsToUs(pts));
        }
    }

    public synchronized long adjustReverseTimestamp(long reversePts) {
        if (reversePts == -9223372036854775807L) {
            return -9223372036854775807L;
        } else {
            if (this.lastUnadjustedTimestamp != -9223372036854775807L) {
                // Pick the first candidate that is not earlier than the last timestamp.
                long lastPts = usToPts(this.lastUnadjustedTimestamp);
                // Example: lastPts of 2^33 + 100 gives cycles 1; input 50 maps to 2 * 2^33 + 50,
                // and input 150 maps to 2^33 + 150.
                long cycles = lastPts / 8589934592L;
                long candidate = cycles * 8589934592L + reversePts;
                long candidateNext = reversePts + (cycles + 1) * 8589934592L;
                reversePts = candidate >= lastPts ? candidate : candidateNext;
            }
            return adjustSampleTimestamp(ptsToUs(reversePts));
        }
    }

    public synchronized long getFirstSampleTimestampUs() {
        return (this.lastSampleTimestamp == Long.MAX_VALUE || this.lastSampleTimestamp == 9223372036854775806L) ? -9223372036854775807L : this.lastSampleTimestamp;
    }

    public synchronized long getLastAdjustedTimestampUs() {
        return this.lastUnadjustedTimestamp != -9223372036854775807L ? this.lastUnadjustedTimestamp + this.timestampOffset : getFirstSampleTimestampUs();
    }

    public synchronized long getTimestampOffsetUs() {
        return this.timestampOffset;
    }

    public synchronized boolean isInitialized() {
        // After a Long.MAX_VALUE reset the offset is 0, so the adjuster counts as initialized at
        // once.
        return this.timestampOffset != -9223372036854775807L;
    }

    public synchronized void reset(long firstSampleTimestampUs) {
        this.lastSampleTimestamp = firstSampleTimestampUs;
        this.timestampOffset = firstSampleTimestampUs == Long.MAX_VALUE ? 0L : -9223372036854775807L;
        this.lastUnadjustedTimestamp = -9223372036854775807L;
    }

    public synchronized void waitUntilInitialized(boolean canInitialize, long timestampUs, long timeoutMs) throws InterruptedException, TimeoutException {
        Assertions.checkState(this.lastSampleTimestamp == 9223372036854775806L);
        if (isInitialized()) {
            return;
        }
        // The thread allowed to initialize does not block; its next adjustSampleTimestamp uses the
        // stored value to fix the offset.
        if (canInitialize) {
            this.threadTimestamp.set(timestampUs);
            return;
        }
        long elapsedMs = 0;
        long delta = timeoutMs;
        while (!isInitialized()) {
            // A timeout of 0 waits without limit; a negative timeout fails the checkState below.
            if (timeoutMs == 0) {
                wait();
            } else {
                Assertions.checkState(delta > 0);
                long now = SystemClock.elapsedRealtime();
                wait(delta);
                // Example: a 100 ms timeout and a wake-up after 40 ms leave a delta of 60; if the
                // adjuster is still uninitialized once 100 ms have passed, TimeoutException is
                // thrown.
                elapsedMs += SystemClock.elapsedRealtime() - now;
                if (elapsedMs >= timeoutMs && !isInitialized()) {
                    throw new TimeoutException("TimestampAdjuster failed to initialize in " + timeoutMs + " milliseconds");
                }
                delta = timeoutMs - elapsedMs;
            }
        }
    }
}
