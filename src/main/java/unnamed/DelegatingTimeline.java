/*
 * Timeline that forwards its window and period queries to a wrapped timeline, so a subclass
 * overrides only the answers it changes.
 */
package unnamed;

import androidx.media3.common.Timeline;

public abstract class DelegatingTimeline extends Timeline {
    /**
     * Wrapped timeline that answers every query this class or a subclass does not override.
     */
    public final Timeline delegate;

    public DelegatingTimeline(Timeline delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getFirstWindowIndex(boolean shuffled) {
        return this.delegate.getFirstWindowIndex(shuffled);
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        return this.delegate.getIndexOfPeriod(uid);
    }

    @Override
    public int getLastWindowIndex(boolean shuffled) {
        return this.delegate.getLastWindowIndex(shuffled);
    }

    @Override
    public int getNextWindowIndex(int index, int mode, boolean shuffled) {
        return this.delegate.getNextWindowIndex(index, mode, shuffled);
    }

    /**
     * equals and hashCode are final and keep Timeline's own implementations, which compare content
     * through the overridable getters, so a subclass's changed answers still count.
     */
    @Override
    public final boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public Timeline.Period getPeriod(int index, Timeline.Period period, boolean withIds) {
        return this.delegate.getPeriod(index, period, withIds);
    }

    /**
     * Final and inherited, so Timeline resolves the uid through getIndexOfPeriod and then
     * getPeriod; overriding either of those also changes this lookup.
     */
    @Override
    public final Timeline.Period getPeriodByUid(Object uid, Timeline.Period period) {
        return super.getPeriodByUid(uid, period);
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public int getPeriodCount() {
        return this.delegate.getPeriodCount();
    }

    @Override
    public int getPreviousWindowIndex(int index, int mode, boolean shuffled) {
        return this.delegate.getPreviousWindowIndex(index, mode, shuffled);
    }

    @Override
    public Object getUidOfPeriod(int index) {
        return this.delegate.getUidOfPeriod(index);
    }

    @Override
    public Timeline.Window getWindow(int index, Timeline.Window window, long projection) {
        return this.delegate.getWindow(index, window, projection);
    }

    @Override
    public int getWindowCount() {
        return this.delegate.getWindowCount();
    }
}
