package unnamed;

import java.util.concurrent.Executor;

public abstract class DirectExecutors {
    /**
     * Returns the shared SameThreadExecutor instance. Every call yields the same object.
     */
    public static Executor directExecutor() {
        return SameThreadExecutor.INSTANCE;
    }
}
