package unnamed;

/**
 * Forwards window and period queries to the wrapped timeline so subclasses can override only what
 * they change.
 */
public abstract class DelegatingTimeline extends TimelineBase {
    public final TimelineBase delegate;

    public DelegatingTimeline(TimelineBase delegate) {
        this.delegate = delegate;
    }

    @Override
    public int firstWindowIndex(boolean shuffled) {
        return this.delegate.firstWindowIndex(shuffled);
    }

    @Override
    public int indexOfPeriod(Object uid) {
        return this.delegate.indexOfPeriod(uid);
    }

    @Override
    public int lastWindowIndex(boolean shuffled) {
        return this.delegate.lastWindowIndex(shuffled);
    }

    @Override
    public int nextWindowIndex(int index, int mode, boolean shuffled) {
        return this.delegate.nextWindowIndex(index, mode, shuffled);
    }

    /**
     * equals and hashCode use the base implementation and are final, so subclasses cannot redefine
     * equality.
     */
    @Override
    public final boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public TimelineBase.PeriodInfo getPeriod(int index, TimelineBase.PeriodInfo period, boolean withIds) {
        return this.delegate.getPeriod(index, period, withIds);
    }

    /**
     * This is not forwarded to the delegate. The base implementation is used and subclasses cannot
     * override it.
     */
    @Override
    public final TimelineBase.PeriodInfo getPeriodByUid(Object uid, TimelineBase.PeriodInfo period) {
        return super.getPeriodByUid(uid, period);
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public int periodCount() {
        return this.delegate.periodCount();
    }

    @Override
    public int previousWindowIndex(int index, int mode, boolean shuffled) {
        return this.delegate.previousWindowIndex(index, mode, shuffled);
    }

    @Override
    public Object uidOfPeriod(int index) {
        return this.delegate.uidOfPeriod(index);
    }

    @Override
    public TimelineBase.WindowInfo getWindow(int index, TimelineBase.WindowInfo window, long projection) {
        return this.delegate.getWindow(index, window, projection);
    }

    @Override
    public int windowCount() {
        return this.delegate.windowCount();
    }
}
