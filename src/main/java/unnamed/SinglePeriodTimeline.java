package unnamed;

import android.net.Uri;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Assertions;

public final class SinglePeriodTimeline extends Timeline {
    public final long elapsedRealtimeEpochOffsetMs;
    public final boolean isDynamic;
    public final MediaItem.LiveConfiguration liveConfiguration;
    public final Object manifest;
    public final MediaItem mediaItem;
    public final long periodDurationUs;
    public final long positionInFirstPeriodUs;
    public final long presentationStartTimeMs;
    public final boolean isPlaceholder;
    public final boolean isSeekable;
    public final long windowDefaultPositionUs;
    public final long windowDurationUs;
    public final long windowStartTimeMs;
    /**
     * One identity object shared by all instances; getIndexOfPeriod matches only this object.
     */
    public static final Object PERIOD_UID = new Object();
    public static final MediaItem MEDIA_ITEM = new MediaItem.Builder().setMediaId("SinglePeriodTimeline").setUri(Uri.EMPTY).build();

    public SinglePeriodTimeline(long durationUs, boolean isSeekable, boolean isDynamic, boolean useLiveConfiguration, Object manifest, MediaItem mediaItem) {
        // Period and window both get durationUs, and the position in the first period and default
        // position are 0.
        this(durationUs, durationUs, 0L, 0L, isSeekable, isDynamic, useLiveConfiguration, manifest, mediaItem);
    }

    public SinglePeriodTimeline(long presentationStartTimeMs, long windowStartTimeMs, long elapsedRealtimeEpochOffsetMs, long periodDurationUs, long windowDurationUs, long positionInFirstPeriodUs, long windowDefaultPositionUs, boolean isSeekable, boolean isDynamic, boolean isPlaceholder, Object manifest, MediaItem mediaItem, MediaItem.LiveConfiguration liveConfiguration) {
        this.presentationStartTimeMs = presentationStartTimeMs;
        this.windowStartTimeMs = windowStartTimeMs;
        this.elapsedRealtimeEpochOffsetMs = elapsedRealtimeEpochOffsetMs;
        this.periodDurationUs = periodDurationUs;
        this.windowDurationUs = windowDurationUs;
        this.positionInFirstPeriodUs = positionInFirstPeriodUs;
        this.windowDefaultPositionUs = windowDefaultPositionUs;
        this.isSeekable = isSeekable;
        this.isDynamic = isDynamic;
        this.isPlaceholder = isPlaceholder;
        this.manifest = manifest;
        // Throws when mediaItem is null.
        this.mediaItem = (MediaItem) Assertions.checkNotNull(mediaItem);
        this.liveConfiguration = liveConfiguration;
    }

    public SinglePeriodTimeline(long periodDurationUs, long windowDurationUs, long positionInFirstPeriodUs, long windowDefaultPositionUs, boolean isSeekable, boolean isDynamic, boolean useLiveConfiguration, Object manifest, MediaItem mediaItem) {
        // The three time fields get the sentinel; isPlaceholder is false, and the live
        // configuration is the item's own when useLiveConfiguration is true, null otherwise.
        this(-9223372036854775807L, -9223372036854775807L, -9223372036854775807L, periodDurationUs, windowDurationUs, positionInFirstPeriodUs, windowDefaultPositionUs, isSeekable, isDynamic, false, manifest, mediaItem, useLiveConfiguration ? mediaItem.liveConfiguration : null);
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        // Returns 0 for the shared PERIOD_UID and -1 for any other uid.
        return PERIOD_UID.equals(uid) ? 0 : -1;
    }

    @Override
    public Timeline.Period getPeriod(int periodIndex, Timeline.Period period, boolean setIds) {
        // checkIndex throws for any index other than 0.
        Assertions.checkIndex(periodIndex, 0, 1);
        // The period starts at minus positionInFirstPeriodUs relative to the window, so window
        // time 0 falls that far into the period; ids are filled only when setIds is true.
        return period.set(null, setIds ? PERIOD_UID : null, 0, this.periodDurationUs, -this.positionInFirstPeriodUs);
    }

    @Override
    public int getPeriodCount() {
        return 1;
    }

    @Override
    public Object getUidOfPeriod(int periodIndex) {
        Assertions.checkIndex(periodIndex, 0, 1);
        return PERIOD_UID;
    }

    @Override
    public Timeline.Window getWindow(int windowIndex, Timeline.Window window, long defaultPositionProjectionUs) {
        Assertions.checkIndex(windowIndex, 0, 1);
        long windowDefaultPositionUs = this.windowDefaultPositionUs;
        // Projection applies only to dynamic, non-placeholder windows with a non-zero projection.
        // Example: window 10000000 us, default 8000000, projection 1000000 gives 9000000;
        // projection 3000000 gives 11000000, which passes the window end and becomes the sentinel.
        if (this.isDynamic && !this.isPlaceholder && defaultPositionProjectionUs != 0) {
            long durationUs = this.windowDurationUs;
            if (durationUs != -9223372036854775807L) {
                windowDefaultPositionUs += defaultPositionProjectionUs;
                if (windowDefaultPositionUs > durationUs) {
                    windowDefaultPositionUs = -9223372036854775807L;
                }
            } else {
                // A window duration equal to the sentinel leaves no end to check against, so the
                // default position becomes the sentinel.
                windowDefaultPositionUs = -9223372036854775807L;
            }
        }
        // First and last period index are both 0: the window covers the single period.
        return window.set(Timeline.Window.SINGLE_WINDOW_UID, this.mediaItem, this.manifest, this.presentationStartTimeMs, this.windowStartTimeMs, this.elapsedRealtimeEpochOffsetMs, this.isSeekable, this.isDynamic, this.liveConfiguration, windowDefaultPositionUs, this.windowDurationUs, 0, 0, this.positionInFirstPeriodUs);
    }

    @Override
    public int getWindowCount() {
        return 1;
    }
}
