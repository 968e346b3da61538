/*
 * Wraps one child MediaSource as a CompositeMediaSource. Preparing the wrapper runs the base
 * preparation and then reset(), which by default registers the delegate as the only child under
 * the null NO_ARG id. The base class's child callbacks for period ids, media times, window indexes
 * and timeline refreshes cast that id to Void. They then pass through the final transformChild*
 * and renderChild methods into overridable transform* hooks, which return their input by default,
 * and into the abstract render. Media item, initial timeline, single-window and update calls go
 * straight to the delegate.
 */
package unnamed;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.MediaSource;

public abstract class DelegatingWrapper extends CompositeMediaSource {
    /**
     * The only child: prepareChildSource prepares it, and the forwarding methods below also query
     * it directly.
     */
    public final MediaSource delegate;

    public DelegatingWrapper(MediaSource delegate) {
        this.delegate = delegate;
    }

    /**
     * Receives each timeline the child reports, after renderChild has dropped the child and id
     * arguments.
     */
    public abstract void render(Timeline output);

    /**
     * Maps a child period id to the id this source exposes; returning the argument unchanged keeps
     * ids one to one.
     */
    public MediaSource.MediaPeriodId transformBound(MediaSource.MediaPeriodId bound) {
        return bound;
    }

    public final MediaSource.MediaPeriodId transformChildBound(Void context, MediaSource.MediaPeriodId bound) {
        return transformBound(bound);
    }

    /**
     * The value is a child media time for the given period; by default it is returned unshifted.
     */
    public long transformLong(long value, MediaSource.MediaPeriodId bound) {
        return value;
    }

    public final long transformChildLong(Void context, long value, MediaSource.MediaPeriodId bound) {
        return transformLong(value, bound);
    }

    public int transformInt(int value) {
        return value;
    }

    public final int transformChildInt(Void context, int value) {
        return transformInt(value);
    }

    public final void renderChild(Void context, MediaSource content, Timeline output) {
        render(output);
    }

    public void reset() {
        resetContext();
    }

    public final void resetContext() {
        prepareChildSource(NO_ARG, delegate);
    }

    @Override
    public MediaSource.MediaPeriodId getMediaPeriodIdForChildMediaPeriodId(Object context, MediaSource.MediaPeriodId bound) {
        return transformChildBound((Void) context, bound);
    }

    @Override
    public long getMediaTimeForChildMediaTime(Object context, long value, MediaSource.MediaPeriodId bound) {
        return transformChildLong((Void) context, value, bound);
    }

    @Override
    public int getWindowIndexForChildWindowIndex(Object context, int value) {
        return transformChildInt((Void) context, value);
    }

    @Override
    public void onChildSourceInfoRefreshed(Object context, MediaSource content, Timeline output) {
        renderChild((Void) context, content, output);
    }

    /**
     * State queries and updateMediaItem() go straight to the delegate.
     */
    @Override
    public MediaItem getMediaItem() {
        return delegate.getMediaItem();
    }

    @Override
    public Timeline getInitialTimeline() {
        return delegate.getInitialTimeline();
    }

    @Override
    public boolean isSingleWindow() {
        return delegate.isSingleWindow();
    }

    @Override
    public void updateMediaItem(MediaItem operation) {
        delegate.updateMediaItem(operation);
    }

    /**
     * reset() runs after the base prepareSourceInternal(), so prepareChildSource is re-run with the delegate once the element is set;
     * an overriding reset that skips resetContext drops that step.
     */
    @Override
    public final void prepareSourceInternal(TransferListener element) {
        super.prepareSourceInternal(element);
        reset();
    }

    public static final Void NO_ARG = null;
}
