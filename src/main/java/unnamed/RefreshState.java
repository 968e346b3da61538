package unnamed;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class RefreshState {
    public static final RefreshState INSTANCE = new RefreshState();
    /**
     * Starts false; no shown code writes it.
     */
    public static final MutableStateFlow<Boolean> stateFlow = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    /**
     * Revision counter starting at 0, raised by one per markDirty call.
     */
    public static final MutableStateFlow<Integer> revisionFlow = StateFlowKt.MutableStateFlow(0);
    public static volatile boolean pendingRefresh;
    public static volatile boolean enabled;
    public static volatile boolean dirty;
    public static final int STABILITY = 8;

    public final boolean isDirty() {
        return dirty;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isPendingRefresh() {
        return pendingRefresh;
    }

    public final void setDirty(boolean z) {
        dirty = z;
    }

    public final void setEnabled(boolean z) {
        enabled = z;
    }

    public final void setPendingRefresh(boolean z) {
        pendingRefresh = z;
    }

    public final MutableStateFlow<Boolean> getStateFlow() {
        return stateFlow;
    }

    public final MutableStateFlow<Integer> getRevisionFlow() {
        return revisionFlow;
    }

    public final void markDirty() {
        dirty = true;
        MutableStateFlow<Integer> mutableStateFlow = revisionFlow;
        Integer previous;
        // Compare-and-set retry loop: if another thread changes the value between read and set, it
        // rereads, so concurrent calls each add exactly one; two racing calls starting from 5 end
        // at 7.
        do {
            previous = mutableStateFlow.getValue();
        } while (!mutableStateFlow.compareAndSet(previous, previous + 1));
    }

    public final void requestRefresh() {
        // Set before markDirty runs, so the flag is already true when the revision changes.
        pendingRefresh = true;
        markDirty();
    }
}
